/*
 * Shows a web page in a WebView and keeps in-page navigation inside the app. setUrl must run
 * before onCreateView, which loads that address with a SystemOS header. MyWebViewClient sends each
 * link followed either to another app, to a MessangerFragment dialog, or back into this view with
 * the same headers. When a page with a title finishes loading, that title becomes the label and
 * the page is revealed. Back and reload hide the page behind the progress bar until the next
 * titled page finishes. Page scripts can end the session through the JsObject bridge.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;

import java.util.HashMap;

@SuppressLint("NewApi")
public class ExplorerFragment extends CCFragment implements BaseFragment
{
	WebView web;
	LinearLayout progressBar;

	private String url;
	private String title;

	/**
	 * Sent with the first load and with every link this fragment loads itself, because
	 * shouldOverrideUrlLoading reloads links with these headers.
	 */
	private HashMap<String, String> customHeaders = new HashMap<>();

	User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// put replaces an existing key, so running onCreateView again still leaves a single entry.
		customHeaders.put("SystemOS", "Android");

		View view = inflater.inflate(R.layout.activity_explorer, container, false);
		this.user = User.getInstance(getActivity());

		progressBar = (LinearLayout)view.findViewById(R.id.progress);
		web = (WebView) view.findViewById(R.id.explorer);
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(false);
		web.getSettings().setBuiltInZoomControls(false);
		web.getSettings().setSaveFormData(true);
		web.setVerticalScrollBarEnabled(true);
		web.setHorizontalScrollBarEnabled(true);
		// Page scripts reach JsObject under the name "WebView". onDestroy removes it by the same
		// string, so both must change together.
		web.addJavascriptInterface(new JsObject(), "WebView");
		// url is whatever setUrl stored; it must have been set before the view is created.
		web.loadUrl(url, customHeaders);
		
		
		return view;
	}

	@Override
	public Object getDataForFragment()
	{
		return null;
	}

	@Override
	public boolean hasSearchButton()
	{
		return false;
	}

	@Override
	public boolean hasOtherButton()
	{
		return false;
	}

	@Override
	public Fragment getOtherFragment()
	{
		return null;
	}

	@Override
	public boolean hasReloadButton()
	{
		return true;
	}
	
	private class MyWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// IF THE USER REACHES A CERTAIN PAGE (SPECIFIED BY ITS URL) LOAD A NATIVE VIEW INSTEAD
			// These links go to another app, or nowhere when none handles them; the WebView does
			// not load them itself.
			if (url.startsWith("mailto:")||url.startsWith("tel:")||url.startsWith("skype:")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			
			// Messenger dialog pages open in a dialog through MenuActivity instead of here.
			// Returning true below keeps the WebView on its current page.
			if (url.contains("/mobile/Message/dialog.php")) {
				MessangerFragment link = new MessangerFragment();

				link.setUrl(url);

				((MenuActivity)getActivity()).openDialog(link);
			}
			else {
				// Loading the link here and returning true, rather than returning false, keeps
				// customHeaders on every page the user follows.
				view.loadUrl(url, customHeaders);
			}
			
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);

			// Redirect pages and pages with no title leave the progress bar up and the label
			// unchanged, so during a redirect chain only the final titled page is revealed.
			if (!url.contains("redirect.php") && view.getTitle() != null && !view.getTitle().isEmpty())
			{
				ExplorerFragment.this.title = view.getTitle();

				// contains is case-sensitive: a title such as "Server Error" restarts at
				// MainActivity, while "server error" is shown as a normal page.
				if (title.contains("Error")) {
					getActivity().finish();
					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);
				}
				else {
					view.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);

					// Runs for every titled page that finishes, not only the first one.
					getFragmentListener().onCreate();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}

	@Override
	public String getLabel()
	{
		// Null until the first titled page has finished loading.
		return title;
	}
	
	class JsObject {
		@JavascriptInterface
		public void NoSession() {
			// Clears the user, closes the host activity, and opens MainActivity only when
			// CCApplication.isActive is true.
			user.exit();
			getActivity().finish();

			if(CCApplication.isActive) {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				startActivity(intent);
			}
		}
	}
	
	
	@Override
	public boolean isCanBack()
	{
		// Returning false tells the caller that back was handled by stepping back one page.
		// onPageFinished reveals the page again. True lets the caller go on with its own back
		// handling.
		if (web.canGoBack())
		{
			web.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			web.goBack();
			return false;
		}

		return true;
	}

	@Override
	public boolean hasFavoriteButton()
	{
		return false;
	}
	
	@Override
	public void reload()
	{
		// The page stays hidden until onPageFinished sees a titled page. Reloading a redirect.php
		// page leaves the spinner showing.
		web.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		web.reload();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		web.removeJavascriptInterface("WebView");
	}
}
