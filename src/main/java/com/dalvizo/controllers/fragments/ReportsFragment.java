/*
 * Lists the report categories and opens a detail screen for the tapped one. A single request with
 * no category fills both the category list and the report field; that report and the chosen
 * category are handed to ReportsDetailFragment, which needs them before its view is created.
 * Candidate users see a placeholder instead, and no request is made.
 */
package com.dalvizo.controllers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.ReportsCategoriesAdapter;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Reports;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;

public class ReportsFragment extends CCFragment implements BaseFragment {
	
	private ProgressBar progressBar;
	private ReportsCategoriesAdapter adapter;
	private FrameLayout placeholder;
	/**
	 * Set only by a successful reload and shared with each detail fragment opened from the list.
	 */
	private Reports report;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reports, container, false);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress);		
		placeholder = (FrameLayout) view.findViewById(R.id.placeholder);

		ListView categories = (ListView) view.findViewById(R.id.categories);
		// Starts with an empty Reports so the list can be bound before data arrives.
		adapter = new ReportsCategoriesAdapter(getActivity(), new Reports());
		categories.setAdapter(adapter);

		categories.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				MenuActivity activity = (MenuActivity)getActivity();
				ReportsDetailFragment fragment = new ReportsDetailFragment();
				fragment.report = ReportsFragment.this.report;
				// The tapped position is used directly as an index into the loaded report's
				// categories.
				fragment.category = report.getCategories().get(i);
				activity.openDialog(fragment);
			}
		});
				
		if (User.getInstance(getActivity()).isCandidate()) {
			placeholder.setVisibility(View.VISIBLE);
		} else {
			placeholder.setVisibility(View.GONE);
			reload();
		}
		getFragmentListener().onCreate();
		return view;
	}

	@Override
	public String getLabel() {
		return getString(R.string.menu_reports);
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
	public void reload() {
		// Either callback hides the spinner when the request ends; the UI-thread post is skipped
		// once the fragment is no longer attached.
		progressBar.setVisibility(View.VISIBLE);
		Reports.getAll(getActivity(), null, new RequestListener() {
			
			@Override
			public void success(HashMap<String, Object> result) {
				// The list adapter is refreshed right away; only hiding the progress bar is posted
				// to the UI thread.
				report = (Reports) result.get("result");
				adapter.setReport(report);
				adapter.notifyDataSetChanged();
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
			}
			
			@Override
			public void error(HashMap<String, Object> result, Exception e) {
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							Toast.makeText(getActivity(), R.string.network_not_connection, Toast.LENGTH_LONG).show();
						}
					});
			}
		});
	}

	@Override
	public boolean hasReloadButton() {		
		return true;
	}

	@Override
	public boolean hasFavoriteButton() {
		return false;
	}

	@Override
	public boolean hasSearchButton() {
		return false;
	}

}
