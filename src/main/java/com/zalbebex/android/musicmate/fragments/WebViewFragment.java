/*
 * Shows a web page in a WebView that fills the fragment's layout. The address is set with setUrl
 * before the view is created, or comes from saved state, and it is loaded each time the view is
 * created. The instance is also retained across configuration changes.
 */
package com.zalbebex.android.musicmate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zalbebex.android.musicmate.R;

public class WebViewFragment extends Fragment {
    private String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("url", mUrl);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A saved address replaces the field, so a restored fragment loads the same page.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mUrl = savedInstanceState.getString("url");
        }

        WebView webView = view.findViewById(R.id.webview);
        webView.loadUrl(mUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
