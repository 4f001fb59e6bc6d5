/*
 * List adapter that shows catalog items as rows with a name and a Picasso-loaded image, and
 * filters them by a case-insensitive substring of the name. items holds what is displayed. The
 * filter searches the full snapshot in mOriginalValues and replaces items with the matches.
 * setItems therefore refreshes that snapshot whenever new data arrives.
 */
package com.dalvizo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.Item;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class ItemsAdapter extends ArrayAdapter<String> implements Filterable {
	/**
	 * Currently displayed items; each filter result replaces this list.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	private Context context;

	public ItemsAdapter(Context context) {
		super(context, R.layout.catalog_item);
		this.context = context;
	}

	
	@Override
	public int getCount() {
		// The count comes from items, not from ArrayAdapter's own storage, which the constructor
		// leaves empty.
		return getItems().size();
	}

	@Override
	public String getItem(int position) {
		// Returns the item's name, to match the String type the adapter is declared with.
		return items.get(position).getName();
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Item item = getItems().get(pos);

		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.catalog_item, parent, false);
		TextView nameView = (TextView) rowView.findViewById(R.id.text1);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

		String photo = item.getPhotoURL();

		// The reload drawable shows while the image loads and the launcher icon shows if loading
		// fails. fit and centerInside scale the image to the view without cropping.
		Picasso.with(context).load(photo).fit().centerInside().placeholder(R.drawable.ic_reload).error(R.drawable.ic_launcher).into(imageView);
		nameView.setText(item.getName());

		return rowView;
	}

	private ArrayList<Item> mOriginalValues = null;
	private ArrayList<Item> FilteredArrList = null;

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// items now points at the result list, which may be the snapshot itself.
				items = (ArrayList<Item>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				FilteredArrList = new ArrayList<Item>();

				// The full list is copied here only if setItems has not created the snapshot yet.
				if (mOriginalValues == null) {
					mOriginalValues = new ArrayList<Item>(items);
				}

				// A null or empty query restores the full snapshot.
				if (constraint == null || constraint.length() == 0) {
					results.count = mOriginalValues.size();
					results.values = mOriginalValues;

				} else {
					Locale locale = Locale.getDefault();
					// The query and the names are both lowercased with the default locale, so the
					// query "te" matches "Tea".
					CharSequence filterSeq = constraint.toString().toLowerCase(locale);

					for (int i = 0; i < mOriginalValues.size(); i++) {
						Item item = mOriginalValues.get(i);
						if (item.getName().toLowerCase(locale).contains(filterSeq.toString()))
							FilteredArrList.add(item);
					}

					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}

				return results;
			}
		};

		return filter;
	}


	public ArrayList<Item> getItems() {
		return items;
	}


	public void setItems(ArrayList<Item> items) {
		this.items = items;

		// The snapshot is a copy, so filtering that shrinks items never shrinks it.
		mOriginalValues = new ArrayList<Item>(items);
		FilteredArrList = new ArrayList<Item>(items);
	}
}
