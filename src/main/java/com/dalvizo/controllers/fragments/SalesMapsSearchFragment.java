/*
 * Search screen over the sales points that SalesMapsFragment leaves in
 * MenuActivity.prevControllerData, loading them itself when that list is empty. Typing three or
 * more characters filters the list. Tapping a row writes the chosen point into the map fragment's
 * selectPoint and goes back. The map fragment's onResume timer then centers the map on that point.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvizo.R;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.SalesPoint;
import com.dalvizo.models.SalesPointLoadListener;
import com.dalvizo.views.SearchMapsItemsAdapter;

import java.util.ArrayList;

public class SalesMapsSearchFragment extends CCFragment implements BaseFragment, TextWatcher {

    /**
     * Matches for the current query. It is empty when the query is shorter than three characters
     * and the full list is shown.
     */
    private ArrayList<SalesPoint> searchPoints = new ArrayList<>();
    private SearchMapsItemsAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        active = true;

        final MenuActivity activity = (MenuActivity) getActivity();

        View v = inflater.inflate(R.layout.search_maps, container, false);
        ListView items = (ListView) v.findViewById(R.id.items);
        items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                MenuActivity activity = (MenuActivity) getActivity();
                SalesMapsFragment map = (SalesMapsFragment) activity.prevController;

                if (map != null) {
                    // An empty match list means the unfiltered list is on screen, so position
                    // indexes prevControllerData; otherwise it indexes the matches.
                    if (searchPoints.isEmpty()) {
                        map.selectPoint = (SalesPoint) ((ArrayList) activity.prevControllerData).get(position);
                    } else {
                        /* search off */
                        map.selectPoint = searchPoints.get(position);
                    }
                }

                // Going back returns to the map fragment, whose onResume applies selectPoint.
                getActivity().onBackPressed();
            }
        });

        // Loads only if the map fragment has not filled its list yet. On success,
        // prevControllerData is replaced with the loaded list, so it is no longer the map
        // fragment's own points list.
        if (((ArrayList) activity.prevControllerData).isEmpty()) {
            try {
                SalesPoint.loadAllPoints(getActivity(), new SalesPointLoadListener() {
                    @Override
                    public void loadPoint(SalesPoint model) {

                    }

                    @Override
                    public void success(ArrayList<SalesPoint> models) {
                        activity.prevControllerData = models;
                        adapter.setList((ArrayList<SalesPoint>) activity.prevControllerData);
                    }

                    @Override
                    public void error() {

                    }
                });
            } catch (Exception e) {
            }
        }

        adapter = new SearchMapsItemsAdapter(getActivity());
        // Shows whatever prevControllerData holds at this point, which may still be empty until
        // the load finishes.
        adapter.setList((ArrayList<SalesPoint>) activity.prevControllerData);
        items.setAdapter(adapter);

        EditText searchField = (EditText) v.findViewById(R.id.search_bar);
        searchField.addTextChangedListener(this);

        getFragmentListener().onCreate();
        return v;
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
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
    public String getLabel() {
        return getString(R.string.search_title);
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Queries of three or more characters match as a case-insensitive substring of the name,
        // country, city or address; shorter queries show every point. For example, "par" matches a
        // city named "Paris", while "pa" shows the whole list. A null field never matches.
        searchPoints.clear();
        String search = s.toString().toLowerCase();
        ArrayList<SalesPoint> points = (ArrayList<SalesPoint>) ((MenuActivity) getActivity()).prevControllerData;
        if (search.length() > 2) {
            for (SalesPoint p : points) {
                boolean match = false;
                if (p.getName() != null && p.getName().toLowerCase().contains(search)) {
                    match = true;
                }

                if (p.getCountry() != null && p.getCountry().toLowerCase().contains(search)) {
                    match = true;
                }

                if (p.getCity() != null && p.getCity().toLowerCase().contains(search)) {
                    match = true;
                }

                if (p.getAddress() != null && p.getAddress().toLowerCase().contains(search)) {
                    match = true;
                }

                if (match) {
                    searchPoints.add(p);
                }

                adapter.setList(searchPoints);
            }
        } else {
            adapter.setList(points);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public Object getDataForFragment() {
        return null;
    }
}
