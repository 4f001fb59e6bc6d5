/*
 * Shows the items in the shared Favorite store in a grid, with a blank-state text when the store
 * is empty. A FavoriteListener registered in onCreateView rereads the whole product list on every
 * add, remove or clear. It then refreshes both the grid adapter and the blank text. The listener
 * is removed again in onDestroyView. Users with the mobile-shop flag get an extra button that
 * leads to ShopFragment.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.adapter.FavoriteListener;
import com.dalvizo.adapter.ItemsAdapter;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Favorite;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;

import java.util.ArrayList;

public class FavoriteFragment extends CCFragment implements BaseFragment {
    private ItemsAdapter adapter;
    private FavoriteListener favoriteListener;

    @Override
    public void reload(){

    }

    @Override
    public String getLabel(){
        return getString(R.string.favorite);
    }

    @Override
    public Object getDataForFragment(){
        return null;
    }

    /**
     * Reads the same flag as getOtherFragment, so a button is offered exactly when a ShopFragment
     * is returned.
     */
    @Override
    public boolean hasOtherButton(){
        if(User.getInstance(getActivity()).isMobileShop()) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Fragment getOtherFragment(){
        if(User.getInstance(getActivity()).isMobileShop()) {
            return new ShopFragment();
        }
        else {
            return null;
        }
    }

    @Override
    public boolean hasFavoriteButton(){
        return false;
    }

    @Override
    public boolean hasReloadButton(){
        return false;
    }

    @Override
    public boolean hasSearchButton(){
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.catalog_items, container, false);

        final TextView itemsBlankTextView = (TextView) view.findViewById(R.id.items_blank);

        final Favorite favorite = Favorite.shared();
        // Each callback ignores the item it is given and reloads the full list from the store. The
        // grid therefore always mirrors the store, whatever order the changes arrive in.
        favoriteListener = new FavoriteListener() {
            @Override
            public void added(Item item) {
                showOrHideBlankView(favorite.getProducts(), itemsBlankTextView);

                adapter.setItems(favorite.getProducts());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void removed(Item item) {
                showOrHideBlankView(favorite.getProducts(), itemsBlankTextView);

                adapter.setItems(favorite.getProducts());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void clear() {
                showOrHideBlankView(favorite.getProducts(), itemsBlankTextView);

                adapter.setItems(favorite.getProducts());
                adapter.notifyDataSetChanged();
            }
        };
        favorite.addListener(favoriteListener);

        // Only needs the list, so the blank text is set before the adapter exists.
        showOrHideBlankView(favorite.getProducts(), itemsBlankTextView);
        adapter = new ItemsAdapter(getActivity());
        // The adapter takes its initial items here; later changes come only through
        // favoriteListener.
        adapter.setItems(favorite.getProducts());

        GridView grid = (GridView) view.findViewById(R.id.grid);
        grid.setAdapter(adapter);

        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The shared favorites outlive this view, so its listener goes with the view.
        Favorite.shared().removeListener(favoriteListener);
        super.onDestroyView();
    }

    /**
     * favoriteItems must not be null, since isEmpty is called on it directly. An empty list shows
     * the text; any item hides it.
     */
    public void showOrHideBlankView(ArrayList<Item> favoriteItems, TextView view) {
        if(favoriteItems.isEmpty()) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }
}
