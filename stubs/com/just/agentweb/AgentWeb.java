package com.just.agentweb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/**
 * Replacement for the AgentWeb library (not served here), written from its callers: builds a
 * WebView with a thin progress bar over it inside a given parent, applies the web settings the
 * pages need and loads a URL.
 */
public final class AgentWeb {
    public enum SecurityType {
        /** The pages get no access to the device's files. */
        STRICT_CHECK
    }

    private final ViewGroup frame;
    private final WebView webView;
    private final SecurityType securityType;

    private AgentWeb(ViewGroup frame, WebView webView, SecurityType securityType) {
        this.frame = frame;
        this.webView = webView;
        this.securityType = securityType;
    }

    /** The web view lives in the screen's activity, which also shows its dialogs. */
    public static Builder with(Fragment fragment) {
        return new Builder(fragment.requireActivity());
    }

    /** Applies the web settings: JavaScript, DOM storage and geolocation on. */
    public AgentWeb ready() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        if (securityType == SecurityType.STRICT_CHECK) {
            settings.setAllowFileAccess(false);
        }
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    /** Hands the screen's resume, pause and end of view on to the WebView. */
    public final class WebLifeCycle {
        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            ((ViewGroup) frame.getParent()).removeView(frame);
            webView.destroy();
        }
    }

    public static final class Builder {
        private final Context context;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor;
        private int indicatorHeight;
        private WebViewClient webViewClient = new WebViewClient();
        private SecurityType securityType;
        private int errorLayout = -1;
        private int errorClickId = -1;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays;
        private boolean interceptUnknownUrl;

        private Builder(Context context) {
            this.context = context;
        }

        /** index -1 adds the web view after the parent's other children. */
        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        /** color -1 keeps the progress bar's default colour; height is in dp. */
        public Builder useDefaultIndicator(int color, int height) {
            indicatorColor = color;
            indicatorHeight = height;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        /** The layout shown when the main frame fails; a tap on clickId (-1: anywhere) reloads. */
        public Builder setMainFrameErrorView(int layout, int clickId) {
            errorLayout = layout;
            errorClickId = clickId;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays openOtherPageWays) {
            this.openOtherPageWays = openOtherPageWays;
            return this;
        }

        /** Stops a link whose scheme no app handles. */
        public Builder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public AgentWeb createAgentWeb() {
            FrameLayout frame = new FrameLayout(context);
            WebView webView = new WebView(context);
            frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ProgressBar indicator = null;
            if (indicatorHeight > 0) {
                indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                if (indicatorColor != -1) {
                    indicator.setProgressTintList(ColorStateList.valueOf(indicatorColor));
                }
                int height = Math.round(indicatorHeight * context.getResources().getDisplayMetrics().density);
                frame.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
            }
            parent.addView(frame, index, layoutParams);
            webView.setWebViewClient(new DefaultWebClient(webViewClient, frame, errorLayout, errorClickId,
                    openOtherPageWays, interceptUnknownUrl));
            webView.setWebChromeClient(new ChromeClient(context, indicator));
            return new AgentWeb(frame, webView, securityType);
        }
    }

    /** Moves the progress bar with the load and answers the pages' location prompts. */
    private static final class ChromeClient extends WebChromeClient {
        private final Context context;
        private final ProgressBar indicator;

        ChromeClient(Context context, ProgressBar indicator) {
            this.context = context;
            this.indicator = indicator;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (indicator != null) {
                indicator.setProgress(newProgress);
                indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        /** A page gets the location only while the app holds a location permission. */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            callback.invoke(origin, granted, false);
        }
    }
}
