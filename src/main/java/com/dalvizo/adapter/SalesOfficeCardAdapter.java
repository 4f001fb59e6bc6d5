/*
 * Pager adapter that serves a caller-supplied list of SalesOfficeCardFragment instances by
 * position. The list starts empty, and setFragments replaces it with the caller's own list.
 */
package com.dalvizo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalvizo.controllers.fragments.SalesOfficeCardFragment;

import java.util.ArrayList;

public class SalesOfficeCardAdapter extends FragmentStatePagerAdapter {
    private ArrayList<SalesOfficeCardFragment> fragments = new ArrayList<>();

    public SalesOfficeCardAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored fragment instance rather than constructing a new one for the
        // position.
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    public void setFragments(ArrayList<SalesOfficeCardFragment> fragments) {
        this.fragments = fragments;
    }
}
