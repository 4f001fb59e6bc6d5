/*
 * Builds one report row holding a grid that is filled by a ReportsSubTranslateAdapter. That
 * adapter receives the row position, the translations and the country map.
 */
package com.dalvizo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalvizo.R;
import com.dalvizo.adapter.ReportsSubTranslateAdapter;
import com.dalvizo.models.Reports;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportsSubTranslateView {

	public View getView(final Context context, final int pos, View convertView, ViewGroup parent, ArrayList<Reports.Translate> translates, HashMap<String, String> country) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, and a fresh layout is inflated on each call.
		View rowView = inflater.inflate(R.layout.reports_detail_sub_translate, parent, false);

		GridView list = (GridView) rowView.findViewById(R.id.list);

		// There is one column per translation, so the column count follows the size of the list.
		list.setNumColumns(translates.size());

		ReportsSubTranslateAdapter reportsSubTranslateAdapter = new ReportsSubTranslateAdapter(context, pos, translates, country);
		list.setAdapter(reportsSubTranslateAdapter);

		return rowView;
	}
}
