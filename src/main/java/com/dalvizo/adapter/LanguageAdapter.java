/*
 * Adapter listing countries with a flag, a name and their languages. The flag URL is
 * CCApplication.getBaseURL plus the country's picture path, loaded by Picasso. The URL therefore
 * depends on the location saved when each row is bound.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.models.api.Country;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    ArrayList<Country> countries;
    Context context;

    public LanguageAdapter(ArrayList<Country> countries, Context context) {
        this.countries = countries;
        this.context = context;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, while getItem returns null.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_language_item, parent, false);
        Country country = countries.get(position);
        ImageView imageView = (ImageView)view.findViewById(R.id.imvFlag);
        TextView textName = (TextView)view.findViewById(R.id.tvName);
        TextView textLanguages = (TextView)view.findViewById(R.id.tvLanguages);
        String languages_str = "";
        // Adds a space after each language, so a list of "ru" and "en" becomes "ru en " with a
        // trailing space.
        for (int i = 0; i < country.getLanguage().size(); i++) {
            languages_str += country.getLanguage().get(i) + " ";
        }
        // Compares against the text "null", not a null reference; when the name is that text, the
        // English name is shown instead.
        if (!"null".equals(country.getName())) {
            textName.setText(country.getName());
        }
        else{
            textName.setText(country.getNameEn());
        }

        textLanguages.setText(languages_str);
        // getBaseURL is evaluated again for each row, so a changed location shows on the next
        // bind.
        final String imageUrl = CCApplication.getBaseURL() + countries.get(position).getPicture();
        Picasso.with(context).load(imageUrl).into(imageView);
        return view;
    }
}
