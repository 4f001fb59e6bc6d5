/*
 * Adapter for country entries of the form "text,CODE", where the part after the first comma is a
 * region code; the dropdown reuses getView, so both states look the same. Each row shows the
 * country's display name in the device locale and a flag drawable looked up by the lowercased
 * code, with R.mipmap.none as the fallback.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvizo.R;

import java.util.Locale;

public class CountriesAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    public CountriesAdapter(Context context, String[] objects) {
        super(context, R.layout.country_list_item, objects);
        this.context = context;
        this.values = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.country_list_item, parent, false);
        TextView name = (TextView) row.findViewById(R.id.txtViewCountryName);
        ImageView flag = (ImageView) row.findViewById(R.id.imgViewFlag);

        // tokens[1] is the second comma-separated field, and an entry without a comma throws
        // ArrayIndexOutOfBoundsException. For example, "x,KG" takes its name from Locale("", "KG")
        // and its flag from mipmap/kg.
        String[] tokens = values[position].split(",");
        name.setText(GetCountryZipCode(tokens[1]).trim());
        String resourcePath = tokens[1].trim().toLowerCase();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable with that name exists, which selects the
        // fallback flag.
        int resourceId = resources.getIdentifier("mipmap/" + resourcePath, null, context.getPackageName());
        if (resourceId != 0) {
            flag.setImageResource(resourceId);
        }
        else{
            flag.setImageResource(R.mipmap.none);
        }

        return row;
    }

    private String GetCountryZipCode(String CountryID){
        Locale loc = new Locale("", CountryID);
        // Swaps one Russian display name for KG with another spelling; every other code uses
        // Locale's display name as it is.
        if (CountryID.equals("KG") && loc.getDisplayCountry().equals("Киргизия")){
            return "Кыргызстан";
        }
        return loc.getDisplayCountry().trim();
    }
}
