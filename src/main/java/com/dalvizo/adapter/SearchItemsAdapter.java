/*
 * Shows search-result Items as rows with a photo, local name, main name and form. Tapping a row
 * opens an ItemFragment for that item through the hosting MenuActivity. Photos load asynchronously
 * through Item.getPhoto and are placed on the UI thread, where the row's progress spinner is then
 * hidden. setItems replaces the list and notifies the widget so it redraws.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.ItemFragment;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.Item;

import java.util.ArrayList;

public class SearchItemsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Item> items = new ArrayList<>();

    public SearchItemsAdapter(Context context, ArrayList<Item> items) {
        // A null list keeps the empty default, so the adapter starts with zero rows.
        if(items != null) {
            this.items = items;
        }

        this.setContext(context);
    }

    @Override
    public int getCount() {
        // The list can still become null through setItems(null), so the count falls back to 0.
        if(this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater mInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = mInflater.inflate(R.layout.search_item, parent, false);
        final Item item = (Item) getItem(position);
        // The click handler captures this row's item; the context must be a MenuActivity for the
        // cast to succeed.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActivity activity = (MenuActivity) context;
                ItemFragment fragment = new ItemFragment();
                // The item is handed to the fragment by setting its field directly, before the
                // dialog opens.
                fragment.item = item;
                activity.openDialog(fragment);
            }
        });
        final ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progress);
        final ImageView photoImage = (ImageView) vi.findViewById(R.id.photo);
        item.getPhoto(new PhotoLoadListener() {
            @Override
            public void success(final Bitmap bitmap) {
                // The post moves both updates onto the UI thread; if the load fails, the spinner
                // stays visible.
                photoImage.post(new Runnable() {
                    @Override
                    public void run() {
                        photoImage.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void error(Exception e) {
            }
        });
        TextView textView = (TextView) vi.findViewById(R.id.local_name);
        // Only the literal text "null" hides the local-name view; its text is still set
        // afterwards.
        if("null".equals(item.getName())) {
            textView.setVisibility(View.GONE);
        }
        textView.setText(item.getName());
        textView = (TextView) vi.findViewById(R.id.origin_name);
        if("null".equals(item.getMainName())) {
            textView.setVisibility(View.GONE);
        }
        textView.setText(item.getMainName());

        textView = (TextView) vi.findViewById(R.id.form);
        textView.setText(item.getForm());
        // Whether the form row is hidden depends on the main name being empty, not on the form's
        // own value.
        if(item.getMainName().isEmpty()) {
            textView.setVisibility(View.GONE);
        }
        return vi;
    }

    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Notifying right away makes the widget re-query the count and rebuild its rows for the new
     * list.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
