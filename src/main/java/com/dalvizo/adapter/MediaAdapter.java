/*
 * Adapter for media categories that starts a download itself whenever a category has no image yet,
 * unlike CatalogAdapter. A listener attached before the download posts the bitmap to the row and
 * then calls notifyDataSetChanged. Rows are then rebuilt, and a category whose getImage now
 * returns a bitmap skips the download.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.api.Category;

import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter {

    ArrayList<Category> categories;
    Context context;

    public MediaAdapter(ArrayList<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Category category = categories.get(position);
        View view = inflater.inflate(R.layout.media_category, parent, false);
        TextView text_title = (TextView) view.findViewById(R.id.tvTitle);
        final ImageView imvCategory = (ImageView) view.findViewById(R.id.imvCategory);
        if (category.getName() != null) {
            text_title.setText(category.getName().toUpperCase());
        }

        // The listener is attached before download is called, so a callback fired during download
        // is not missed.
        category.setPhotoLoadListener(new PhotoLoadListener() {
            @Override
            public void success(final Bitmap bitmap) {
                imvCategory.post(new Runnable() {
                    @Override
                    public void run() {
                        imvCategory.setImageBitmap(bitmap);
                        // Each loaded image rebinds every row; rows with a non-null image take the
                        // direct branch below.
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void error(Exception e) {
            }
        });

        // Either shows the stored bitmap or starts a download; download is called on every bind
        // for as long as getImage returns null.
        if (category.getImage() != null) {
            imvCategory.setImageBitmap(category.getImage());
        }
        else{
            category.download();
        }
        return view;
    }

    /**
     * Swaps the list and refreshes the rows.
     */
    public void setCategories(ArrayList<Category> categories){
        this.categories = categories;
        notifyDataSetChanged();
    }

}
