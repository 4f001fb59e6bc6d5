/*
 * Shows one report category as two grids, a fixed header grid and a content grid, with up to three
 * month buttons and a text search. The caller must set report and category before the view is
 * created, because reload reads the month list from report and month 0 loads from the category
 * link. Choosing a month stores currentMonthPosition, clears the search and fetches that month;
 * the response replaces report, is sorted, and feeds both adapters. Searching filters a clone of
 * report on a worker thread, so the loaded rows stay whole and emptying the search box shows them
 * all again.
 */
package com.dalvizo.controllers.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvizo.R;
import com.dalvizo.adapter.ReportsListAdapter;
import com.dalvizo.components.sort.ReportSortById;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.Reports;
import com.dalvizo.models.api.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ReportsDetailFragment extends CCFragment implements BaseFragment {

	/**
	 * Root view kept so reload can look up the month buttons after creation.
	 */
	private View view;
	private GridView gridView, headerGridView;
	private ReportsListAdapter adapter, headerAdapter;
	private ProgressBar progressBar;
	/**
	 * Set by the caller before showing; replaced by each accepted month response and used as the
	 * unfiltered source for search and for restoring the grid.
	 */
	public Reports report;
	private Button month1, month2, month3, btnSearch;
	/**
	 * Index 0 to 2 of the selected month. A response is applied only if it was requested for this
	 * same index, so a late reply for a month the user has left is dropped.
	 */
	private int currentMonthPosition = 0;
	private EditText searchEdit;
	public Reports.Category category;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.reports_detail, container, false);

		adapter = new ReportsListAdapter(getActivity(), false);

		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		btnSearch = (Button) view.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = searchEdit.getText().toString();
				search(text);
			}
		});

		gridView = (GridView) view.findViewById(R.id.reports);

		// The header grid is bound before the content grid gets its adapter; both show the same
		// report, the header adapter being built in header mode.
		initHeaderView();
		gridView.setAdapter(adapter);

		searchEdit = (EditText) view.findViewById(R.id.search);
		getFragmentListener().onCreate();
		// Loads the remembered month, which is month 0 on first creation.
		reload();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpSearchEdit();
	}

	/**
	 * Sets the hint and wires two triggers: emptying the box restores the full report, and the
	 * keyboard search action runs search with the lowercased text.
	 */
	private void setUpSearchEdit() {
		if (searchEdit != null)
			searchEdit.setHint(getString(R.string.reports_number_member_club) + ", " + getString(R.string.reports_name) + ", "
					+ getString(R.string.reports_surname));
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only an emptied box acts here, and typing alone does not filter. The restore
				// waits about 100 ms on a background thread, then is posted back to the UI thread.
				if (s.length() == 0) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							// The screen may have been left in the meantime.
							Activity activity = getActivity();
							if (activity != null)
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										updateReport(report);
									}
								});
						}
					}).start();
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// search lowercases both sides as well, so the button path matches the same
					// rows.
					String text = searchEdit.getText().toString().toLowerCase();
					search(text);
					return true;
				} else {
					return false;
				}
			}

		});
	}

	/**
	 * Filters rows off the UI thread. A query of two or more characters keeps each row where any
	 * non-null value contains it, ignoring case; for example "an" keeps a row holding "Anna". A
	 * one-character query does nothing, and an empty one only hides the keyboard.
	 */
	private void search(final String query) {
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<HashMap<String, String>> newData = new ArrayList<HashMap<String, String>>();
				if (query.length() >= 2) {
					for (HashMap<String, String> map : report.getData()) {
						allValues: for (String value : map.values()) {
							if (value != null && value.toLowerCase().contains(query.toLowerCase())) {
								newData.add(map);
								// Stops at the first matching value so a row is added once even if
								// several of its values match.
								break allValues;
							}
						}
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Works on a clone so report keeps every row and can be shown again
							// when the search is cleared.
							Reports updatedReport = report.clone();
							updatedReport.setData(newData);
							updateReport(updatedReport);
							hideSoftKeyboard();
						}
					});
				} else if (query.length() == 0) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideSoftKeyboard();
						}
					});
				}
			}
		}).start();
	}

	public void hideSoftKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	@Override
	public String getLabel() {
		return category.getName();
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

	/**
	 * Fetches the report at the given link; monthPosition tags the request so the callbacks can
	 * tell whether it is still the selected month.
	 */
	private void getData(final String category, final int monthPosition) {
		progressBar.setVisibility(View.VISIBLE);
		Reports.getAll(getActivity(), category, new RequestListener() {

			@Override
			public void success(HashMap<String, Object> result) {
				// A stale response is ignored entirely, leaving the progress bar to the current
				// request.
				if (monthPosition == currentMonthPosition) {
					report = (Reports) result.get("result");

					sortReportById(report);

					// One column per translate, counted after sortReportById has removed the
					// NUMBER column.
					gridView.setNumColumns(report.getTranslates().size());
					updateReport(report);
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
				}
			}

			@Override
			public void error(HashMap<String, Object> result, Exception e) {
				if (monthPosition == currentMonthPosition && getActivity() != null)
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

	private int getHeight(Context c, CharSequence value, int size, int w, Typeface typeFace, int paddByDp) {

		TextView tv = new TextView(c);
		tv.setPadding(paddByDp, 0, paddByDp, paddByDp);
		tv.setTypeface(typeFace);
		tv.setText(value, TextView.BufferType.SPANNABLE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tv.measure(widthSpec, heightSpec);
		return tv.getMeasuredHeight();
	}

	/**
	 * Rebinds the month buttons from report, then selects the current month again, which also
	 * fetches its data again.
	 */
	@Override
	public void reload() {
		initButtonsMonth();
		switch (currentMonthPosition) {
		case 1:
			activateSecondMonth();
			break;
		case 2:
			activateThirdMonth();
			break;
		default:
			activateFirstMonth();
			break;
		}
	}

	/**
	 * Only as many buttons as report has months, up to three, are made visible, labelled and
	 * clickable; the others keep their layout state.
	 */
	private void initButtonsMonth() {

		month1 = (Button) view.findViewById(R.id.month1);
		month2 = (Button) view.findViewById(R.id.month2);
		month3 = (Button) view.findViewById(R.id.month3);

		if (report.getMonths().size() > 0) {
			month1.setVisibility(View.VISIBLE);
			month1.setText(report.getMonths().get(0).getName());
			month1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateFirstMonth();
				}
			});
		}
		if (report.getMonths().size() > 1) {
			month2.setVisibility(View.VISIBLE);
			month2.setText(report.getMonths().get(1).getName());
			month2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activateSecondMonth();
				}
			});
		}
		if (report.getMonths().size() > 2) {
			month3.setVisibility(View.VISIBLE);
			month3.setText(report.getMonths().get(2).getName());
			month3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activateThirdMonth();
				}
			});
		}
	}

	/**
	 * Each activate method first stores its index so the coming response passes the check in
	 * getData, then highlights its button, resets the other two and fetches.
	 */
	private void activateFirstMonth() {
		currentMonthPosition = 0;
		activateMonth(month1);
		nonActivateMonth(month2);
		nonActivateMonth(month3);
		getDataAfterChangeMonth(0);
	}

	private void activateSecondMonth() {
		currentMonthPosition = 1;
		activateMonth(month2);
		nonActivateMonth(month1);
		nonActivateMonth(month3);
		getDataAfterChangeMonth(1);
	}

	private void activateThirdMonth() {
		currentMonthPosition = 2;
		activateMonth(month3);
		nonActivateMonth(month1);
		nonActivateMonth(month2);
		getDataAfterChangeMonth(2);
	}

	private void activateMonth(Button month) {
		month.setBackgroundColor(Color.parseColor("#FF8EE27D"));
		month.setTextColor(Color.WHITE);
	}

	private void nonActivateMonth(Button month) {
		month.setBackgroundColor(Color.WHITE);
		month.setTextColor(Color.BLACK);
	}

	/**
	 * Clears the search box before fetching; with the box emptied, the text watcher also schedules
	 * a redraw of the current report.
	 */
	private void getDataAfterChangeMonth(int monthPosition) {
		hideSoftKeyboard();
		searchEdit.setText("");
		// Month 0, or any month while report is null, uses the category link; months 1 and 2 use
		// their own link, e.g. position 2 reads report.getMonths().get(2).getLink().
		String link = report != null ? monthPosition != 0 ? report.getMonths().get(monthPosition).getLink() : category.getLink() : category.getLink();
		getData(link, monthPosition);
	}

	private void initHeaderView() {
		headerGridView = (GridView) view.findViewById(R.id.headerGridView);

		headerAdapter = new ReportsListAdapter(getContext(), true);
		headerGridView.setAdapter(headerAdapter);
	}

	private void updateHeader(Reports report) {
		// Skipped when the header grid was never bound.
		if (headerGridView != null) {
			headerGridView.setNumColumns(report.getTranslates().size());
			headerAdapter.setReport(report);
			headerAdapter.notifyDataSetChanged();
		}
	}

	private void updateContent(Reports report) {
		adapter.setReport(report);
		adapter.notifyDataSetChanged();
	}

	private void updateReport(Reports report) {
		updateHeader(report);
		updateContent(report);
	}

	// Sorts rows by id and drops the NUMBER column from both the rows and the translates.
	private void sortReportById(Reports reports) {
		ArrayList<HashMap<String, String>> listMap = reports.getData();
		Collections.sort(listMap, new ReportSortById());
		for (HashMap<String, String> map : listMap)
			map.remove("NUMBER");

		ArrayList<Reports.Translate> translates = reports.getTranslates();
		int i = 0;
		// i ends as the index of the first translate keyed NUMBER; for keys ID, NUMBER, NAME it
		// stops at 1 and that entry is removed.
		for (Reports.Translate tr : translates)
			if (!tr.getKey().equals("NUMBER"))
				i++;
			else
				break;
		translates.remove(i);
		reports.setTranslates(translates);
		reports.setData(listMap);
	}
}
