package com.talvazo.dalybrightness;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start, not a test: runs MainActivity in Robolectric, its host here, and prints what it loaded.
// The README's start command runs it (mvn -B test -Dtest=Start); the test command's patterns skip it.
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView navigationBar = activity.findViewById(R.id.webview_bottom_navigation);

        System.out.println("URL bar:        " + shadowOf((WebView) activity.findViewById(R.id.webview_top_url_bar)).getLastLoadedUrl());
        System.out.println("First tab:      " + shadowOf((WebView) activity.findViewById(1)).getLastLoadedUrl());
        System.out.println("Navigation bar: " + shadowOf(navigationBar).getLastLoadedUrl());
        System.out.println("Navigation bar script: " + shadowOf(navigationBar).getLastEvaluatedJavascript());
    }
}
