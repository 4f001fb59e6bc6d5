/*
 * Lists the categories of a Reports object, inflating one row per category that shows the
 * category's name. Both the count and the rows read the report's category list on every call, so
 * after setReport, later calls reflect the new report.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.Reports;

public class ReportsCategoriesAdapter extends BaseAdapter {
    private Context context;
    /**
     * An empty report until the constructor or setReport replaces it.
     */
    private Reports report = new Reports();

    public ReportsCategoriesAdapter(Context context, Reports report) {
        this.context = context;
        this.report = report;
    }

    @Override
    public int getCount() {
        return this.report.getCategories().size();
    }

    @Override
    public Object getItem(int i) {
        // Callers receive a Reports.Category, which getView casts back.
        return this.report.getCategories().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the recycled view is not reused.
        view = inflater.inflate(R.layout.reports_category, viewGroup, false);
        Reports.Category category = (Reports.Category) this.getItem(i);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(category.getName());

        return view;
    }

    public Reports getReport() {
        return report;
    }

    public void setReport(Reports report) {
        this.report = report;
    }
}
