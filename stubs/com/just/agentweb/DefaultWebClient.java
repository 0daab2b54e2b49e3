package com.just.agentweb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Replacement for the AgentWeb library (not served here): the client an AgentWeb sets on its
 * WebView. Web links and page callbacks go to the caller's WebViewClient; a link to another app
 * is asked about or stopped here, and a main frame that fails to load shows the error view.
 */
public class DefaultWebClient extends android.webkit.WebViewClient {
    public enum OpenOtherPageWays {
        /** Ask before a link opens another app. */
        ASK
    }

    private final WebViewClient client;
    private final ViewGroup frame;
    private final int errorLayout;
    private final int errorClickId;
    private final OpenOtherPageWays openOtherPageWays;
    private final boolean interceptUnknownUrl;
    private View errorView;

    DefaultWebClient(WebViewClient client, ViewGroup frame, int errorLayout, int errorClickId,
                     OpenOtherPageWays openOtherPageWays, boolean interceptUnknownUrl) {
        this.client = client;
        this.frame = frame;
        this.errorLayout = errorLayout;
        this.errorClickId = errorClickId;
        this.openOtherPageWays = openOtherPageWays;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return client.shouldOverrideUrlLoading(view, request);
        }
        return openOtherApp(view.getContext(), request.getUrl());
    }

    /** Returns whether the link is kept from the WebView. */
    private boolean openOtherApp(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            // No app handles it: stopped here, or left to the WebView, which cannot load it.
            return interceptUnknownUrl;
        }
        if (openOtherPageWays == OpenOtherPageWays.ASK) {
            new AlertDialog.Builder(context)
                    .setMessage("是否离开当前页面，打开其他应用？")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> context.startActivity(intent))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            context.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && errorLayout != -1) {
            if (errorView == null) {
                errorView = LayoutInflater.from(frame.getContext()).inflate(errorLayout, frame, false);
                frame.addView(errorView);
                View reload = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
                reload.setOnClickListener(v -> {
                    errorView.setVisibility(View.GONE);
                    view.reload();
                });
            }
            errorView.setVisibility(View.VISIBLE);
        }
        client.onReceivedError(view, request, error);
    }
}
