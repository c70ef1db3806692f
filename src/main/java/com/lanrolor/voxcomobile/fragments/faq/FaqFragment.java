package com.lanrolor.voxcomobile.fragments.faq;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrolor.LanrolorApi;

/**
 * Shows the FAQ page of the unzipped survey engine, in the device's language when one exists.
 */
public class FaqFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the whole view. It is made in code, so no layout is inflated.
        WebView webView = new WebView(getContext());
        // File access is off by default from API 30; links in the page open here, not in a browser.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        // Loaded as a file URI, which needs the file access set above.
        webView.loadUrl(Uri.fromFile(LanrolorApi.getFaqFile(getContext())).toString());
        return webView;
    }
}
