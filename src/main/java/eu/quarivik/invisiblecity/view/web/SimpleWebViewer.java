/*
 * Reads the page address and title from the intent extras once in onCreate, fills the title bar,
 * and loads the page into the web view.
 */
package eu.quarivik.invisiblecity.view.web;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.quarivik.invisiblecity.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows one web page (extra WEBSITE_KEY) under a title bar (extra WEBSITE_TITLE_KEY); back closes it.
 */
public class SimpleWebViewer extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump's interceptors act on the views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_viewer);
        ((TextView) findViewById(R.id.simple_web_viewer_title)).setText(getIntent().getStringExtra("WEBSITE_TITLE_KEY"));
        findViewById(R.id.simple_web_viewer_back_button).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.simple_web_viewer_webview);
        // Links stay in this view rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("WEBSITE_KEY"));
    }
}
