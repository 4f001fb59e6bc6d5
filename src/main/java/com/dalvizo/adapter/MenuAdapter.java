/*
 * Builds a navigation drawer list whose first row is a profile header for the given User and whose
 * remaining rows show the strings passed to setItems. Position 0 maps to the header and any later
 * position i maps to items[i - 1], so the count is the number of strings plus one. setItems has to
 * run before the widget asks for a count. The header wires its photo button to the hosting
 * MenuActivity and registers a listener on the user that redraws the list once the user's image
 * download succeeds.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.models.User;
import com.dalvizo.models.api.DefaultListener;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private User user;
    /**
     * Menu titles; null until setItems is called, while getCount reads its length.
     */
    private String[] items;

    public MenuAdapter(Context context, User user) {
        this.context = context;
        this.user = user;
    }

    @Override
    public int getCount() {
        // The extra slot is the profile header at position 0; for example, four titles give five
        // rows.
        return items.length + 1;
    }

    @Override
    public Object getItem(int i) {
        // Indexes the titles array directly, with no header offset; getView does the shift itself.
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(i == 0) {
            view = inflater.inflate(R.layout.menu_profile, viewGroup, false);
            // The cast requires the adapter's context to be a MenuActivity; any other context
            // throws ClassCastException here.
            final MenuActivity activity = (MenuActivity) context;
            final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
            final ImageButton button = (ImageButton) view.findViewById(R.id.photo);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changePhoto(v);
                }
            });
            // With no photo URL the bundled avatar is shown; otherwise the user's photo is cropped
            // to 100 dp converted to pixels. Both branches hide the progress bar.
            if(user.getPhotoURL() == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
                bar.setVisibility(View.INVISIBLE);
                button.setImageBitmap(bitmap);
            } else {
                bar.setVisibility(View.INVISIBLE);
                button.setImageBitmap(MenuActivity.getCroppedBitmap(user.getPhoto(), activity.dpToPx(100)));
            }

            final View finalView = view;
            // When the user's image download succeeds, notifyDataSetChanged is posted through the
            // header view onto the UI thread, so the header is rebuilt and shows the downloaded
            // photo.
            user.setImageDownloadListener(new DefaultListener() {
                @Override
                public void success() {
                    finalView.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void error() {

                }
            });

            TextView textView = (TextView) view.findViewById(R.id.name);
            // First and last name are joined with a single space.
            textView.setText(user.getName() + " " + user.getLastName());
            textView = (TextView) view.findViewById(R.id.country);
            textView.setText(user.getCountry());

            textView = (TextView) view.findViewById(R.id.ccid);
            textView.setText(user.getMemberID());
        } else {
            // Subtracts one because position 0 is the header: row 3 shows items[2].
            String item = (String) getItem(i -1);
            view = inflater.inflate(R.layout.drawer_list_item, viewGroup, false);
            TextView textView = (TextView) view.findViewById(R.id.menuTitle);
            textView.setText(item);
        }
        return view;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    private void setPhoto(ImageButton imageButton, Bitmap image) {

    }

}
