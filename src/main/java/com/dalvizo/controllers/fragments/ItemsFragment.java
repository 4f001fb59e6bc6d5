/*
 * Shows the products of one category in a grid and reports toolbar settings to the host. Search
 * and favorites are offered, and the shop button only for mobile-shop users. getDataForFragment
 * gives the host the products gathered from the categories list, which the caller fills separately
 * from category.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalvizo.R;
import com.dalvizo.adapter.ItemsAdapter;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Category;

import java.util.ArrayList;

public class ItemsFragment extends CCFragment implements BaseFragment {

    private ItemsAdapter adapter;

    private User user;

    /**
     * Must be set before the view is created, because onCreateView and getLabel read it without a
     * check.
     */
    public Category category;

    public ArrayList<Category> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        user = User.getInstance(getActivity());

        View view = inflater.inflate(R.layout.catalog_items, container, false);

        adapter = new ItemsAdapter(getActivity());

        // The grid is filled once, when the view is created. Nothing in this class refreshes it
        // later.
        adapter.setItems(category.getProducts());

        GridView gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setAdapter(adapter);

        getFragmentListener().onCreate();

        return view;
    }

    @Override
    public String getLabel() {
        String label = category.getName();

        // A category without a name gives an empty title rather than null.
        if (label == null) {
            return "";
        } else {
            return label;
        }
    }

    @Override
    public Object getDataForFragment() {
        // Products are gathered by Category.getAllProduct from the categories list, not from the
        // category field.
        return Category.getAllProduct(categories);
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }

    @Override
    public boolean hasFavoriteButton() {
        return true;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasOtherButton() {
        if (user.isMobileShop()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Fragment getOtherFragment() {
        if (user.isMobileShop()) {
            return new ShopFragment();
        } else {
            return null;
        }
    }

    @Override
    public void reload() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is notified on every resume, as well as once when the view is created.
        getFragmentListener().onResume();
    }
}
