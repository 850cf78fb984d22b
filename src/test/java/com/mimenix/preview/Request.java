/*
 * Test double for WebResourceRequest. It is immutable and built by factories that fix the frame,
 * gesture and redirect flags; method() gives a copy under another HTTP method, and the request
 * headers are always empty.
 */
package com.mimenix.preview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A request as the WebView hands it to a WebViewClient. */
final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;
    private final boolean redirect;
    private final String method;

    private Request(String url, boolean mainFrame, boolean gesture, boolean redirect, String method) {
        // Parsed once, so getUrl returns the same Uri object on every call.
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
        this.redirect = redirect;
        this.method = method;
    }

    /** A page load in the main frame that no tap started. */
    static Request page(String url) {
        return new Request(url, true, false, false, "GET");
    }

    /** A main-frame navigation from a tap. */
    static Request tap(String url) {
        return new Request(url, true, true, false, "GET");
    }

    static Request redirect(String url) {
        return new Request(url, true, false, true, "GET");
    }

    /**
     * Any load outside the main frame, such as a script, image or feed fetch, and never with a
     * gesture or redirect.
     */
    static Request subresource(String url) {
        return new Request(url, false, false, false, "GET");
    }

    /**
     * Copies every flag but the method and leaves this request unchanged. The URL makes a round
     * trip through toString and is parsed again.
     */
    Request method(String other) {
        return new Request(url.toString(), mainFrame, gesture, redirect, other);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return redirect; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
