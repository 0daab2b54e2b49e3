package com.just.agentweb;

/**
 * Replacement for the AgentWeb library (not served here): the client a caller extends to get the
 * page callbacks of an AgentWeb's WebView. DefaultWebClient hands them on.
 */
public class WebViewClient extends android.webkit.WebViewClient {
}
