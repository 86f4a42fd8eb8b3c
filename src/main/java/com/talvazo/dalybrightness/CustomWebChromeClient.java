/*
 * Passes a WebView's chrome events to the MainActivity given at construction. Each progress change
 * goes to updateProgress after the default handling. A file field's request goes to
 * showFileChooser, whose answer is returned, and the chooser parameters are left unused.
 */
package com.talvazo.dalybrightness;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Hands a tab's load progress and file field requests on to the activity
public class CustomWebChromeClient extends WebChromeClient
{
    private final MainActivity activity;

    public CustomWebChromeClient(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        super.onProgressChanged(view, newProgress);
        this.activity.updateProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        return this.activity.showFileChooser(filePathCallback);
    }
}
