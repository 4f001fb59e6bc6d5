/*
 * Lays out a report as a table flattened into one list, either as the header row of column titles
 * or as the body cells. Columns are the report's Translate entries and rows are its data maps. In
 * body mode each position is split into a row and a column, and the cell shows the map value
 * stored under that column's key. Columns that carry their own sub-translates are drawn by
 * ReportsSubTranslateView instead of as plain text. The report starts empty and is supplied
 * through setReport.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.models.Reports;
import com.dalvizo.views.ReportsSubTranslateView;

import java.util.HashMap;

public class ReportsListAdapter extends BaseAdapter {
    private Context context;
    /**
     * True renders only the header row of column titles; false renders the body cells.
     */
    private boolean isHeader = false;
    private Reports report = new Reports();

    public ReportsListAdapter(Context context, boolean isHeader) {
        this.context = context;
        this.isHeader = isHeader;
    }

    @Override
    public int getCount() {
        if(this.isHeader) {
            // Header mode: one cell per column.
            return this.report.getTranslates().size();
        }
        // Body mode: rows times columns; for example, 3 data rows and 4 columns give 12 cells.
        return this.report.getData().size() * this.report.getTranslates().size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.reports_detail_row, viewGroup, false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        FrameLayout container = (FrameLayout) view.findViewById(R.id.container);

        if(!this.isHeader) {
            // Row-major split: with 4 columns, position 9 gives row 2, column 1.
            int row = i / this.report.getTranslates().size();
            int column = i % this.report.getTranslates().size();

            HashMap<String, String> data = this.report.getData().get(row);
            Reports.Translate translate = this.report.getTranslates().get(column);

            // A column with sub-translates returns the view built by ReportsSubTranslateView in
            // place of this row, so the title text below is never set.
            if(translate.getTranslates().size() > 0) {
                ReportsSubTranslateView subTranslateView = new ReportsSubTranslateView();
                return subTranslateView.getView(context, R.layout.reports_detail_row, view, viewGroup, translate.getTranslates(), data);
            }

            titleView.setText(data.get(translate.getKey()));
        } else {
            LinearLayout subLayout = (LinearLayout) view.findViewById(R.id.sublist);
            Reports.Translate translate = this.report.getTranslates().get(i);
            String value = translate.getValue();

            // Header titles are bold, which sets them apart from the body cells.
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(value);

            // For a grouped column, each sub-key is mapped to its own title so the sub-view shows
            // sub-column names instead of data. That view is appended under the header title, and
            // the sublist is made visible only in this case.
            if(translate.getTranslates().size() > 0) {
                HashMap<String, String> data = new HashMap<>();
                for(Reports.Translate subTranslate : translate.getTranslates()) {
                    data.put(subTranslate.getKey(), subTranslate.getValue());
                }
                ReportsSubTranslateView subTranslateView = new ReportsSubTranslateView();
                View listView = subTranslateView.getView(context, R.layout.reports_detail_sub_translate_not_padding, view, viewGroup,
                                            translate.getTranslates(), data);
                subLayout.addView(listView);
                subLayout.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    public Reports getReport() {
        return report;
    }

    public void setReport(Reports report) {
        this.report = report;
    }
}
