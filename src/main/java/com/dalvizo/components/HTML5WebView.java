/*
 * Wraps a WebView in a FrameLayout that it creates and fills. It installs a chrome client that
 * swaps the page's full-screen view in and out of that layout. Callers place getLayout() in their
 * view tree, not the WebView, because the WebView already has the layout as its parent.
 */
package com.dalvizo.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView inside its own FrameLayout. When a page asks for full screen (HTML5 video), the
 * page's view takes the layout's place of the WebView until the page leaves full screen.
 */
public class HTML5WebView extends WebView {
    private final FrameLayout layout;
    /**
     * Non-null only while a full-screen view is shown. Both callbacks test it to tell which state
     * they are in.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is shown is refused at once, by telling
                // its callback that its view is hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // With the WebView gone, the page's view, added over the same full area, is all
                // the layout shows.
                setVisibility(View.GONE);
                layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                layout.removeView(customView);
                customView = null;
                setVisibility(View.VISIBLE);
                // The page hears that full screen ended only after the view is removed and the
                // WebView is visible again.
                customViewCallback.onCustomViewHidden();
            }
        });
    }

    public FrameLayout getLayout() {
        return layout;
    }
}
