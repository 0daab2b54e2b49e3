/*
 * Drives MainActivity with both carrier fragments under Robolectric and checks, through shadows,
 * what each screen shows and loads. launch stores controller, which screen, refresh, webView,
 * loadedUrl and the teardown all read, so every test launches first. A test starts with no
 * location permission; grantLocationAndRestart grants one before launch. tapRefreshAndAnswer
 * replays the permission dialog by feeding a result back to the activity. The last tests add
 * CmccFragment_backup on top of MainActivity's screens.
 */
package com.dalletec.find_5g.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalletec.find_5g.MainActivity;
import com.dalletec.find_5g.MainApp;
import com.dalletec.find_5g.R;
import com.dalletec.find_5g.privacy.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The carrier screens as MainActivity shows them, and the plain-WebView CMCC screen added to it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The exact addresses each screen is expected to load; the asserts compare them character for
     * character.
     */
    static final String CMCC_URL = "https://app.10086.cn/leadeon-cmcc-static/v2.0/pages/service/hallMap/location_list.html";
    static final String CTCC_URL = "https://www.189.cn/client/wap/wapproject/wapclient/telefivemap/telefivemap_hot.html";
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * The application Robolectric built from the manifest, which is MainApp (checked at start).
     * Its grants, preferences and MainApp.location are what the screens read.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; closeScreens dereferences it, so a test that never launches fails in teardown
     * with a NullPointerException.
     */
    ActivityController<MainActivity> controller;

    @After
    public void closeScreens() {
        // Skips teardown when a test has already destroyed the activity itself, as the lifecycle
        // test does.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app as a user who granted fine location before. */
    void grantLocationAndRestart() {
        // MainApp.location is computed only in onCreate, so granting alone would leave it false;
        // running onCreate again recomputes it as true.
        shadowOf(app).grantPermissions(FINE);
        app.onCreate();
    }

    MainActivity launch() {
        // setup brings the activity to resumed and visible, so both fragments declared in
        // activity_main already have their views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    Fragment screen(int id) {
        // Looks up each fragment by its container id, screen_cmcc or screen_ctcc, through
        // controller.get() each time, so the lookups still work after recreate swaps in a new
        // activity.
        return controller.get().getSupportFragmentManager().findFragmentById(id);
    }

    View refresh(int screen) {
        return screen(screen).getView().findViewById(R.id.TV_refresh);
    }

    /** The web view last added to a screen's rl_top, or null. */
    WebView webView(int screen) {
        ViewGroup top = screen(screen).getView().findViewById(R.id.rl_top);
        // With 0 children no web view was built yet, which gives null. Otherwise the last child is
        // the frame that createAgentWeb added: child 0 is the WebView and child 1 the progress
        // indicator.
        int count = top.getChildCount();
        return count == 0 ? null : (WebView) ((ViewGroup) top.getChildAt(count - 1)).getChildAt(0);
    }

    String loadedUrl(int screen) {
        WebView webView = webView(screen);
        // null here means the screen never built its web view, which is how
        // assertNull(loadedUrl(...)) checks that no page was loaded.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    WebView cmccWebView() {
        grantLocationAndRestart();
        launch();
        return webView(R.id.screen_cmcc);
    }

    /**
     * A minimal request where only the address and the main-frame flag vary; passing false lets a
     * test send an error from a subframe.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    boolean flagStored() {
        // The Boolean default makes get read the key with getBoolean. The result is true only
        // after a screen has stored the flag once a permission request was answered.
        return (boolean) SPUtil.get(app, "sp_permission", false);
    }

    @Test
    public void startShowsBothCarrierScreensBehindTheRefresh() {
        launch();
        assertTrue(app instanceof MainApp);
        // With no permission granted, location is false, the refresh text stays visible and rl_top
        // has no web view.
        assertFalse(MainApp.location);
        assertEquals("移动", ((TextView) screen(R.id.screen_cmcc).getView().findViewById(R.id.TV_mobile)).getText().toString());
        assertEquals("电信", ((TextView) screen(R.id.screen_ctcc).getView().findViewById(R.id.TV_mobile)).getText().toString());
        assertEquals(View.VISIBLE, refresh(R.id.screen_cmcc).getVisibility());
        assertNull(webView(R.id.screen_cmcc));
    }

    @Test
    public void eachScreenAsksForItsBanner() {
        launch();
        // DaStar.getDaBlsAd logs under the tag "DaStar", naming the container it was asked to
        // fill; both containers' ids must appear in the log.
        String log = ShadowLog.getLogsForTag("DaStar").toString();
        assertTrue(log, log.contains("ad_banner_cmcc") && log.contains("ad_banner_ctcc"));
    }

    @Test
    public void withLocationTheCmccScreenLoadsItsPage() {
        WebView webView = cmccWebView();
        assertTrue(MainApp.location);
        assertEquals(View.GONE, refresh(R.id.screen_cmcc).getVisibility());
        assertEquals(CMCC_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The second child of the frame is the progress indicator, which createAgentWeb adds only
        // when an indicator height above 0 was set.
        View indicator = ((ViewGroup) webView.getParent()).getChildAt(1);
        // Below 100 the indicator shows; at 100 it hides.
        chrome.onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, indicator.getVisibility());
        List<Boolean> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
        // The prompt is answered from the app's current permissions. While fine location is
        // granted the answer is true; after FINE is denied, with COARSE never granted, it is
        // false. That gives [true, false].
        chrome.onGeolocationPermissionsShowPrompt("https://app.10086.cn", callback);
        shadowOf(app).denyPermissions(FINE);
        chrome.onGeolocationPermissionsShowPrompt("https://app.10086.cn", callback);
        assertEquals(List.of(true, false), allowed);
    }

    @Test
    public void withLocationTheCtccScreenLoadsItsPage() {
        grantLocationAndRestart();
        launch();
        assertEquals(CTCC_URL, loadedUrl(R.id.screen_ctcc));
    }

    @Test
    public void cmccPageKeepsLinksAndRemovesThreeElementsAfterLoad() {
        WebView webView = cmccWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the client handled the link itself, and the same web view now holds the new
        // address.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.10086.cn/hall/2", true)));
        assertEquals("https://app.10086.cn/hall/2", shadowOf(webView).getLastLoadedUrl());

        List<String> scripts = new ArrayList<>();
        // This WebView records each loadUrl instead of running it, so the scripts sent after the
        // page finishes can be compared in order.
        client.onPageFinished(new WebView(controller.get()) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        }, CMCC_URL);
        // Exactly three scripts, in this order, each run once. The strings are literal, including
        // the space before anchorBL.
        assertEquals(List.of(
                "javascript:document.getElementsByClassName('location_downLoad')[0].remove();",
                "javascript:document.getElementsByClassName('location_tishiKuangNew')[0].remove();",
                "javascript:document.getElementsByClassName(' anchorBL')[0].remove();"), scripts);
    }

    @Test
    public void failedMainFrameShowsErrorPageThatReloadsOnTap() {
        WebView webView = cmccWebView();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ViewGroup frame = (ViewGroup) webView.getParent();
        // An error from a subframe adds nothing: the frame still holds only its two children, the
        // web view and the indicator.
        client.onReceivedError(webView, request(CMCC_URL + "#part", false), error);
        assertEquals(2, frame.getChildCount());

        client.onReceivedError(webView, request(CMCC_URL, true), error);
        // A main-frame error adds the error layout as the frame's last child.
        View errorPage = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(app.getString(R.string.error_page), ((TextView) errorPage).getText().toString());
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        // Tapping the error page hides it and reloads the web view exactly once.
        errorPage.performClick();
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void linkToAnotherAppAsksAndOneNoAppHandlesIsStopped() {
        WebView webView = cmccWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No app resolves the weixin scheme, so the client stops the link, returning true without
        // asking.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/business", true)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a dialer makes tel: resolvable, so this link is handled by asking rather
        // than being stopped.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        // Nothing starts before the user answers the dialog.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, which starts the dialer intent. The web view
        // keeps its own page.
        ShadowLooper.idleMainLooper();
        assertEquals("tel:10086", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertEquals(CMCC_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void resumePauseAndEndOfViewReachTheWebView() {
        WebView webView = cmccWebView();
        // Resume, pause and the end of the view each reach the WebView. After destroy,
        // closeScreens finds the activity destroyed and does nothing.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    /** Taps TV_refresh on the CMCC screen and answers the request as Android would. */
    void tapRefreshAndAnswer(boolean grant) {
        launch();
        refresh(R.id.screen_cmcc).performClick();
        // The notification stays up while the permission request is open.
        assertTrue(((CmccFragment) screen(R.id.screen_cmcc)).popNotification.isShow());
        // Robolectric records the activity's request; its requestCode is the one the activity's
        // result registry assigned, so handing it back reaches the registered callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, asked.requestedPermissions);
        // The answer is built by re-checking the app's permissions, not from the result array, so
        // a grant must be applied to the app before the result is delivered.
        if (grant) {
            shadowOf(app).grantPermissions(FINE);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        // Advances the main looper by one second so posted and delayed work, including the closing
        // of popNotification, runs before the checks below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(((CmccFragment) screen(R.id.screen_cmcc)).popNotification.isShow());
        // The flag is stored after a grant and after a denial alike.
        assertTrue(flagStored());
    }

    @Test
    public void grantAfterTapLoadsBothScreens() {
        tapRefreshAndAnswer(true);
        assertEquals(View.GONE, refresh(R.id.screen_cmcc).getVisibility());
        // The CTCC screen was never tapped; it loads because the "hasLocation" event from the CMCC
        // screen reaches it through EventBus.
        assertEquals(View.GONE, refresh(R.id.screen_ctcc).getVisibility());
        assertEquals(CMCC_URL, loadedUrl(R.id.screen_cmcc));
        assertEquals(CTCC_URL, loadedUrl(R.id.screen_ctcc));
        // A recreated view loads its page straight away.
        controller.recreate();
        // recreate builds a new activity and new fragments. Since MainApp.location is now true,
        // both pages load without another request.
        assertEquals(View.GONE, refresh(R.id.screen_cmcc).getVisibility());
        assertEquals(CMCC_URL, loadedUrl(R.id.screen_cmcc));
        assertEquals(CTCC_URL, loadedUrl(R.id.screen_ctcc));
    }

    @Test
    public void denialToastsAndALaterTapAsksNothing() {
        // With a rationale offered, the denial counts as a plain refusal (doNotAskAgain false),
        // which gives the first toast. Without it, as in the next test, Robolectric's default
        // false means doNotAskAgain is true, which gives the other toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        tapRefreshAndAnswer(false);
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        refresh(R.id.screen_cmcc).performClick();
        // assertSame shows the second tap sent no new request, and no page was loaded.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        assertNull(loadedUrl(R.id.screen_cmcc));
    }

    @Test
    public void denialWithDoNotAskAgainToastsToGrantByHand() {
        tapRefreshAndAnswer(false);
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestCode100LoadsOnTwoGrantsAndShowsRefreshOtherwise() {
        launch();
        String[] both = {FINE, Manifest.permission.ACCESS_COARSE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED;
        Fragment cmcc = screen(R.id.screen_cmcc);
        // Request code 100 reaches the fragment directly. One of the two permissions denied keeps
        // the refresh visible, loads nothing and leaves MainApp.location false, yet the flag is
        // still stored.
        cmcc.onRequestPermissionsResult(100, both, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, refresh(R.id.screen_cmcc).getVisibility());
        assertNull(loadedUrl(R.id.screen_cmcc));
        assertTrue(flagStored());
        assertFalse(MainApp.location);

        // Two grants make location true and load both screens. The app's real permissions were
        // never changed, so the decision comes from the results array alone.
        cmcc.onRequestPermissionsResult(100, both, new int[]{granted, granted});
        assertTrue(MainApp.location);
        assertEquals(CMCC_URL, loadedUrl(R.id.screen_cmcc));
        assertEquals(View.GONE, refresh(R.id.screen_ctcc).getVisibility());
        assertEquals(CTCC_URL, loadedUrl(R.id.screen_ctcc));
    }

    /** Opens the plain-WebView CMCC screen over MainActivity's, as any fragment is added. */
    View openBackup() {
        MainActivity activity = launch();
        CmccFragment_backup backup = new CmccFragment_backup();
        // commitNow attaches the fragment synchronously, so getView below is not null. The
        // fragment sits in android.R.id.content, above MainActivity's own layout.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, backup).commitNow();
        return backup.getView();
    }

    @Test
    public void backupWithLocationLoadsThePageFollowsProgressAndAllowsOnlyTheHallMap() {
        // Coarse location alone is enough for the backup screen to load at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        View view = openBackup();
        WebView webView = view.findViewById(R.id.wv_browser_cmcc);
        assertEquals(CMCC_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // 100 hides the bar; a later 40 shows it again and sets its progress to 40.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());

        List<String> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            if (allow) {
                allowed.add(origin);
            }
        };
        // Of the four origins, only the https one whose host is app.10086.cn, in any letter case,
        // is allowed. The http origin, the other host and null are all refused.
        for (String origin : new String[]{"https://APP.10086.cn", "http://app.10086.cn", "https://www.189.cn", null}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, callback);
        }
        assertEquals(List.of("https://APP.10086.cn"), allowed);
    }

    @Test
    public void backupWithoutLocationTheRefreshAsksAndAGrantLoadsThePage() {
        View view = openBackup();
        WebView webView = view.findViewById(R.id.wv_browser_cmcc);
        // Without any location permission, nothing is loaded until the refresh is tapped and the
        // request is granted.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        view.findViewById(R.id.TV_refresh).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(FINE);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, view.findViewById(R.id.TV_refresh).getVisibility());
        assertEquals(CMCC_URL, shadowOf(webView).getLastLoadedUrl());
    }
}
