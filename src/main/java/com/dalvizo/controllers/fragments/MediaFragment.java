/*
 * Browses media categories as a list and drills down through them. A category with subcategories
 * opens another MediaFragment, and a leaf category opens MediaImagesFragment for its images. The
 * top level starts empty and loads its categories asynchronously, sorting them and then swapping
 * them into the field and the adapter on the UI thread. Nested levels get their list through
 * setCategories before their view is created, so they skip the load. Clicks read the categories
 * field, so the field and the adapter must hold the same list for positions to match.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvizo.R;
import com.dalvizo.adapter.MediaAdapter;
import com.dalvizo.components.sort.CategorySort;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Media;
import com.dalvizo.models.api.Category;

import java.util.ArrayList;
import java.util.Collections;

public class MediaFragment extends CCFragment implements BaseFragment {

    private MediaAdapter adapter;

    /**
     * Empty by default, which makes onCreateView fetch the root categories. A non-empty list
     * supplied through setCategories is shown as it is.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog, container, false);

        // The adapter starts with the current list, which may be empty until the fetch finishes.
        adapter = new MediaAdapter(categories, getActivity());

        // The fetch runs only while no categories are held, so a level given its list through
        // setCategories shows it without a request. A failed fetch leaves the list empty and shows
        // nothing.
        if(categories.size()==0) {
            Media.getCategories(getActivity(), new Media.CategoryListener() {

                @Override
                public void success(final ArrayList<Category> categories) {
                    // Sorted on the callback thread before being handed to the UI thread. A
                    // detached fragment drops the result.
                    Collections.sort(categories, new CategorySort());

                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field and the adapter are updated together, so a clicked
                            // position indexes the same list the adapter displays.
                            MediaFragment.this.categories = categories;
                            adapter.setCategories(categories);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void error(Exception exception) {

                }

            });
        }

        ListView listView = (ListView) view.findViewById(R.id.lvCategories);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = categories.get(position);

                // The choice to go deeper is made with getAllCategories, while the next level is
                // given getCategories.
                if (category.getAllCategories().size() > 0) {
                    MediaFragment mediaFragment = new MediaFragment();
                    mediaFragment.setCategories(category.getCategories());
                    ((MenuActivity) getActivity()).openDialog(mediaFragment);
                } else {
                    MediaImagesFragment imagesFragment = new MediaImagesFragment();
                    imagesFragment.category = category;
                    ((MenuActivity) getActivity()).openDialog(imagesFragment);
                }

            }
        });

        // The host is told the view exists once the list and its click handler are wired.
        getFragmentListener().onCreate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentListener().onResume();
    }

    /**
     * Must be called before the view is created, because onCreateView builds the adapter from this
     * field and fetches only when the field is empty.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public String getLabel() {
        // The title is a fixed English string, not a string resource.
        return "Media";
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

}
