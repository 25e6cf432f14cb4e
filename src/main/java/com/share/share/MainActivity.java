/*
 * Hosts the main layout and mirrors the embedded fragment's page state in the action bar. The
 * fragment reports its WebView with whether it can go back, and also each page title. The last
 * reported WebView is kept so the up arrow can step back through its history.
 */
package com.share.share;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class MainActivity extends AppCompatActivity implements MainActivityFragment.OnFragmentInteractionListener {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onPageStateChanged(WebView webView, boolean canBack) {
        this.webView = webView;
        getSupportActionBar().setDisplayHomeAsUpEnabled(canBack);
    }

    @Override
    public void onTitleChanged(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no reported WebView or no history, the home item falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
