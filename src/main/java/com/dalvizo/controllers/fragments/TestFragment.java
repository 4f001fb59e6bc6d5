/*
 * Minimal fragment that turns off every toolbar feature, with an empty label, no data and no
 * secondary fragment. Its view comes unchanged from CCFragment's onCreateView, and reload does
 * nothing.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvizo.controllers.fragments.listener.BaseFragment;

public class TestFragment extends CCFragment implements BaseFragment {

    public TestFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates straight to the parent, so whatever view CCFragment builds is shown as is.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }


    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public void reload() {

    }
}
