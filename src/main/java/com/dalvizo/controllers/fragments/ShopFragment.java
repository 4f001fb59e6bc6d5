/*
 * Hosts the in-app shop in a WebView, starting on the basket page once the user's info has been
 * fetched. Every page load, including link clicks the WebView would otherwise handle itself, goes
 * through loadUrl with the same custom header map, so the server sees the SystemOS header on each
 * request. A progress overlay covers the page until the first load finishes or the info request
 * fails. Page scripts can call back into the app through the JsObject bridge, registered under the
 * name "WebView", to log out on a lost session or restart session updates after an order.
 */
package com.dalvizo.controllers.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalvizo.CCApplication;
import com.dalvizo.R;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.User;
import com.dalvizo.models.api.RequestListener;

import java.util.HashMap;

public class ShopFragment extends CCFragment implements BaseFragment {

    private User user;
    /**
     * Extra HTTP headers sent with each loadUrl call; filled in onCreateView, and a repeated put
     * only overwrites the same key.
     */
    private HashMap<String, String> customHeaders = new HashMap<String, String>();
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        customHeaders.put("SystemOS", "Android");
        user = User.getInstance(getActivity());
        View view = inflater.inflate(R.layout.shop, container, false);
        final FrameLayout layout = (FrameLayout) view.findViewById(R.id.progressView);
        webView = (WebView) view.findViewById(R.id.webview);
        // The bridge is registered before JavaScript is enabled and before any URL loads, so
        // scripts on the first page can already reach it.
        webView.addJavascriptInterface(new JsObject(), "WebView");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reloading the URL by hand here and returning true means the WebView does not
                // follow the link itself, which would drop customHeaders.
                webView.loadUrl(url , customHeaders);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load; only the first one matters, since the overlay stays
                // hidden afterwards.
                layout.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {});

        user.getUserInfo(new RequestListener() {
            @Override
            public void success(HashMap<String, Object> responseMap) {
                // post queues the load on the WebView's UI thread, whatever thread delivers the
                // callback.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The redirect page takes the session id, a target path of /mobile/basket/
                        // and the user's language, so the shop opens on the basket with the app's
                        // session.
                        String url = CCApplication.getBaseURL() + "mobile/redirect.php?session_id="+user.getSessionID()+"&url=/mobile/basket/&language=" + user.getLang();
                        webView.loadUrl(url, customHeaders);
                    }
                });
            }

            // On failure nothing is loaded; the progress overlay goes and the message shows.
            @Override
            public void error(HashMap<String, Object> responseMap, Exception exception) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(View.INVISIBLE);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.network_not_connection, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        getFragmentListener().onCreate();
        return view;
    }

    @Override
    public String getLabel() {
        return getActivity().getString(R.string.shop_title);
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
    public void reload() {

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
    public boolean hasFavoriteButton() {
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the bridge so pages can no longer call into this fragment once it is gone, then
        // restarts the user's session updates.
        webView.removeJavascriptInterface("WebView");
        user.restartUpdateSession();
    }

    class JsObject {

        @JavascriptInterface
        public void NoSession() {
            // Logs the user out and closes the current activity; MainActivity is started again
            // only while CCApplication.isActive is true.
            User.getInstance(getActivity()).exit();
            getActivity().finish();
            if (CCApplication.isActive) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void OrderSuccess() {
            User.getInstance(getActivity()).restartUpdateSession();
        }
    }
}
