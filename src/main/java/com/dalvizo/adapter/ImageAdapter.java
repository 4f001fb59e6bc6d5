/*
 * Pager adapter that shows one ImageItemFragment for each MediaObject in the list it was given.
 */
package com.dalvizo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvizo.controllers.fragments.ImageItemFragment;
import com.dalvizo.models.MediaObject;

import java.util.ArrayList;

public class ImageAdapter extends FragmentStatePagerAdapter {

    ArrayList<MediaObject> images = new ArrayList<MediaObject>();

    public ImageAdapter(FragmentManager fm, ArrayList<MediaObject> objs, int resId) {
        super(fm);
        images = objs;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Fragment getItem(int arg0) {
        // A new fragment is built whenever the pager asks for a page; FragmentStatePagerAdapter
        // may destroy it off screen and call getItem again later.
        ImageItemFragment fragment = new ImageItemFragment();
        fragment.setMedia(images.get(arg0));
        return fragment;
    }
}
