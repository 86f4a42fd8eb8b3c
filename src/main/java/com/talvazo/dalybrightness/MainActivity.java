/*
 * Runs a small browser whose url bar, bottom navigation and bundled pages are HTML assets in
 * WebViews that call back into Java through a JavaScript interface named "android". Each tab is a
 * WebView created at runtime whose view id is the tab id, and most tab actions reach the current
 * tab through findViewById(activeTabId). Asset pages send space-separated command strings that are
 * dispatched on the UI thread to tab, navigation and bookmark methods. Java pushes state back to
 * the bar pages with evaluateJavascript calls such as setUrl, setTabCount and updateProgress.
 * Bookmarks and the open-tabs overview are full-screen WebViews with fixed ids that are reused,
 * brought to front or removed. File uploads start a chooser whose result comes back in
 * onActivityResult and is handed to the stored callback.
 */
package com.talvazo.dalybrightness;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps the tab list, the id-to-display-text map and the active tab id, and every
 * command path reads or updates these shared fields.
 */
public class MainActivity extends AppCompatActivity
{
    // Browser tabs
    private int tabIdCounter = 0;
    /**
     * Open tabs in creation order; closeTab uses the list position to choose which neighbour
     * becomes active.
     */
    private List<BrowserTab> tabs = new ArrayList<>();
    /**
     * Text the url bar shows for each tab id: the search term for search pages, or the last
     * non-asset url; createNewTab seeds it with an empty string and updateUrl reads and writes it.
     */
    private Map<Integer, String> tabIdToDisplayUrlMap = new HashMap<>();

    // Web Views
    private WebView topUrlBarWebView;
    /**
     * Layout WebView kept hidden; its layout params are reused for every tab WebView, and snack
     * bars are anchored to it.
     */
    private WebView contentWebView;
    private WebView bottomNavigationWebView;
    /**
     * View id of the visible tab, which doubles as the key into tabIdToDisplayUrlMap; it stays 0
     * until the first tab is made, since ids start at 1.
     */
    private int activeTabId;

    // Web Views IDs and urls
    private static final String URL_BAR_URL = "file:///android_asset/url-bar/url-bar.html";
    private static final String NAVIGATION_BAR_URL = "file:///android_asset/navigation-bar/navigation-bar.html";
    private static final String TAB_CREATE_URL = "file:///android_asset/landing-page/landing-page.html";
    private static final String BOOKMARKS_URL = "file:///android_asset/bookmarks/bookmarks.html";
    /**
     * Fixed view ids let findViewById find an overlay again, so it can be reused, hidden or
     * removed.
     */
    private static final int BOOKMARKS_WEB_VIEW_ID = 9996;
    /**
     * root is the Base64 of the snapshot folder path and ids is a dash-joined list such as "1-3-"
     * for tabs 1 and 3.
     */
    private static final String ACTIVE_WINDOWS_URL_TEMPLATE = "file:///android_asset/open-tabs/open-tabs.html?root=%s&ids=%s";

    private static final int ACTIVE_WINDOWS_WEB_VIEW_ID = 9997;

    // Image upload specific
    private static final int FILECHOOSER_RESULTCODE   = 1;
    /**
     * Request code handled in onActivityResult, where FileChooserParams.parseResult turns the
     * result into Uri values.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Single-Uri callback, answered only in the branch for releases before Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for the current file chooser; it stays set until onActivityResult or the
     * next showFileChooser answers it.
     */
    private ValueCallback<Uri[]> uploadMessage;

    private static final String JAVASCRIPT_INTERFACE_NAME = "android";
    private static final String CAMERA_STORAGE_DIRECTORY = "IncitoCamera";

    /**
     * File the camera intent is told to write to; used as the result when the returned intent
     * carries no data.
     */
    private Uri capturedImageUri = null;
    /**
     * Search term from the last NavigateToWithSearch command, used by modifyGoogleCseResultPage to
     * build extra result links; plain navigation and new tabs reset it to empty.
     */
    private String searchWhat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the layout must be set before the setup methods call findViewById,
        // and the bars and content view must exist before createNewTab, which calls clearUrl,
        // setTabCount and borrows the content view's layout params.
        super.onCreate(savedInstanceState);

        // Enable Cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // Hide the action bar
        this.setContentView(R.layout.activity_main);
        // getSupportActionBar is only called after setContentView, since the support action bar is
        // installed by the layout step.
        this.getSupportActionBar().hide();

        // Prepare the environment
        this.setupUrlBar();
        this.setupContentView();
        this.setupBottomNavigation();

        // Create the first tab AKA Landing Page
        this.createNewTab(MainActivity.TAB_CREATE_URL);

        // Request storage permissions
        this.requestPermissions();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Binds the layout WebView that renders the url bar page, so its scripts can call
     * android.Command and receive setUrl and updateProgress calls.
     */
    private void setupUrlBar()
    {
        // Setup Top URL bar Listener
        this.topUrlBarWebView = findViewById(R.id.webview_top_url_bar);
        MainActivity.WebAppInterface webAppInterface = new MainActivity.WebAppInterface(this);
        this.topUrlBarWebView.addJavascriptInterface(webAppInterface, JAVASCRIPT_INTERFACE_NAME);

        this.topUrlBarWebView.loadUrl(MainActivity.URL_BAR_URL);

        // Configure the web settings
        WebSettings webSettings = this.topUrlBarWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * The layout content WebView never shows pages itself; each tab gets its own WebView, and this
     * one only supplies layout params and a snack bar anchor.
     */
    private void setupContentView()
    {
        // Setup Content Web view Listener
        this.contentWebView = findViewById(R.id.webview_content);
        MainActivity.WebAppInterface webAppInterface = new MainActivity.WebAppInterface(this);
        this.contentWebView.addJavascriptInterface(webAppInterface, JAVASCRIPT_INTERFACE_NAME);

        // Setup the clients
        this.contentWebView.setWebChromeClient(new WebChromeClient());
        this.contentWebView.setWebViewClient(new WebViewClient());

        // Hide it by default
        this.contentWebView.setVisibility(View.GONE);

        // Configure the web settings
        WebSettings webSettings = this.contentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * Binds the bottom bar page that receives setTabCount and the back and forward toggle calls.
     */
    private void setupBottomNavigation()
    {
        // Setup Bottom Navigation Web view Listener
        this.bottomNavigationWebView = findViewById(R.id.webview_bottom_navigation);
        MainActivity.WebAppInterface webAppInterface = new MainActivity.WebAppInterface(this);
        this.bottomNavigationWebView.addJavascriptInterface(webAppInterface, JAVASCRIPT_INTERFACE_NAME);

        this.bottomNavigationWebView.loadUrl(MainActivity.NAVIGATION_BAR_URL);

        // Configure the web settings
        WebSettings webSettings = this.bottomNavigationWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * Each storage permission is requested separately, both with request code 1, and only when it
     * is not already granted.
     */
    private void requestPermissions()
    {
        // Write access
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        // Read access
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Back has three levels: a visible open-tabs overlay returns to the active tab, a visible
     * bookmarks overlay is removed, and otherwise the active tab steps back in its history.
     */
    @Override
    public void onBackPressed()
    {
        View tabsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
        View bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

        if (tabsWebView != null && tabsWebView.getVisibility() == View.VISIBLE)
            this.showTab(this.activeTabId);
        else if (bookmarksWebView != null && bookmarksWebView.getVisibility() == View.VISIBLE)
        {
            ViewGroup parentView = (ViewGroup) bookmarksWebView.getParent();
            // Removing rather than hiding means the next showBookmarks finds no view with that id
            // and builds a fresh overlay.
            parentView.removeView(bookmarksWebView);
        }
        else
            this.goBack();
    }

    /**
     * Returns null when no view in the hierarchy carries activeTabId, for example after that tab's
     * view has been removed.
     */
    private WebView getActiveWebView()
    {
        return findViewById(this.activeTabId);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Web Interface for interaction with the web frontend of the application
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public class WebAppInterface extends Activity
    {
        /**
         * Activity that commands act on, set once by the constructor.
         */
        MainActivity activity;

        WebAppInterface(MainActivity activity)
        {
            this.activity = activity;
        }
        /**
         * Called by page scripts as android.Command("Name arg1 arg2"); the first word picks the
         * action, compared after lowercasing, and later words are positional arguments, so
         * "ShowTab 3" ends in showTab(3).
         */
        @JavascriptInterface
        public void Command(String input)
        {
            // Splitting on whitespace means no argument can contain spaces; a search term keeps
            // only its first word.
            final String[] commandParts = input.split("\\s+");

            // JavaScript interface methods run on a background thread, so all view work is posted
            // to the UI thread.
            activity.runOnUiThread(() ->
            {
                // Fetched once per command; it can be null, and only the navigation and refresh
                // branches use it.
                final WebView localWebView = getActiveWebView();
                // Lowercasing makes each equals check case-insensitive; the checks are separate
                // ifs, but the names differ, so at most one runs.
                String command = commandParts[0].toLowerCase();

                // Navigation Bar
                if (command.equals("navigateto"))
                {
                    // Hides the keyboard opened by typing in the url bar before loading the typed
                    // address.
                    InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(localWebView.getRootView().getWindowToken(), 0);
                    searchWhat = "";
                    loadUrl(commandParts[1]);
                }

                // Takes the url and then the search term; storing the term as the tab's display
                // text lets updateUrl keep showing the term instead of the results url.
                if (commandParts[0].equalsIgnoreCase("NavigateToWithSearch"))
                {
                    InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(localWebView.getRootView().getWindowToken(), 0);
                    searchWhat = commandParts[2];
                    tabIdToDisplayUrlMap.put(activeTabId, searchWhat);
                    loadUrl(commandParts[1]);
                }

                // Opens the given url in a fresh tab, clearing any remembered search term first.
                if (command.equals("newtabwithurl"))
                {
                    searchWhat = "";
                    createNewTab(commandParts[1]);
                }

                if (command.equals("backward"))
                    goBack();

                if (command.equals("forward"))
                    goForward();

                // Reloads the tab that was active when the command arrived.
                if (command.equals("refresh"))
                    localWebView.reload();

                // Tabs
                if (command.equals("newwindow"))
                {
                    // Create an empty tab
                    View tabsWebView = MainActivity.this.findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
                    // The open-tabs overlay is hidden before the new tab is created, so the new
                    // tab is not covered by it.
                    tabsWebView.setVisibility(View.GONE);
                    createNewTab(TAB_CREATE_URL);
                }

                if (command.equals("closewindows"))
                {
                    // Hide the open tabs view and show the active tab again
                    View tabsWebView = MainActivity.this.findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
                    tabsWebView.setVisibility(View.GONE);
                    // showTab hides the overlay again and pushes the active tab's url to the bar.
                    showTab(activeTabId);
                }

                if (command.equals("closetab"))
                {
                    // The argument must be a decimal tab id; parseInt throws NumberFormatException
                    // for anything else.
                    closeTab(Integer.parseInt(commandParts[1]));
                }

                if (command.equals("showtab"))
                {
                    // Switches to the tab whose view id is given, typically picked from the
                    // open-tabs page.
                    showTab(Integer.parseInt(commandParts[1]));
                }

                if (command.equals("showtabs"))
                {
                    // Writes screenshots of all tabs and opens the overview page.
                    showTabs();
                }

                if (command.equals("showmenu"))
                {
                    // Opens the native bottom sheet with bookmarks, reload and new-tab items.
                    showBottomSheet();
                }

                // Bookmarks
                if (command.equals("bookmarkcurrentsite"))
                {
                    // Opens the bookmarks page prefilled with the active tab's url and title.
                    bookmarkCurrentSite();
                }

                if (command.equals("openbookmark"))
                {
                    // The argument is the bookmark url, opened in a new tab after the overlay is
                    // removed.
                    openBookmark(commandParts[1]);
                }

                if (command.equals("saveandclosebookmarks"))
                {
                    // The argument is the saved bookmark's id, used later by the snack bar's edit
                    // action.
                    saveAndCloseBookmarks(commandParts[1]);
                }

                if (command.equals("closebookmarks"))
                {
                    // Removes the bookmarks overlay without opening anything.
                    closeBookmarks();
                }

                if (command.equals("bookmarkdeleted"))
                {
                    // Offers an undo snack bar for a deletion made on the bookmarks page.
                    bookmarkDeleted();
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners and Interactions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadUrl(String url)
    {
        // Targets whichever tab is active at call time, so createNewTab sets activeTabId before
        // calling it.
        WebView localWebView = getActiveWebView();
        localWebView.loadUrl(url);
    }

    /**
     * Does nothing at the start of history or when no active view exists.
     */
    private void goBack()
    {
        WebView localWebView = getActiveWebView();

        if (localWebView != null && localWebView.canGoBack())
            localWebView.goBack();
    }

    /**
     * Mirrors goBack for forward history.
     */
    private void goForward()
    {
        WebView localWebView = getActiveWebView();

        if (localWebView != null && localWebView.canGoForward())
            localWebView.goForward();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Browser interactions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int generateTabId()
    {
        // Pre-increment makes the first id 1; the counter only grows, so ids are not reused within
        // this activity instance.
        return ++this.tabIdCounter;
    }

    private void showBottomSheet()
    {
        // Inflated without a parent because the dialog supplies the container through
        // setContentView.
        View bottomView = MainActivity.this.getLayoutInflater().inflate(R.layout.bottom_sheet, null);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(bottomView);

        // Each item dismisses the sheet before acting, so the sheet does not stay over the new
        // content.
        bottomView.findViewById(R.id.bottom_sheet_bookmarks).setOnClickListener((View view) ->
        {
            dialog.dismiss();
            showBookmarks();
        });

        bottomView.findViewById(R.id.bottom_sheet_reload).setOnClickListener((View view) ->
        {
           dialog.dismiss();
           // Reload acts on the active tab at click time, not at the time the sheet opened.
           getActiveWebView().reload();
        });

        bottomView.findViewById(R.id.bottom_sheet_new_tab).setOnClickListener((View view) ->
        {
           dialog.dismiss();
           createNewTab(TAB_CREATE_URL);
        });

        dialog.show();
    }

    /**
     * Reuses an existing overlay by showing it, bringing it to front over tabs added later and
     * reloading the page; otherwise builds a new one.
     */
    private void showBookmarks()
    {
        WebView bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

        if (bookmarksWebView != null)
        {
            bookmarksWebView.setVisibility(View.VISIBLE);
            // bringChildToFront reorders the parent's children so the overlay draws above the tab
            // WebViews.
            bookmarksWebView.getParent().bringChildToFront(bookmarksWebView);
            bookmarksWebView.loadUrl(BOOKMARKS_URL);
        }
        else
            this.showFullscreenWebView(BOOKMARKS_URL, BOOKMARKS_WEB_VIEW_ID);
    }

    /**
     * The overlay is removed first, so the new tab is not hidden behind it.
     */
    private void openBookmark(String url)
    {
        View bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

        if (bookmarksWebView != null && bookmarksWebView.getVisibility() == View.VISIBLE)
        {
            ViewGroup parentView = (ViewGroup) bookmarksWebView.getParent();
            parentView.removeView(bookmarksWebView);
        }

        createNewTab(url);
    }

    /**
     * Removal happens only when the overlay is visible; a hidden overlay stays in the hierarchy.
     */
    private void closeBookmarks()
    {
        View bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

        if (bookmarksWebView != null && bookmarksWebView.getVisibility() == View.VISIBLE)
        {
            ViewGroup parentView = (ViewGroup) bookmarksWebView.getParent();
            parentView.removeView(bookmarksWebView);
        }
    }

    /**
     * Closes the overlay, then offers an edit action that reopens bookmarks with the id as a query
     * value, for example bookmarks.html?editBookmarkId=42.
     */
    private void saveAndCloseBookmarks(String bookmarkId)
    {
        this.closeBookmarks();

        // Show snack bar allowing the user to edit the saved bookmark
        this.showSnackBar(R.string.bookmarks_added, R.string.bookmarks_edit, (View view) ->
        {
            // closeBookmarks removed a visible overlay, so this lookup usually returns null and
            // the create branch runs.
            WebView bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

            if (bookmarksWebView != null)
            {
                bookmarksWebView.setVisibility(View.VISIBLE);
                bookmarksWebView.getParent().bringChildToFront(bookmarksWebView);
                bookmarksWebView.loadUrl(BOOKMARKS_URL + "?editBookmarkId=" + bookmarkId);
            }
            else
                this.showFullscreenWebView(BOOKMARKS_URL + "?editBookmarkId=" + bookmarkId, BOOKMARKS_WEB_VIEW_ID);
        });
    }

    /**
     * The url and title are Base64 encoded with the DEFAULT flags so they travel as query values;
     * the bookmarks page must decode them the same way.
     */
    private void bookmarkCurrentSite()
    {
        WebView localWebView = this.getActiveWebView();
        String addUrl = localWebView.getUrl();
        String addDescription = localWebView.getTitle();

        // Always create a fullscreen webview
        this.showFullscreenWebView(BOOKMARKS_URL + "?addUrl=" +
                Base64.encodeToString(addUrl.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                + "&addDescription=" +
                Base64.encodeToString(addDescription.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), BOOKMARKS_WEB_VIEW_ID);
    }

    /**
     * The undo action only forwards the request to the bookmarks page; if that overlay is gone,
     * the action has no effect.
     */
    private void bookmarkDeleted()
    {
        this.showSnackBar(R.string.bookmark_deleted, R.string.bookmarks_undo, (View view) ->
        {
            WebView bookmarksWebView = findViewById(BOOKMARKS_WEB_VIEW_ID);

            // The deleted bookmark is kept only by the open bookmarks page
            if (bookmarksWebView != null)
                bookmarksWebView.evaluateJavascript("undoDeleteBookmark()", null);
        });
    }

    /**
     * Anchored to the layout content view and tinted with colorSnackbar; the action text and
     * handler come from the caller.
     */
    private void showSnackBar(int messageId, int actionMessageId, View.OnClickListener onClickListener)
    {
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.webview_content), messageId, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(this.getResources().getColor(R.color.colorSnackbar));
        snackbar.setAction(actionMessageId, onClickListener);
        snackbar.show();
    }

    /**
     * The order matters: the old tab is hidden while activeTabId still names it, then the id is
     * switched and the new tab shown.
     */
    private void showTab(int tabId)
    {
        WebView localWebView = this.getActiveWebView();

        if (localWebView != null)
            localWebView.setVisibility(View.GONE);

        WebView activeTabsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
        // This call assumes the open-tabs overlay exists; findViewById returns null otherwise.
        activeTabsWebView.setVisibility(View.GONE);

        // Show it
        localWebView = findViewById(tabId);
        localWebView.setVisibility(View.VISIBLE);
        // activeTabId changes before updateUrl, which keys the display map by it.
        this.activeTabId = tabId;

        // Update the url
        this.updateUrl(localWebView);
    }

    /**
     * Asset and search pages keep the stored display text, such as a search term, while other
     * pages store their url as the new display text; setUrl always gets the display text and the
     * real url.
     */
    public void updateUrl(WebView webView)
    {
        String url = webView.getUrl();

        // Values are passed as quoted script literals so page urls cannot break out of the call
        if (url.startsWith("file:///") || url.contains("google.com/search") || url.contains("cse.google.com"))
            this.topUrlBarWebView.evaluateJavascript("setUrl(" + JSONObject.quote(String.valueOf(this.tabIdToDisplayUrlMap.get(this.activeTabId))) + ", " + JSONObject.quote(url) + ");", null);
        else
        {
            this.tabIdToDisplayUrlMap.put(this.activeTabId, url);
            // For ordinary sites both arguments end up equal, because the url was just stored as
            // the display text.
            this.topUrlBarWebView.evaluateJavascript("setUrl(" + JSONObject.quote(String.valueOf(this.tabIdToDisplayUrlMap.get(this.activeTabId))) + ", " + JSONObject.quote(url) + ");", null);
        }
    }

    private void clearUrl()
    {
        // Empties both url bar fields while a new tab is being created.
        this.topUrlBarWebView.evaluateJavascript("setUrl('', '');", null);
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete cannot
     * remove a directory that still has entries.
     */
    public void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Clears earlier snapshots, writes one JPEG per open tab into a new folder named by the
     * current time, then opens the open-tabs page with that folder and the tab ids.
     */
    public void showTabs()
    {
        File cacheDir = this.getCacheDir();
        File activeTabsDir = new File(cacheDir, "open-tabs-snapshots");
        // The millisecond folder name makes each call's file paths differ from the previous
        // call's.
        File activeTabsTimedDir = new File(activeTabsDir, "" + System.currentTimeMillis());

        // Make sure the active tabs snapshots directory exists and is empty
        if (!activeTabsDir.isDirectory())
            activeTabsDir.mkdir();
        else
        {
            for (File file : activeTabsDir.listFiles())
                this.deleteRecursive(file);
        }

        activeTabsTimedDir.mkdir();

        // Get the root directory
        String directoryRoot = Base64.encodeToString((activeTabsTimedDir.getPath() + File.separator).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        StringBuilder openTabIdsBuilder = new StringBuilder();
        
        for (BrowserTab browserTab : this.tabs)
        {
            // Tabs whose view cannot be found are skipped and left out of the id list.
            WebView tabWebView = findViewById(browserTab.getId());
            
            if (tabWebView != null)
            {
                // Take the screenshot
                Bitmap tabImage = this.getWebViewAsBitmap(tabWebView);
                // Each image is named after its tab id, so the page can pair an entry in ids with
                // its file.
                this.storeImage(tabImage, activeTabsTimedDir, Integer.toString(tabWebView.getId()));

                // Update the buffer
                openTabIdsBuilder.append(tabWebView.getId());
                // Every id is followed by a dash, so three tabs give a string such as "1-2-4-".
                openTabIdsBuilder.append("-");
            }
        }

        WebView activeTabsWebView = findViewById(ACTIVE_WINDOWS_WEB_VIEW_ID);
        // Both values are inserted as they stand, so the Base64 root carries the DEFAULT
        // encoding's characters into the query string.
        String url = String.format(ACTIVE_WINDOWS_URL_TEMPLATE,  directoryRoot, openTabIdsBuilder.toString());

        // Reuse the open tabs webview if present, otherwise create a fullscreen one
        if (activeTabsWebView != null)
        {
            activeTabsWebView.setVisibility(View.VISIBLE);
            activeTabsWebView.getParent().bringChildToFront(activeTabsWebView);
            activeTabsWebView.loadUrl(url);
        }
        else
            this.showFullscreenWebView(url, ACTIVE_WINDOWS_WEB_VIEW_ID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Each tab's WebView writes its state into the same bundle, in tab list order.
        super.onSaveInstanceState(outState);

        // Save Bundle State
        for (BrowserTab browserTab : this.tabs)
            ((WebView) findViewById(browserTab.getId())).saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore Bundle State
        for (BrowserTab browserTab : this.tabs)
            ((WebView) findViewById(browserTab.getId())).restoreState(savedInstanceState);
    }

    /**
     * Builds a WebView for the tab, configures it, hides the previous tab, adds the new one over
     * the content area, records it as active, updates the tab count and then loads the url.
     */
    public void createNewTab(String url)
    {
        // Generate the new tab id
        int newTabId = this.generateTabId();

        // Clear the url shown in the url bar
        this.clearUrl();
        this.searchWhat = "";

        // Store an empty display url for the new tab
        this.tabIdToDisplayUrlMap.put(newTabId, "");
        WebView newTabContentWebView = new WebView(this);

        // The view id equals the tab id, which is how getActiveWebView, showTab and closeTab find
        // it.
        newTabContentWebView.setId(newTabId);

        // Setup Content Web view Listener
        MainActivity.WebAppInterface webAppInterface = this.createAssetPageInterface(newTabContentWebView);
        newTabContentWebView.addJavascriptInterface(webAppInterface, JAVASCRIPT_INTERFACE_NAME);

        // Make sure file downloads are handled
        newTabContentWebView.setDownloadListener((String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) ->
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(downloadUrl));
            startActivity(i);
        });

        WebSettings webSettings = newTabContentWebView.getSettings();
        // Compatibility mode governs mixed-content loads, and file pages in tabs may not read
        // other file or cross-origin urls.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Setup the clients
        CustomWebChromeClient webChromeClient = new CustomWebChromeClient(this);
        newTabContentWebView.setWebChromeClient(webChromeClient);

        CustomWebViewClient webViewClient = new CustomWebViewClient(this);
        newTabContentWebView.setWebViewClient(webViewClient);

        // Make sure the keyboard is hidden
        try
        {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {}

        // The previous tab is looked up while activeTabId still names it, so it can be hidden.
        WebView localWebView = this.getActiveWebView();

        if (localWebView != null)
            localWebView.setVisibility(View.GONE);

        // addContentView stacks the new view over the existing content, using the layout content
        // view's params.
        this.addContentView(newTabContentWebView, this.contentWebView.getLayoutParams());

        // Keep track of the new tab
        BrowserTab newBrowserTab = new BrowserTab(newTabId);
        this.tabs.add(newBrowserTab);
        // Must be set before loadUrl, which loads into getActiveWebView.
        this.activeTabId = newBrowserTab.getId();

        // Increase the total tab count
        this.setTabCount();

        this.loadUrl(url);

        // Gives the new tab focus once it is in the hierarchy.
        newTabContentWebView.requestFocus();
    }

    // Commands are only accepted while the web view shows one of the bundled asset pages
    private MainActivity.WebAppInterface createAssetPageInterface(final WebView webView)
    {
        return new MainActivity.WebAppInterface(this)
        {
            @Override
            @JavascriptInterface
            public void Command(String input)
            {
                MainActivity.this.runOnUiThread(() ->
                {
                    String pageUrl = webView.getUrl();

                    if (pageUrl != null && pageUrl.startsWith("file:///android_asset/"))
                        super.Command(input);
                });
            }
        };
    }

    private void setTabCount()
    {
        // The count is written into the script as a plain number literal.
        this.bottomNavigationWebView.evaluateJavascript("setTabCount(" + this.tabs.size() + ")", null);
    }

    public void updateProgress(int newProgress)
    {
        // Forwards page load progress to the url bar script as a number.
        this.topUrlBarWebView.evaluateJavascript("updateProgress(" + newProgress + ")", null);
    }

    /**
     * Passes 1 or 0 because the bar script takes a numeric flag.
     */
    public void toggleForwardButton(boolean enabled)
    {
        if (enabled)
            this.bottomNavigationWebView.evaluateJavascript("toggleForwardButton(1);", null);
        else
            this.bottomNavigationWebView.evaluateJavascript("toggleForwardButton(0);", null);
    }

    public void toggleBackButton(boolean enabled)
    {
        if (enabled)
            this.bottomNavigationWebView.evaluateJavascript("toggleBackButton(1);", null);
        else
            this.bottomNavigationWebView.evaluateJavascript("toggleBackButton(0);", null);
    }

    // Escapes a value for an href attribute inside a single-quoted script string
    private static String escapeForCseLink(String value)
    {
        return value.replace("\\", "\\\\")
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "\\'");
    }

    /**
     * After a one-second delay, hides the search form and branding of the results page and
     * prepends a row of image, video, news and map links for the current search term; the moreInfo
     * check stops a second call from adding the row twice.
     */
    public void modifyGoogleCseResultPage(WebView view)
    {
        // String.valueOf turns a null term into "null" before escaping.
        String searchLinkValue = escapeForCseLink(String.valueOf(searchWhat));

        view.evaluateJavascript("setTimeout(function(){ if(document.getElementById('moreInfo') === null){" +
                "document.getElementById('cse-search-form').style.display = 'none';" +
                " document.getElementById('cse-header').innerHTML = '<div id=\"moreInfo\" style=\"display: absolute; left: 0px; top: 0px; z-index: 999999; height: 54px; padding: 10px; display: flex; flex-direction: row;\"><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=isch&source=hp&q="+searchLinkValue+"\">IMAGES</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=vid&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q="+searchLinkValue+"\">VIDEOS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=nws&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q="+searchLinkValue+"\">NEWS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/maps?q="+searchLinkValue+"&bih=812&biw=375&prmd=ivmn&hl=en&um=1&ie=UTF-8&sa=X&ved=0ahUKEwjsg6brhMbsAhWEqZ4KHUoXCNAQ_AUIFigD\">MAPS</a></span></div>' + document.getElementById('cse-header').innerHTML; " +
                "document.getElementsByClassName('gcsc-find-more-on-google-root')[0].style.display = 'none';" +
                " document.getElementsByClassName('gcsc-branding')[0].style.display = 'none';}},1000);",null);
    }

    /**
     * Answers any pending callback with null before storing the new one, then offers an image
     * picker with camera capture as an extra choice; it returns true even when the chooser cannot
     * start.
     */
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback)
    {
        // Make sure this is cleared
        if (this.uploadMessage != null)
        {
            this.uploadMessage.onReceiveValue(null);
            this.uploadMessage = null;
        }

        this.uploadMessage = filePathCallback;

        try
        {
            String imageMediaStorageDir = this.getMediaStorageDirectory(MainActivity.CAMERA_STORAGE_DIRECTORY);

            // getMediaStorageDirectory ends with a separator, giving a path like
            // .../IncitoCamera/IMG_<millis>.jpg.
            File imageFile = new File(imageMediaStorageDir + "IMG_" + System.currentTimeMillis() + ".jpg");
            this.capturedImageUri = Uri.fromFile(imageFile);

            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to capturedImageUri, which onActivityResult falls
            // back to when the result has no data.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            // EXTRA_INITIAL_INTENTS adds the camera capture as an extra entry next to the content
            // pickers.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { capture });
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Adds a full-screen WebView with the given id over everything, with the asset-page command
     * filter, cache disabled and file access from file urls on; an empty url loads the landing
     * page.
     */
    public void showFullscreenWebView(String url, final int webViewId)
    {
        // Always create a fullscreen webview
        WebView fullscreenWebView = new WebView(this);
        // The fixed id is how later calls find this overlay to reuse or remove it.
        fullscreenWebView.setId(webViewId);

        WebSettings webSettings = fullscreenWebView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);

        // Setup Content Web view Listener
        MainActivity.WebAppInterface webAppInterface = this.createAssetPageInterface(fullscreenWebView);
        fullscreenWebView.addJavascriptInterface(webAppInterface, JAVASCRIPT_INTERFACE_NAME);

        // Make sure file downloads are handled
        fullscreenWebView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) ->
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(downloadUrl));
            startActivity(i);
        });

        // New windows from the page get a child WebView through the transport message; the child
        // is not added to the layout.
        fullscreenWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                WebView childView = new WebView(MainActivity.this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                transport.setWebView(childView);
                resultMsg.sendToTarget();

                childView.setWebViewClient(new WebViewClient());
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Uploads from these pages use the same chooser and pending callback as the tabs.
                return showFileChooser(filePathCallback);
            }
        });
        fullscreenWebView.setWebViewClient(new WebViewClient());

        if (url.length() == 0)
            fullscreenWebView.loadUrl(TAB_CREATE_URL);
        else
        {
            // Make sure the keyboard is hidden
            try
            {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception e) {}

            fullscreenWebView.loadUrl(url);
        }

        // MATCH_PARENT in both directions makes the overlay cover the whole content area.
        this.addContentView(fullscreenWebView, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the tab's view, then updates the list, map and count; when the active tab is closed,
     * only the new active id is recorded, and this method changes no view's visibility.
     */
    private void closeTab(int tabId)
    {
        WebView closeTabWebView = findViewById(tabId);

        try
        {
            // A null view or a parent that is not a ViewManager skips removal, and any exception
            // here is ignored.
            ViewParent parent = closeTabWebView.getParent();

            if (parent instanceof ViewManager)
                ((ViewManager) parent).removeView(closeTabWebView);
        }
        catch (Exception e) {}

        // Last tab: just drop it
        if (this.tabs.size() == 1)
        {
            this.tabs.remove(0);
            return;
        }

        // Find the index of the tab
        int indexOfTab = this.tabs.indexOf(new BrowserTab(tabId));

        // Select a neighbouring tab when the active tab is closed
        if (tabId == this.activeTabId)
        {
            // Example with tabs [1, 2, 3]: closing active 3 (last) selects 2, closing active 1
            // (first) selects 2, and closing active 2 selects 1, its left neighbour.
            if (indexOfTab == this.tabs.size() - 1)
                this.activeTabId = this.tabs.get(this.tabs.size() - 2).getId();
            else if (indexOfTab == 0)
                this.activeTabId = this.tabs.get(1).getId();
            else
                this.activeTabId = this.tabs.get(indexOfTab - 1).getId();
        }

        // Remove the tab
        this.tabs.remove(indexOfTab);

        // Update the display url map
        this.tabIdToDisplayUrlMap.remove(tabId);

        // Decrease the tab count
        this.setTabCount();
    }

    /**
     * The drawing cache is enabled only for the capture; createBitmap copies it so the result
     * survives disabling the cache.
     */
    private Bitmap getWebViewAsBitmap(WebView webview)
    {
        webview.setDrawingCacheEnabled(true);
        Bitmap rtnBitmap = Bitmap.createBitmap(webview.getDrawingCache());
        webview.setDrawingCacheEnabled(false);

        return rtnBitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80, replacing any file with the same name; IO errors
     * are only logged.
     */
    private void storeImage(Bitmap screenShot, File root, String fileBaseName)
    {
        File outputFile = new File(root, fileBaseName + ".jpg");

        try
        {
            FileOutputStream out = new FileOutputStream(outputFile, false);
            screenShot.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        }
        catch (IOException ex)
        {
            Log.e("sample-browser", ex.getMessage());
        }
    }

    /**
     * Creates the folder under the public Pictures directory if needed and returns its path with a
     * trailing separator, so callers can append a file name.
     */
    private String getMediaStorageDirectory(String inMediaStorageDir)
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), inMediaStorageDir);

        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdirs();

        return mediaStorageDir.getPath() + File.separator;
    }

    /**
     * On Lollipop and later, results go to the Uri[] callback; older releases use the single-Uri
     * callback. Every answered callback is cleared so showFileChooser sees no pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (requestCode == FILECHOOSER_RESULTCODE)
            {
                if (null == this.uploadMessage)
                    return;

                try
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // A camera capture with EXTRA_OUTPUT returns no data, so capturedImageUri
                        // is sent; a picked file's intent data is sent otherwise.
                        Uri[] uris = {(intent == null || intent.getData() == null) ? capturedImageUri : intent.getData()};

                        this.uploadMessage.onReceiveValue(uris);
                        this.uploadMessage = null;
                    }
                    else
                    {
                        // Cancelled or failed picks answer with null, which tells the WebView the
                        // upload was cancelled.
                        this.uploadMessage.onReceiveValue(null);
                        this.uploadMessage = null;
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(getApplicationContext(), "activity: " + e, Toast.LENGTH_LONG).show();
                }
            }
            else if (requestCode == REQUEST_SELECT_FILE)
            {
                if (null == this.uploadMessage)
                    return;

                // parseResult reads the picked Uri values from the result intent, or gives null
                // when the result is not OK.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                this.uploadMessage.onReceiveValue(results);
                this.uploadMessage = null;
            }
        }
        else
        {
            if (requestCode == FILECHOOSER_RESULTCODE)
            {
                if (null == this.mUploadMessage)
                    return;

                // Sends null unless the result is OK and the intent is present.
                Uri result = intent == null || resultCode != MainActivity.RESULT_OK ? null : intent.getData();

                this.mUploadMessage.onReceiveValue(result);
                this.mUploadMessage = null;
            }
        }
    }
}
