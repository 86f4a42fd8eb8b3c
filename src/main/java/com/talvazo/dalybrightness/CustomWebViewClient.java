package com.talvazo.dalybrightness;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps the URL bar and the navigation bar in step with a tab's finished page
public class CustomWebViewClient extends WebViewClient
{
    private final MainActivity activity;

    public CustomWebViewClient(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        this.activity.updateUrl(view);
        this.activity.toggleBackButton(view.canGoBack());
        this.activity.toggleForwardButton(view.canGoForward());

        if (url != null && url.contains("cse.google.com"))
            this.activity.modifyGoogleCseResultPage(view);
    }
}
