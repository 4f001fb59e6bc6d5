/*
 * Shows a messaging web page in a WebView and sends messages typed in a native text field by
 * injecting a JavaScript call into that page. setUrl must be called before the view is created,
 * because onCreateView loads the url and reads the recipient id from it. A loading overlay hides
 * the WebView whenever a page is requested, and the progress callback reveals it again at 100
 * percent. Each finished page's title becomes the fragment label and notifies the fragment
 * listener, but a title containing "Error" starts MainActivity instead. Sending needs both the
 * recipient id and the logged-in user's id to be positive.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class MessangerFragment extends CCFragment implements BaseFragment {
	WebView web;
	LinearLayout progressBar;
	LinearLayout sendLinearLayout;
	TextView sendTextView;

	private String titlePage;
	String[] User_id_split;
	Button backButton;
	Button sendButton;
	// Holds the recipient id on dialog pages and 0 elsewhere, and 0 blocks sending.
	Integer User_id;
	private User user;

	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_messanger, container, false);
		user = User.getInstance(getActivity());

		sendButton = (Button) view.findViewById(R.id.Send);
		sendTextView = (TextView) view.findViewById(R.id.Send_text);
		progressBar = (LinearLayout) view.findViewById(R.id.progress);
		sendLinearLayout = (LinearLayout) view.findViewById(R.id.Layout_send);
		
		sendButton.setOnClickListener(onSend);

		web = (WebView) view.findViewById(R.id.explorer);
		web.setWebViewClient(new MyWebViewClient());
		web.setWebChromeClient(new MyWebChromeClient());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(false);

		web.getSettings().setBuiltInZoomControls(false);

		web.getSettings().setSaveFormData(true);

		web.setVerticalScrollBarEnabled(true);
		web.setHorizontalScrollBarEnabled(true);
		web.setScrollContainer(getActivity().isFinishing());
		
		web.loadUrl(url);

		// Dialog pages carry the other user's id as "id=" parameter
		if (url.contains("/mobile/Message/dialog.php")) {
			// Example: ".../dialog.php?id=42" splits into two parts, and parseInt gives 42. If
			// anything follows the number, such as "id=42&x=1", parseInt throws
			// NumberFormatException.
			User_id_split = url.split("id=");
			User_id = Integer.parseInt(User_id_split[1]);
		} else {

			User_id = 0;
		}

		return view;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// These links go to another app, or nowhere when none handles them; the page stays.
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}

			// Hides the page until MyWebChromeClient reports full progress, then shows it again.
			web.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// Returning true after loading in this same WebView keeps navigation inside the
			// fragment.
			view.loadUrl(url);
			return true;

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Pages with no title leave both the label and the listener untouched.
			if (view.getTitle() != null) {
				String title = view.getTitle();

				// The match is case-sensitive, so "error" in lowercase is treated as a normal
				// title.
				if (title.contains("Error")) {
					Intent intent = new Intent(getActivity(),
							MainActivity.class);
					startActivity(intent);
				} else {
					titlePage = title.toString();
					// The title is stored first, so getLabel returns it by the time the listener
					// is notified.
					getFragmentListener().onCreate();
				}
			}
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Only full progress ends the loading state, so earlier progress steps keep the
			// overlay visible.
			if (progress >= 100) {
				web.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public String getLabel() {
		return titlePage;
	}

	@Override
	public void reload() {
		// Uses the same overlay pattern as link navigation, and the progress callback undoes it.
		web.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		web.reload();
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean hasSearchButton() {
		return false;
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
	public boolean hasOtherButton() {
		return false;
	}

	@Override
	public Object getDataForFragment() {
		return null;
	}

	@Override
	public Fragment getOtherFragment() {
		return null;
	}

	
	View.OnClickListener onSend = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// If either id is not positive, the click does nothing and the typed text stays in the
			// field.
			if ((User_id) > 0 && (user.getId() > 0)) {
				// Escape the text so it stays inside the JavaScript string literal
				String MessageTextArea = sendTextView.getText().toString()
						.replace("%", "%25")
						.replace("\\", "\\\\").replace("'", "\\'")
						.replaceAll("\n", "%0A");

				String javaScript = "javascript:gogo4('" + User_id
						+ "','27502','" + MessageTextArea + "')";
				web.loadUrl(javaScript);
				// Runs the page's scroll() after the send call has been queued.
				web.loadUrl("javascript:scroll()");

				// The field is cleared only after the send call has been injected.
				sendTextView.setText("");

			}

		}
	};

}
