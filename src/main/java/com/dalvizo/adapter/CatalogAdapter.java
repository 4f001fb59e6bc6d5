/*
 * Adapter that shows catalog categories and inflates a new row on every getView call. Rows without
 * a name use a no-title layout, and named rows alternate between left and right layouts by
 * position. Each row's image is the category's stored bitmap, or it arrives later through a
 * PhotoLoadListener callback. setCategories swaps the backing list and refreshes the view.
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

public class CatalogAdapter extends BaseAdapter {

    ArrayList<Category> categories;
    Context context;

    public CatalogAdapter(ArrayList<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so rows cannot be looked up
     * through the adapter.
     */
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
        View view;
        final ImageView imvCategory;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Category category = categories.get(position);
        // A null name selects the no-title layout. Otherwise even positions get the left layout
        // and odd ones the right, so positions 0, 1 and 2 give left, right, left.
        if (category.getName() == null){
            view = inflater.inflate(R.layout.catalog_item_no_title, parent, false);
        }
        else{
            if (position % 2 == 0) {
                view = inflater.inflate(R.layout.catalog_item_left, parent, false);
            }
            else{
                view = inflater.inflate(R.layout.catalog_item_right, parent, false);
            }
        }

        TextView text_title = (TextView) view.findViewById(R.id.tvTitle);

        imvCategory = (ImageView) view.findViewById(R.id.imvCategory);
        // The title is written only when a name exists, which lines up with the no-title layout
        // case above.
        if (category.getName() != null) {
            text_title.setText(category.getName().toUpperCase());
        }

        // When there is no bitmap yet, a listener is attached but no download is started here, so
        // the image appears only if something else loads it.
        if (category.getImage() == null){
            category.setPhotoLoadListener(new PhotoLoadListener() {
                @Override
                public void success(final Bitmap bitmap) {

                    // The callback may arrive off the UI thread, so post runs setImageBitmap on
                    // the view's thread.
                    imvCategory.post(new Runnable() {
                        @Override
                        public void run() {
                            imvCategory.setImageBitmap(bitmap);
                        }
                    });

                }

                @Override
                public void error(Exception e) {

                }
            });
        }
        else{
            imvCategory.setImageBitmap(category.getImage());
        }
        return view;
    }

    public void setCategories(ArrayList<Category> categories){
        this.categories = categories;
        notifyDataSetChanged();
    }
}
