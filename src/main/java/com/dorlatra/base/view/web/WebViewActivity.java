/*
 * start puts the shortcut's name and address into intent extras, and onCreate reads them back to
 * set the title and load the page. The WebView lives from onCreate to onDestroy, and back presses
 * step through its history before leaving the screen.
 */
package com.dorlatra.base.view.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorlatra.base.R;
import com.dorlatra.base.quickweb.QuickWebEntity;

/**
 * Shows a web shortcut's page, with its name as the title. Links open in the page; back goes back
 * in the page's history first.
 */
public class WebViewActivity extends Activity {
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_URL = "url";

    private WebView webView;

    public static void start(Context context, QuickWebEntity entity) {
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_NAME, entity.getName())
                .putExtra(EXTRA_URL, entity.getUrl());
        // Android needs a new task to start an activity from a context that is not an Activity,
        // such as the application, and refuses the start without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(EXTRA_NAME));
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient keeps followed links inside this WebView instead of handing
        // them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super so the page's resources go with the screen.
        webView.destroy();
        super.onDestroy();
    }
}
