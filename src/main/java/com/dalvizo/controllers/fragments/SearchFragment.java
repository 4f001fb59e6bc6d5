/*
 * Shows a searchable list of every product across the catalogue categories, loading them from the
 * network on resume when none are cached and filtering them locally as the user types. The full
 * list lives in items and the current matches live in searchItems; the one adapter is pointed at
 * one or the other. onResume either reuses the cached items, preferring matches when any exist, or
 * fetches categories and flattens them into items. Typing is handled by the TextWatcher callbacks,
 * and onPause clears the query so the next resume starts from the full list.
 */
package com.dalvizo.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.SearchItemsAdapter;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Category;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends CCFragment implements BaseFragment, TextWatcher {

    private static final int REQUEST_CODE = 31;

    /**
     * Full product list, filled by the category request and kept across resumes unless replaced
     * through setItems.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Matches for the current query; the same instance is cleared and refilled on each text change
     * and handed to the adapter.
     */
    private ArrayList<Item> searchItems = new ArrayList<>();

    private ListView listView;
    private SearchItemsAdapter searchItemsAdapter;
    private EditText editText;
    private ProgressBar progressBar;
    private FrameLayout searchBlankView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_catalog, container, false);
        User.getInstance(getActivity());
        ImageButton searchVoiceBtn = (ImageButton) view.findViewById(R.id.voice);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        listView = (ListView) view.findViewById(R.id.items);
        searchItemsAdapter = new SearchItemsAdapter(getActivity(), this.items);
        listView.setAdapter(searchItemsAdapter);

        editText = (EditText) view.findViewById(R.id.search_bar);
        editText.addTextChangedListener(this);

        searchBlankView = (FrameLayout) view.findViewById(R.id.search_blank);

        // Items that are already loaded need no spinner; onResume still rebinds them.
        if (getItems() != null && getItems().size() > 0) {
            progressBar.setVisibility(View.GONE);
        }

        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentListener().onResume();

        if(getItems() != null && getItems().size() != 0) {
            // After a pause has cleared the query, searchItems is empty, so this normally falls
            // back to the full list.
            ArrayList<Item> displayedItems = this.items;

            if (searchItems.size() > 0) {
                displayedItems = searchItems;
            }
            searchItemsAdapter = new SearchItemsAdapter(getActivity(), displayedItems);
            listView.setAdapter(searchItemsAdapter);
        } else {
            // A null or empty list starts fresh and fetches the catalogue.
            this.items = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            Item.getCategories(new RequestListener() {
                @Override
                public void success(HashMap<String, Object> response) {
                    ArrayList<Category> categories = (ArrayList<Category>) response.get("categories");
                    ArrayList<Item> items = Category.getAllProduct(categories);

                    // Different categories may list the same product, so only items not already
                    // present (by equals) are added.
                    for (Item item : items) {
                        if (!SearchFragment.this.items.contains(item)) {
                            SearchFragment.this.items.add(item);
                        }
                    }

                    searchItemsAdapter.setItems(SearchFragment.this.items);
                    searchItemsAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void error(HashMap<String, Object> response, Exception error) {
                    Log.d("","");
                    progressBar.setVisibility(View.GONE);
                    // The response may arrive after the fragment has left its activity, in which
                    // case no toast is shown.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.network_not_connection, Toast.LENGTH_LONG).show();
                }
            }, User.getInstance(getActivity()), getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getLabel() {
        return getString(R.string.search_title);
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public boolean hasFavoriteButton() {
        return true;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Replaces the cached list; onResume reloads from the network only when the list given is null
     * or empty.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        searchItems.clear();

        String constraintsMainName;
        String constraintsName;
        String constraintsCode;
        String constraintsTags;
        String constraintsMainNameDashed;
        String constraintsNameDashed;
        // Matching is case-insensitive because the query and every searched field are lower-cased.
        String constraint = sequence.toString().toLowerCase();

        // Queries of three or more characters filter the list; shorter ones leave the current list
        // in place unless text was removed.
        if (constraint.length() > 2 && getItems() != null) {
            for (Item item : getItems()) {
                constraintsMainName = item.getMainName().toLowerCase();
                constraintsName = item.getName().toLowerCase();
                constraintsCode = item.getCode().toLowerCase();
                constraintsTags = item.getSearchTags().toLowerCase();

                // Dashed copies let a query typed with dashes match names stored with spaces, so
                // "red-cap" finds "Red Cap".
                constraintsMainNameDashed = constraintsMainName.replace(" ", "-");
                constraintsNameDashed = constraintsName.replace(" ", "-");

                // A substring match on any of the six strings counts as a hit.
                if (constraintsMainName.contains(constraint)
                    || constraintsName.contains(constraint)
                    || constraintsCode.contains(constraint)
                    || constraintsMainNameDashed.contains(constraint)
                    || constraintsNameDashed.contains(constraint)
                    || constraintsTags.contains(constraint))

                    if (!searchItems.contains(item)) {
                        searchItems.add(item);
                    }
                }

                searchItemsAdapter.setItems(searchItems);

                // The blank view appears only when a long enough query found nothing.
                if (searchItems.size() == 0) {
                    searchBlankView.setVisibility(View.VISIBLE);
                } else {
                    searchBlankView.setVisibility(View.GONE);
                }
        } else if (count == 0) {
            searchItemsAdapter.setItems(items);
            searchBlankView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable sequence) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field runs onTextChanged with count 0, which empties searchItems and
        // rebinds the full list.
        editText.setText("");
    }
}
