/*
 * Plays one video in a web view and offers to share its link. The "url" extra holds a video
 * identifier, not a full address. It is appended to the player base URL for playback and to the
 * public site URL for sharing.
 */
package com.dalvizo.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dalvizo.R;
import com.dalvizo.components.HTML5WebView;

public class VideoActivity extends Activity {
    private HTML5WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();

        // Final so the share click listener can capture it.
        final String url = intent.getStringExtra("url");

        FrameLayout container = (FrameLayout) findViewById(R.id.container);

        ImageButton share = (ImageButton) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the raw identifier, while the player URL below uses the URI-encoded
                // form.
                String shareBody = "https://vimeo.com/" + url;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Link"));
            }
        });

        mWebView = new HTML5WebView(this);
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // autoplay=1 in the query starts playback as soon as the page loads.
        mWebView.loadUrl("https://player.vimeo.com/video/" + Uri.encode(url) + "?player_id=player&autoplay=1&portrait=1&api=1&maxheight=480&maxwidth=800&byline=true");

        // The web view is added through getLayout() rather than directly, so whatever wrapper
        // HTML5WebView builds is what goes into the container.
        container.addView(mWebView.getLayout());
    }
}
