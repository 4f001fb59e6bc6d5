/*
 * Lists the user's CRM report entries and lets them be re-sorted through the menu's extra button.
 * The list from Report.getAll is sorted by ID, copied as a baseline and handed to the adapter. The
 * choices from CRMDialogFragment then either reorder the shown list or restore that baseline. The
 * fragment sets the extra button icon when created and clears it when destroyed, so the host must
 * be a MenuActivity.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.components.sort.CRMSortByBirthday;
import com.dalvizo.components.sort.CRMSortByID;
import com.dalvizo.components.sort.CRMSortByLastName;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Report;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.views.ReportAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CRMFragment extends CCFragment implements BaseFragment {
    private ReportAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The list the adapter shows. Sorting by last name or birthday reorders this same instance in
     * place.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * A copy taken right after the ID sort, used to restore the default order.
     */
    private ArrayList<User> baseUsersResponse = new ArrayList<>();
    private TextView blankMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuActivity activity = (MenuActivity) getActivity();
        activity.setOtherButtonIdentity(R.drawable.ic_dashboard_black_48dp);

        View view = inflater.inflate(R.layout.crm_main_layout, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list);

        adapter = new ReportAdapter(getActivity());

        blankMessage = (TextView) view.findViewById(R.id.blank_message);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        Report.getAll(getActivity(), new RequestListener() {
            @Override
            public void success(HashMap<String, Object> response) {
                // A reply without "result" counts as empty and shows the blank message. An empty
                // result list instead hides the blank message and shows an empty list.
                if (response != null && response.containsKey("result")) {
                    users = (ArrayList<User>) response.get("result");
                    Collections.sort(users, new CRMSortByID());
                    // A separate copy, so later in-place sorts of users leave the baseline
                    // untouched.
                    baseUsersResponse = new ArrayList<>(users);
                    adapter.setUsers(users);
                    adapter.notifyDataSetChanged();
                    blankMessage.setVisibility(View.GONE);
                } else {
                    blankMessage.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void error(HashMap<String, Object> response, Exception exception) {
                progressBar.setVisibility(View.GONE);
                blankMessage.setVisibility(View.VISIBLE);
            }
        });

        listView.setAdapter(adapter);

        // Called directly because this class does not call CCFragment's onCreateView.
        getFragmentListener().onCreate();

        return view;
    }

    @Override
    public String getLabel() {
        return getString(R.string.crm_title);
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasOtherButton() {
        return true;
    }

    @Override
    public Fragment getOtherFragment() {
        CRMDialogFragment CRMDialogFragment = new CRMDialogFragment();
        CRMDialogFragment.setListener(new CRMDialogFragment.CRMDialogFragmentListener() {
            @Override
            public void selected(int index) {
                sort(index);
            }
        });
        return CRMDialogFragment;
    }

    /**
     * Sorts apply to the current list, and Collections.sort is stable. So sorting by last name and
     * then by birthday leaves users with the same birthday in last-name order. Index 0, or any
     * unknown index, restores a fresh copy of the ID-sorted baseline.
     */
    private void sort(int index) {
        switch (index) {
            case 0:
                users = new ArrayList<User>(baseUsersResponse);
                break;
            case 1:
                Collections.sort(users, new CRMSortByLastName());
                break;
            case 2:
                Collections.sort(users, new CRMSortByBirthday());
                break;
            default:
                users = new ArrayList<User>(baseUsersResponse);
        }
        adapter.setUsers(users);
        adapter.notifyDataSetChanged();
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
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Clears the icon set in onCreateView by passing 0, before the base class handles
        // destruction.
        MenuActivity activity = (MenuActivity) getActivity();
        activity.setOtherButtonIdentity(0);
        super.onDestroy();
    }
}
