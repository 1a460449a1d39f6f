/*
 * Builds a WebView from its arguments, optionally keeping followed links inside it, and loads the
 * given URL once. onBackPressed lets the host walk back through the page history before leaving
 * the screen.
 */
package com.garririx.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garririx.client.R;
import com.garririx.client.activities.WebViewActivity;

/**
 * Shows one web page in R.id.web_view. Its arguments are WebViewActivity's intent extras: the URL
 * (KEY_URL) and whether links followed on the page stay in this view (KEY_OVERRIDE_URL_LOADING).
 */
public class WebViewFragment extends Fragment {

    /**
     * Null until onCreateView has run. onBackPressed checks for that.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);

        Bundle arguments = getArguments();
        // Without arguments the view stays blank.
        if (arguments != null) {
            // With a WebViewClient set, the WebView loads followed links itself; without one they
            // go to whichever app handles the URL, such as the browser.
            if (arguments.getBoolean(WebViewActivity.KEY_OVERRIDE_URL_LOADING, false)) {
                webView.setWebViewClient(new WebViewClient());
            }

            // A missing URL also leaves the view blank.
            String url = arguments.getString(WebViewActivity.KEY_URL);
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return view;
    }

    /**
     * Goes back one page in the view's history if there is one. Returns true when it did, so the
     * activity leaves the back press alone; false when the first page is showing.
     */
    public boolean onBackPressed() {
        // For example, after two links are followed inside the view, two presses go back through
        // the pages and the third returns false.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
