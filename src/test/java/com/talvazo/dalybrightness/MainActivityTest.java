/*
 * Drives MainActivity under Robolectric by sending page commands to its WebViews, then checking
 * the URLs they load, the scripts Java runs on them, their visibility and the intents the activity
 * starts. Each test gets a freshly set-up activity from start. Its views are looked up by id: the
 * bars by resource id, tabs by numbers counting up from 1, and the tabs overview and bookmarks
 * pages by 9997 and 9996.
 */
package com.talvazo.dalybrightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest
{
    private static final String LANDING = "file:///android_asset/landing-page/landing-page.html";
    private static final String BOOKMARKS = "file:///android_asset/bookmarks/bookmarks.html";

    // Keeps every script Java runs on a page, where Robolectric keeps only the last
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * One list per shadow and so per WebView; each test builds new views, so every list starts
         * empty.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback)
        {
            scripts.add(script);
            // Calling on keeps the base shadow's own last-script record, which Start reads through
            // getLastEvaluatedJavascript.
            super.evaluateJavascript(script, resultCallback);
        }
    }

    /**
     * Kept so tabStateIsSavedAndRestored can recreate the activity, after which activity points at
     * the new instance that view() searches.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView urlBar;
    private WebView navigationBar;

    @Before
    public void start()
    {
        // setup() takes the activity through creation to a resumed, visible state, so the bars and
        // tab 1 have loaded before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        urlBar = activity.findViewById(R.id.webview_top_url_bar);
        navigationBar = activity.findViewById(R.id.webview_bottom_navigation);
    }

    private static List<String> scripts(WebView view)
    {
        // The cast works only because @Config makes RecordingWebView the shadow of every WebView
        // here.
        return ((RecordingWebView) Shadow.extract(view)).scripts;
    }

    private static String lastScript(WebView view)
    {
        List<String> scripts = scripts(view);
        // Throws IndexOutOfBoundsException if nothing has yet been run on the view.
        return scripts.get(scripts.size() - 1);
    }

    // What a page sends: a command on the page's "android" interface
    private void command(WebView page, String command)
    {
        ((MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("android")).Command(command);
        // Idling runs whatever the command posted to the main looper, so the asserts that follow
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView view(int id)
    {
        // Gives null once a view with that id has been removed, which the close tests check.
        return activity.findViewById(id);
    }

    // Stands in for the renderer, which gives a WebView its size
    private static void size(WebView view)
    {
        ClassParameter<Integer> zero = ClassParameter.from(int.class, 0);
        // setFrame takes left, top, right and bottom, so (0, 0, 40, 60) makes the view 40 by 60
        // pixels; directlyOn calls the real View method.
        Shadow.directlyOn(view, View.class, "setFrame", zero, zero, ClassParameter.from(int.class, 40), ClassParameter.from(int.class, 60));
    }

    private void clickSnackbarAction()
    {
        // The first idle lets the snackbar appear before its action is looked up, and the second
        // runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(action);
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String setUrl(String displayUrl, String url)
    {
        // JSONObject.quote adds the double quotes and escapes, so setUrl("red%20fox", u) yields
        // setUrl("red%20fox", ...); exactly as expected from the activity.
        return "setUrl(" + JSONObject.quote(displayUrl) + ", " + JSONObject.quote(url) + ");";
    }

    private static String base64(String value)
    {
        // DEFAULT is line-wrapped Base64, so the expected bookmark address matches only if the
        // activity encodes with the same flags.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void startShowsBarsAndFirstTab()
    {
        assertEquals("file:///android_asset/url-bar/url-bar.html", shadowOf(urlBar).getLastLoadedUrl());
        assertEquals("file:///android_asset/navigation-bar/navigation-bar.html", shadowOf(navigationBar).getLastLoadedUrl());
        assertEquals(LANDING, shadowOf(view(1)).getLastLoadedUrl());
        assertEquals("setTabCount(1)", lastScript(navigationBar));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void navigateToLoadsAddressAndUpdatesBars()
    {
        WebView tab = view(1);
        // The history a real WebView records for these two loads
        shadowOf(tab).pushEntryToHistory(LANDING);
        shadowOf(tab).pushEntryToHistory("https://example.org/");
        // From here on, loads in this tab fire the client callbacks, so NavigateTo reaches both
        // the progress reports and onPageFinished.
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();

        command(urlBar, "NavigateTo https://example.org/");

        assertEquals("https://example.org/", shadowOf(tab).getLastLoadedUrl());
        assertTrue(scripts(urlBar).contains("updateProgress(40)"));
        assertTrue(scripts(urlBar).contains("updateProgress(100)"));
        assertEquals(setUrl("https://example.org/", "https://example.org/"), lastScript(urlBar));
        // With two history entries at index 1, the tab can go back but not forward, hence 1 and
        // then 0.
        assertTrue(scripts(navigationBar).contains("toggleBackButton(1);"));
        assertEquals("toggleForwardButton(0);", lastScript(navigationBar));
    }

    @Test
    public void searchShowsWordsAndAddsResultLinks()
    {
        WebView tab = view(1);
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();
        String results = "https://cse.google.com/cse?cx=engine&q=red%20fox";

        // Sent by the tab itself as the results address, a space, then the words; the address
        // contains cse.google.com, so the result page is changed.
        command(tab, "NavigateToWithSearch " + results + " red%20fox");

        assertEquals(results, shadowOf(tab).getLastLoadedUrl());
        // The URL bar shows the search words rather than the results address.
        assertEquals(setUrl("red%20fox", results), lastScript(urlBar));
        String row = lastScript(tab);
        assertTrue(row.contains("IMAGES") && row.contains("MAPS"));
        assertTrue(row.contains("tbm=isch&source=hp&q=red%20fox"));
    }

    @Test
    public void backForwardAndReloadActOnActiveTab()
    {
        WebView tab = view(1);
        shadowOf(tab).pushEntryToHistory(LANDING);
        shadowOf(tab).pushEntryToHistory("https://example.org/");

        // History is landing then example.org at index 1, so Backward moves to index 0 and Forward
        // returns to 1.
        command(navigationBar, "Backward");
        assertEquals(LANDING, tab.getUrl());
        command(navigationBar, "Forward");
        assertEquals("https://example.org/", tab.getUrl());
        command(urlBar, "Refresh");
        assertEquals(1, shadowOf(tab).getReloadInvocations());

        activity.onBackPressed();
        assertEquals(LANDING, tab.getUrl());
        // Nothing left to go back to: the back button does nothing more
        activity.onBackPressed();
        // The two calls are the Backward command and the first press; the second press, with
        // canGoBack false, adds none.
        assertEquals(2, shadowOf(tab).getGoBackInvocations());
    }

    @Test
    public void commandsFromOtherPagesAreIgnored()
    {
        WebView tab = view(1);
        command(urlBar, "NavigateTo https://example.org/");

        // The URL bar may navigate, but these same commands from a tab page are dropped.
        command(tab, "NewTabWithUrl https://example.com/");
        command(tab, "NavigateTo https://example.com/");

        assertNull(view(2));
        assertEquals("https://example.org/", shadowOf(tab).getLastLoadedUrl());
        // Nor may a file page in a tab read other files, nor a secure page load every insecure part
        WebSettings settings = tab.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
    }

    @Test
    public void newTabsFromBarMenuAndOverview()
    {
        // Each new tab takes the next id and hides the tab shown before it.
        command(navigationBar, "NewTabWithUrl " + LANDING);
        assertEquals(LANDING, shadowOf(view(2)).getLastLoadedUrl());
        assertEquals(View.GONE, view(1).getVisibility());
        assertEquals("setTabCount(2)", lastScript(navigationBar));

        command(navigationBar, "ShowMenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_new_tab).performClick();
        assertEquals(LANDING, shadowOf(view(3)).getLastLoadedUrl());
        assertEquals(View.GONE, view(2).getVisibility());
        assertEquals("setTabCount(3)", lastScript(navigationBar));

        // Every tab needs a size before ShowTabs snapshots it.
        for (int id = 1; id <= 3; id++)
            size(view(id));
        command(navigationBar, "ShowTabs");
        // The overview page's NewWindow hides the overview and opens tab 4 on the landing page.
        command(view(9997), "NewWindow");
        assertEquals(View.GONE, view(9997).getVisibility());
        assertEquals(LANDING, shadowOf(view(4)).getLastLoadedUrl());
        assertEquals(View.GONE, view(3).getVisibility());
        assertEquals("setTabCount(4)", lastScript(navigationBar));
    }

    @Test
    public void tabsOverviewSnapshotsSwitchesAndCloses() throws Exception
    {
        command(urlBar, "NavigateTo https://example.org/");
        command(navigationBar, "NewTabWithUrl " + LANDING);
        command(navigationBar, "NewTabWithUrl " + LANDING);
        for (int id = 1; id <= 3; id++)
            size(view(id));

        command(navigationBar, "ShowTabs");
        WebView overview = view(9997);
        Uri address = Uri.parse(shadowOf(overview).getLastLoadedUrl());
        assertEquals("/android_asset/open-tabs/open-tabs.html", address.getPath());
        // Each id is followed by a dash, including the last one.
        assertEquals("1-2-3-", address.getQueryParameter("ids"));
        // Query decoding turns '+' into a space, and Base64 output can contain '+', so the replace
        // restores them before decoding.
        String root = new String(Base64.decode(address.getQueryParameter("root").replace(' ', '+'), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(root.startsWith(activity.getCacheDir().getPath()));
        for (int id = 1; id <= 3; id++)
        {
            // Snapshots are named root + id + ".jpg", and each is checked for the FF D8 bytes that
            // every JPEG starts with.
            byte[] jpeg = Files.readAllBytes(new File(root + id + ".jpg").toPath());
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }

        // Choosing tab 1 hides tab 3, which was shown, hides the overview and puts tab 1's address
        // back in the URL bar.
        command(overview, "ShowTab 1");
        assertEquals(View.VISIBLE, view(1).getVisibility());
        assertEquals(View.GONE, view(3).getVisibility());
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(setUrl("https://example.org/", "https://example.org/"), lastScript(urlBar));

        // Closing another tab keeps the shown one; closing the shown one shows a neighbour
        command(navigationBar, "ShowTabs");
        command(overview, "CloseTab 3");
        assertNull(view(3));
        assertEquals("setTabCount(2)", lastScript(navigationBar));
        activity.onBackPressed();
        // Refresh reaching tab 1 proves that closing another tab left tab 1 shown.
        command(urlBar, "Refresh");
        assertEquals(1, shadowOf(view(1)).getReloadInvocations());
        command(navigationBar, "ShowTabs");
        // Tab 1 is shown, so closing it leaves tab 2, the only tab remaining, to be shown.
        command(overview, "CloseTab 1");
        assertEquals("setTabCount(1)", lastScript(navigationBar));
        activity.onBackPressed();
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(View.VISIBLE, view(2).getVisibility());

        command(navigationBar, "ShowTabs");
        // CloseWindows leaves the overview without closing any tab.
        command(overview, "CloseWindows");
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(View.VISIBLE, view(2).getVisibility());

        // The hidden overview still takes CloseTab, and the last tab can be closed.
        command(overview, "CloseTab 2");
        assertNull(view(2));
    }

    @Test
    public void menuOpensBookmarksAndReloads()
    {
        command(navigationBar, "ShowMenu");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reload acts on the active tab and dismisses the sheet.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_reload).performClick();
        assertEquals(1, shadowOf(view(1)).getReloadInvocations());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        command(navigationBar, "ShowMenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_bookmarks).performClick();
        assertEquals(BOOKMARKS, shadowOf(view(9996)).getLastLoadedUrl());
        // The menu's New tab: newTabsFromBarMenuAndOverview
    }

    @Test
    public void bookmarkCurrentSiteSaveAndEdit()
    {
        command(urlBar, "NavigateTo https://example.org/page");
        command(urlBar, "BookmarkCurrentSite");

        WebView bookmarks = view(9996);
        // The URL and the tab's title each go Base64-encoded into the query, addUrl first.
        String expected = BOOKMARKS + "?addUrl=" + base64("https://example.org/page") + "&addDescription=" + base64(view(1).getTitle());
        assertEquals(expected, shadowOf(bookmarks).getLastLoadedUrl());

        // Saving closes the page and offers a snackbar whose action reopens the list to edit
        // bookmark 7.
        command(bookmarks, "SaveAndCloseBookmarks 7");
        assertNull(view(9996));
        clickSnackbarAction();
        assertEquals(BOOKMARKS + "?editBookmarkId=7", shadowOf(view(9996)).getLastLoadedUrl());
    }

    @Test
    public void bookmarksOpenDeleteUndoAndClose()
    {
        command(navigationBar, "ShowMenu");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_bookmarks).performClick();
        WebView bookmarks = view(9996);

        // A deletion offers undo, which runs undoDeleteBookmark() on the list page.
        command(bookmarks, "BookmarkDeleted");
        clickSnackbarAction();
        assertEquals("undoDeleteBookmark()", lastScript(bookmarks));

        command(bookmarks, "BookmarkDeleted");
        // Opening a bookmark closes the list and loads the address in a new tab 2.
        command(bookmarks, "OpenBookmark https://example.org/");
        assertNull(view(9996));
        assertEquals("https://example.org/", shadowOf(view(2)).getLastLoadedUrl());
        assertEquals("setTabCount(2)", lastScript(navigationBar));
        // Undo once the list is gone: nothing left to undo on
        clickSnackbarAction();

        command(urlBar, "BookmarkCurrentSite");
        // Both CloseBookmarks and the back button remove the page.
        command(view(9996), "CloseBookmarks");
        assertNull(view(9996));

        command(urlBar, "BookmarkCurrentSite");
        activity.onBackPressed();
        assertNull(view(9996));
        assertEquals(View.VISIBLE, view(2).getVisibility());
    }

    private Intent openFileChooser(List<Uri[]> received)
    {
        WebView tab = view(1);
        // received::add is the file callback, so each chooser's answer lands at the next index of
        // received; the chooser parameters are null.
        shadowOf(tab).getWebChromeClient().onShowFileChooser(tab, received::add, null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileFieldGetsPickedFileCameraPhotoOrNothing()
    {
        List<Uri[]> received = new ArrayList<>();

        Intent chooser = openFileChooser(received);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser asks for images and offers the camera as its first extra choice.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) extra[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0)[0]);

        chooser = openFileChooser(received);
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // With no result data, the answer is the camera intent's EXTRA_OUTPUT address.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), received.get(1)[0]);

        // A camera app that hands back an empty result
        chooser = openFileChooser(received);
        camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), received.get(2)[0]);

        chooser = openFileChooser(received);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling still calls back, with null; had the callback been skipped, get(3) would
        // throw.
        assertNull(received.get(3));
    }

    @Test
    public void downloadOpensFileAddress()
    {
        // Arguments are URL, user agent, content disposition, MIME type and length, and only the
        // URL is checked.
        shadowOf(view(1)).getDownloadListener().onDownloadStart("https://example.org/file.pdf", "agent", "attachment", "application/pdf", 10);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/file.pdf"), view.getData());
    }

    @Test
    public void tabStateIsSavedAndRestored()
    {
        WebView tab = view(1);
        shadowOf(tab).pushEntryToHistory(LANDING);
        shadowOf(tab).pushEntryToHistory("https://example.org/");

        // recreate() destroys the activity and builds a new one from its saved instance state.
        activity = controller.recreate().get();

        WebView restored = view(1);
        // The new tab 1 is a new WebView that carries over the address and back history.
        assertTrue(restored != tab);
        assertEquals("https://example.org/", restored.getUrl());
        assertTrue(restored.canGoBack());
    }
}
