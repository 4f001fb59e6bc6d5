/*
 * Supplies a list widget with one view per MediaObject, choosing a photo or video layout from the
 * object's type string. Each row's image is filled in later, when the object's asynchronous load
 * reports a bitmap. The adapter keeps the caller's list itself rather than a copy, so changes the
 * caller makes to that list show up in getCount and getItem.
 */
package com.dalvizo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvizo.R;
import com.dalvizo.controllers.fragments.listener.PhotoLoadListener;
import com.dalvizo.models.MediaObject;

import java.util.ArrayList;

public class MediaImagesAdapter extends BaseAdapter {
    private ArrayList<MediaObject> items = new ArrayList<>();
    private Context context;

    public MediaImagesAdapter(Context context, ArrayList<MediaObject> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final MediaObject mediaObject = (MediaObject) getItem(i);
        // Only the exact string "PHOTO" selects the image layout; any other type value, including
        // a different letter case, gets the video layout.
        if(mediaObject.getType().equals("PHOTO")) {
            // The recycled view argument is overwritten, so a fresh layout is inflated on every
            // call.
            view = inflater.inflate(R.layout.media_image, viewGroup, false);
        } else {
            view = inflater.inflate(R.layout.media_video, viewGroup, false);
        }
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // success posts to the image view, so the bitmap is set on the UI thread whichever thread
        // delivers it.
        mediaObject.load(new PhotoLoadListener() {
            @Override
            public void success(final Bitmap bitmap) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            // On failure the layout's default image stays in place.
            @Override
            public void error(Exception e) {
            }
        });

        return view;
    }

    public ArrayList<MediaObject> getItems() {
        return items;
    }

    public void setItems(ArrayList<MediaObject> items) {
        this.items = items;
    }
}
