/*
 * Contract a host queries for a fragment's toolbar buttons, title, reload action, secondary
 * fragment and data.
 */
package com.dalvizo.controllers.fragments.listener;

import android.support.v4.app.Fragment;

public interface BaseFragment {
    boolean hasReloadButton();
    boolean hasSearchButton();
    boolean hasFavoriteButton();
    boolean hasOtherButton();
    Fragment getOtherFragment();
    String getLabel();
    void reload();
    Object getDataForFragment();
}
