/*
 * Adapter that lists sales points, each as one text block: a title chosen by the point's type
 * code, then an address line, the email and the phone on separate lines. setList swaps the whole
 * list and redraws.
 */
package com.dalvizo.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.SalesPoint;

import java.util.ArrayList;

public class SearchMapsItemsAdapter extends ArrayAdapter<String> {
	private ArrayList<SalesPoint> list = new ArrayList<SalesPoint>();
	private Context context;

	public SearchMapsItemsAdapter(Context context) {
		super(context, R.layout.searchmapitem);
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from list, not from ArrayAdapter's own storage, which stays empty.
		return list.size();
	}

	@NonNull
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.searchmapitem, parent, false);

		SalesPoint point = getList().get(pos);

		TextView nameView = (TextView) rowView.findViewById(R.id.name);

		// A type code other than the three checked below leaves the title empty, so the text
		// starts with a newline.
		String type = "";

		// Each title format is passed the point's name as its only argument.
		if (point.getType_sales().equals("261")) {
			type = String.format(context.getString(R.string.sales_maps_market_comp_title), point.getName());
		} else if (point.getType_sales().equals("262")) {
			type = String.format(context.getString(R.string.sales_maps_market_dist_title), point.getName());
		} else if (point.getType_sales().equals("263")) {
			type = String.format(context.getString(R.string.sales_maps_market_dist_level_2_title), point.getName());
		}

		// For example, address "1 Main St", city "X" and country "Y" give the line "1 Main St, X,
		// Y"; a null field prints as "null".
		String text = type + "\n" + point.getAddress() + ", " + point.getCity() + ", " + point.getCountry() + "\n" + point.getEmail() + "\n" + point.getPhone();

		nameView.setText(text);

		return rowView;
	}

	public void setList(ArrayList<SalesPoint> result) {
		// The passed list is kept as-is, not copied, so later changes to it appear on the next
		// redraw.
		list = result;

		notifyDataSetChanged();
	}

	public ArrayList<SalesPoint> getList() {
		return list;
	}

}
