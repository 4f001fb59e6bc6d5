/*
 * Lists the subcategories of one category in a ListView. The caller must set category and
 * categories before the view is created, since the adapter is built from them in onCreateView. The
 * shop button and its target fragment are both chosen by whether the user has a mobile shop, so
 * the two answers always match.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvizo.R;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Category;
import com.dalvizo.views.SubCatalogAdapter;

import java.util.ArrayList;

public class SubCatalogFragment extends CCFragment implements BaseFragment {

    private SubCatalogAdapter adapter;
    private User user;
    public Category category;
    /**
     * This same list object is handed to the adapter, so changes to it show up in the adapter's
     * data too.
     */
    public ArrayList<Category> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getOtherFragment and hasOtherButton read user, so they must not be called before this
        // line has run.
        user = User.getInstance(getActivity());
        View view = inflater.inflate(R.layout.catalog_sub_layout, container, false);
        adapter = new SubCatalogAdapter(category,getActivity());
        adapter.categories = categories;
        ListView listView = (ListView) view.findViewById(R.id.subCatalog);
        listView.setAdapter(adapter);
        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public String getLabel() {
        String title = category.getName();
        // A missing name becomes an empty title; category itself must not be null.
        if (title == null) {
            title = "";
        }
        return title;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }

    @Override
    public void reload() {

    }

    @Override
    public Object getDataForFragment() {
        // The products gathered from every listed category are what this fragment passes on as its
        // data.
        return Category.getAllProduct(categories);
    }

    @Override
    public boolean hasOtherButton() {
        if (user.isMobileShop()) {
            return true;
        }
        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        if (user.isMobileShop()) {
            return new ShopFragment();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentListener().onResume();
    }

    @Override
    public boolean hasFavoriteButton() {
        return true;
    }
}
