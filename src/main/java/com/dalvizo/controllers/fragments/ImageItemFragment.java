package com.dalvizo.controllers.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvizo.R;
import com.dalvizo.models.MediaImage;
import com.dalvizo.models.MediaObject;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

/**
 * One page of the image pager: a zoomable PhotoView for a single MediaImage.
 */
public class ImageItemFragment extends Fragment {
    MediaObject media;
    private MediaImage img;

    private PhotoView imageView;

    public void setMedia(MediaObject media) {
        this.media = media;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_pager, container, false);

        imageView = (PhotoView) view.findViewById(R.id.image);

        // setMedia must be called with a MediaImage before the view is created, or this cast
        // fails. A page the system made again has no media and stays blank.
        img = (MediaImage) media;

        // TODO: заглушка для отсутствующей фотки
        if(img == null || img.getSmallUrl() == null) {
            // With no small URL, both the page and the image get a white background.
            imageView.setBackgroundColor(Color.WHITE);
            view.setBackgroundColor(Color.WHITE);
        }

        return view;
    }

    public void update() {
        if (img == null) return;
        Picasso.with(getContext())
                .load(img.getBigUrl())
                .into(imageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The big image is loaded again each time the page resumes.
        update();
    }
}
