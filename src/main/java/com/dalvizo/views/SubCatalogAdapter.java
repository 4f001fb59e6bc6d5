/*
 * Feeds a list view from a category's sub-categories, reading getAllCategories afresh on every
 * call. It builds each row from the catalog_item layout with the sub-category's name and picture.
 * The context must be a MenuActivity, because a tap opens an ItemsFragment through its openDialog.
 */
package com.dalvizo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.ItemsFragment;
import com.dalvizo.models.api.Category;

import java.util.ArrayList;

/**
 * One row per sub-category of the given category. Tapping a row opens its items, with categories
 * handed on as the list the items screen searches.
 */
public class SubCatalogAdapter extends BaseAdapter {
	/**
	 * Starts empty and is only read here. The same list object goes to every items screen this
	 * adapter opens.
	 */
	public ArrayList<Category> categories = new ArrayList<>();
	private final Category category;
	private final Context context;

	public SubCatalogAdapter(Category category, Context context) {
		this.category = category;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count and the rows come from the same getAllCategories call, so positions stay in
		// step with it.
		return category.getAllCategories().size();
	}

	@Override
	public Object getItem(int position) {
		return category.getAllCategories().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call without reusing convertView, so each row gets its
		// own listener bound to its own sub-category.
		View rowView = inflater.inflate(R.layout.catalog_item, parent, false);
		final Category subCategory = (Category) getItem(position);

		((TextView) rowView.findViewById(R.id.text1)).setText(subCategory.getName());
		((ImageView) rowView.findViewById(R.id.img)).setImageBitmap(subCategory.getImage());

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemsFragment itemsFragment = new ItemsFragment();
				itemsFragment.category = subCategory;
				// The items screen gets a reference to this list, not a copy, so later changes to
				// categories reach screens already opened.
				itemsFragment.categories = categories;
				((MenuActivity) context).openDialog(itemsFragment);
			}
		});
		return rowView;
	}
}
