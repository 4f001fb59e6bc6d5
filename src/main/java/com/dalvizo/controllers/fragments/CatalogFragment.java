/*
 * Shows one level of the product catalog and drills deeper on tap. A top-level instance starts
 * with no categories, fetches them through Item.getCategories and hands them to the adapter on the
 * UI thread. Nested instances get their categories assigned before they are opened, so they skip
 * the fetch. A tap opens, through the host MenuActivity, another CatalogFragment for a group, a
 * SubCatalogFragment, or an ItemsFragment for a leaf. Creating the view also clears the host's
 * search fragment, sets the cart icon, requests the referral code and restarts session updates.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.CatalogAdapter;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Category;
import com.dalvizo.models.api.DefaultListener;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogFragment extends CCFragment implements BaseFragment {
    CatalogAdapter adapter;
    ListView lvCategories;
    ProgressBar progressBar;
    EditText searchTextView = null;
    /**
     * Package-visible so a parent CatalogFragment can fill it before opening this one. A non-empty
     * list here skips the network fetch.
     */
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * Holds the products of the last leaf category opened from this screen; empty until then.
     */
    ArrayList<Item> items = new ArrayList<>();
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog, container, false);

        final MenuActivity activity = (MenuActivity) getActivity();
        activity.searchFragment = null;
        activity.setOtherButtonIdentity(R.drawable.ic_shopping_cart_black_24dp);
        user = User.getInstance(getActivity());
        // The reply is ignored, since both callbacks are empty.
        user.getRefCodeForRegistration(new RequestListener() {
            @Override
            public void success(HashMap<String, Object> response) {

            }

            @Override
            public void error(HashMap<String, Object> response, Exception exception) {

            }
        });
        user.restartUpdateSession();
        // Replaces any earlier exit listener with one that does nothing.
        user.setExitListener(new DefaultListener() {
            @Override
            public void success() {

            }

            @Override
            public void error() {

            }
        });

        lvCategories = (ListView) view.findViewById(R.id.lvCategories);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        // The adapter starts on the current list. After a fetch replaces categories,
        // updateCategory passes the new list in.
        adapter = new CatalogAdapter(categories, getActivity());
        lvCategories.setAdapter(adapter);

        if (categories.size() == 0) {
            getCategories(user);
        }

        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = categories.get(position);

                MenuActivity activity = (MenuActivity) getActivity();

                // A category counts as a group when it has subcategories and its cId is 0. It
                // opens a nested catalog that shows only the subcategories that contain products.
                // For example, a group with three subcategories, one of them without products,
                // opens a level with two rows.
                if (category.getAllCategories().size() > 0 && category.getcId() == 0) {
                    CatalogFragment categoryFragment = new CatalogFragment();
                    categoryFragment.categories = category.getAllCategories();

                    ArrayList<Category> newCategories = new ArrayList<>();
                    for(Category cat: categoryFragment.categories) {
                        if(cat.getProducts().size() > 0) newCategories.add(cat);
                    }

                    categoryFragment.categories = newCategories;

                    activity.openDialog(categoryFragment);
                } else {
                    // A category with subcategories and a nonzero cId opens a SubCatalogFragment.
                    // A category without subcategories opens its items, and its products are kept
                    // for getDataForFragment.
                    if (category.getAllCategories().size() > 0) {
                        SubCatalogFragment subCategoryFragment = new SubCatalogFragment();
                        subCategoryFragment.category = categories.get(position);
                        // The whole sibling list is passed along with the chosen category.
                        subCategoryFragment.categories = categories;
                        activity.openDialog(subCategoryFragment);
                    } else {
                        ItemsFragment itemsFragment = new ItemsFragment();
                        itemsFragment.category = categories.get(position);
                        itemsFragment.categories = categories;
                        items = category.getProducts();
                        activity.openDialog(itemsFragment);
                    }
                }

            }
        });

        getFragmentListener().onCreate();

        return view;
    }

    @Override
    public String getLabel() {
        return getActivity().getString(R.string.catalog_title);
    }

    @Override
    public Object getDataForFragment() {
        // Until a leaf is opened, this is Category.getAllProduct over this level's categories.
        // After that, it is the products of the last leaf opened.
        return items.isEmpty() ? Category.getAllProduct(categories) : items;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasOtherButton() {
        // The extra button exists only for mobile-shop users. For other users getOtherFragment
        // returns null, which matches hasOtherButton returning false.
        if(user.isMobileShop()) {
            return true;
        }

        return false;
    }

    @Override
    public Fragment getOtherFragment() {
        if(user.isMobileShop()) {
            return new ShopFragment();
        }

        return null;
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }

    public boolean isFavoriteMenu() {
        return true;
    }

    @Override
    public boolean hasFavoriteButton() {
        return true;
    }

    private void getCategories(User user) {
        Item.getCategories(new RequestListener() {

            @Override
            public void success(final HashMap response) {
                // If the fragment is detached, the reply is dropped and categories stays empty, so
                // the next view creation fetches again.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the UI thread before updateCategory, so the adapter and
                            // the click handler see the same list.
                            categories = (ArrayList<Category>) response.get("categories");
                            updateCategory();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

            @Override
            public void error(HashMap response, Exception error) {
                // On failure the list stays as it was, and a toast is the only report.
                if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.network_not_connection, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }, user, this.getActivity());
    }

    private void updateCategory() {
        adapter.setCategories(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        getFragmentListener().onResume();
    }
}
