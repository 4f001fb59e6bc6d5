/*
 * Renders a list of Translate entries as one text row each. Each row shows the value that a
 * caller-supplied map holds under that entry's key. The caller also chooses the layout resource,
 * which needs a TextView with id title.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ReportsSubTranslateAdapter extends BaseAdapter {
    private HashMap<String, String> data = new HashMap<>();
    private ArrayList<Reports.Translate> translates = new ArrayList<>();
    private Context context;
    /**
     * The layout resource id is fixed at construction and inflated for every row.
     */
    private final int layout;

    public ReportsSubTranslateAdapter(Context context, int layout,
                                      ArrayList<Reports.Translate> translates, HashMap<String, String> data) {
        this.layout = layout;
        this.context = context;
        this.translates = translates;
        this.data = data;
    }

    @Override
    public int getCount() {
        // One row per translate entry; the map's size plays no part in the count.
        return this.translates.size();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(this.layout, viewGroup, false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        String key = this.translates.get(i).getKey();

        // A key that is absent from the map yields null from get.
        titleView.setText(this.data.get(key));

        return view;
    }
}
