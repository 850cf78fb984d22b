/*
 * Shows the bundled site in a WebView whose every GET is answered by an intercepting client, which
 * serves asset files for the fixed local origin and downloaded bytes for feed paths, so the page
 * never reaches the network itself. Main-frame navigation is routed: local pages load in place,
 * the share path opens a share chooser, paths under NewsroomRoutes.PREFIX start NewsroomActivity,
 * and tapped external https links go through a confirmation dialog to a browser. The language of
 * the last finished local page is kept in the "preview" preferences and picks the start page and
 * the dialog text.
 */
package com.mimenix.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {

    /**
     * Stays null when WebView construction fails or after onDestroy, which is why later uses check
     * it.
     */
    private WebView web;
    /**
     * Holds the "language" key written in onPageFinished and read on start and for dialogs.
     */
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        settings = getSharedPreferences("preview", MODE_PRIVATE);

        try {
            // The constructor throws when no usable WebView is installed; the message view then
            // replaces the UI and the activity runs without a web view.
            web = new WebView(this);
        } catch (RuntimeException missingWebView) {
            TextView message = new TextView(this);
            message.setText("يتطلب SAMPLENEWS مكوّن Android System WebView "
                    + "\u0645\u0641\u0639\u0651\u0644\u064b\u0627 \u0648\u0645\u062d\u062f\u0651\u062b\u064b\u0627.\n\nSAMPLENEWS requires Android System WebView.");
            message.setTextSize(18);
            message.setPadding(24, 24, 24, 24);
            setContentView(message);
            return;
        }

        // Scripts and DOM storage stay on for the bundled pages, while file and content URLs,
        // popups, mixed content and network loads are turned off, so content comes only through
        // shouldInterceptRequest.
        final WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setAllowFileAccess(false);
        cfg.setAllowContentAccess(false);
        cfg.setAllowFileAccessFromFileURLs(false);
        cfg.setAllowUniversalAccessFromFileURLs(false);
        cfg.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        cfg.setJavaScriptCanOpenWindowsAutomatically(false);
        cfg.setSupportMultipleWindows(false);
        cfg.setUseWideViewPort(true);
        cfg.setLoadWithOverviewMode(true);
        cfg.setBuiltInZoomControls(true);
        cfg.setDisplayZoomControls(false);
        cfg.setBlockNetworkLoads(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new PreviewClient());
        setContentView(web);

        // restoreState returns null when the bundle holds no usable history, and only then is the
        // start page loaded.
        if (saved == null || web.restoreState(saved) == null) {
            // The stored value is prefixed with "/" so LocalPaths.language can check it, e.g. "fr"
            // gives "/fr/", and any unknown stored value gives "/ar/".
            String language = LocalPaths.language("/" + settings.getString("language", "ar"));
            web.loadUrl(LocalPaths.ORIGIN + "/" + language + "/");
        }
    }

    /**
     * Accepts https URLs without user info that have a host and either no port or port 443.
     */
    private static boolean https(Uri u) {
        return u != null && "https".equals(u.getScheme()) && u.getUserInfo() == null
                && u.getHost() != null && (u.getPort() == -1 || u.getPort() == 443);
    }

    private static boolean local(Uri u) {
        // Requires the port to be absent, so a local address written with ":443" is not treated as
        // local.
        return https(u) && LocalPaths.HOST.equals(u.getHost()) && u.getPort() == -1;
    }

    private final class PreviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Only main-frame GET navigations are routed; every other navigation falls through to
            // the final return true and is cancelled.
            if (request.isForMainFrame() && "GET".equals(request.getMethod())) {
                if (local(u)) {
                    if (LocalPaths.SHARE.equals(u.getPath())) {
                        shareStory(u);
                        return true;
                    }
                    if (u.getPath() != null && u.getPath().startsWith(NewsroomRoutes.PREFIX)) {
                        // The newsroom screen opens only for a user gesture, a path without query
                        // or fragment, and an entry NewsroomRoutes.entry accepts, yet the return
                        // true below cancels the load in every case.
                        if (request.hasGesture() && u.getQuery() == null && u.getFragment() == null
                                && NewsroomRoutes.entry(u.getEncodedPath()) != null) {
                            Intent intent = new Intent(MainActivity.this, NewsroomActivity.class);
                            intent.putExtra(NewsroomActivity.ENTRY, u.getEncodedPath());
                            startActivity(intent);
                        }
                        return true;
                    }
                    // Other bundled pages load in place.
                    return false;
                }
                // External https links are offered only after a gesture, so script-started
                // redirects are dropped without a dialog.
                if (request.hasGesture() && https(u) && !LocalPaths.HOST.equals(u.getHost())) {
                    if (isOfficialApk(u)) confirmDownload(u);
                    else confirmOutside(u);
                }
            }
            // Everything else never loads in this view.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Records the language of each finished local page, e.g. "/en/news/" stores "en", so
            // the next launch and the dialogs follow it.
            Uri u = Uri.parse(url);
            if (local(u)) {
                settings.edit().putString("language",
                        LocalPaths.language(u.getPath())).apply();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Non-GET requests are answered with 405 and never reach the asset or feed code.
            if (!"GET".equals(req.getMethod())) {
                return errorResponse(req.getUrl(), 405, "Method Not Allowed");
            }
            Uri u = req.getUrl();
            // Feed data is served only for subresource requests to the local origin without a
            // query, when PublicFeed.address maps the encoded path; the PublicFeed.UPDATE path is
            // labelled as JSON and other feed paths as XML, and a failed download becomes 503.
            if (!req.isForMainFrame() && local(u) && u.getQuery() == null) {
                String feedAddress = PublicFeed.address(u.getEncodedPath());
                if (feedAddress != null) {
                    try {
                        String mime = PublicFeed.UPDATE.equals(u.getEncodedPath())
                                ? "application/json" : "application/xml";
                        return response(mime, 200, "OK",
                                new ByteArrayInputStream(PublicFeed.download(feedAddress)));
                    } catch (IOException unavailable) {
                        return errorResponse(u, 503, "Service Unavailable");
                    }
                }
            }
            return assetResponse(u);
        }
    }

    private static boolean isOfficialApk(Uri u) {
        // Matches only a download path on the fixed host with a three-part numeric version of one
        // to five digits per part, e.g. "1.20.3", and no query or fragment.
        String p = u.getEncodedPath();
        return https(u) && "samplenews.example".equals(u.getHost()) && u.getPort() == -1
                && u.getQuery() == null && u.getFragment() == null && p != null
                && p.matches("/downloads/samplenews-android-[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.apk");
    }

    private void confirmDownload(Uri destination) {
        // Dialog text follows the stored page language, defaulting to Arabic for any value other
        // than "fr" or "en".
        String language = LocalPaths.language("/" + settings.getString("language", "ar"));
        String title, open, cancel, message;
        if ("fr".equals(language)) {
            title = "Télécharger SAMPLENEWS"; open = "Ouvrir le navigateur";
            cancel = "Annuler";
            message = "Le téléchargement s’ouvre dans le navigateur depuis samplenews.example. L’installation se confirme ensuite dans Android.";
        } else if ("en".equals(language)) {
            title = "Download SAMPLENEWS"; open = "Open browser"; cancel = "Cancel";
            message = "Your browser will download the file from samplenews.example. Android will ask you to confirm installation.";
        } else {
            title = "تنزيل تطبيق SAMPLENEWS"; open = "متابعة إلى المتصفح";
            cancel = "إلغاء";
            message = "سيفتح المتصفح للتنزيل من samplenews.example. بعد التنزيل، يؤكّد أندرويد التثبيت على الجهاز.";
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton(cancel, null)
                .setPositiveButton(open, (dialog, button) -> openOutside(destination))
                .show();
    }

    private void confirmOutside(Uri destination) {
        String language = LocalPaths.language("/" + settings.getString("language", "ar"));
        String title, open, cancel;
        if ("fr".equals(language)) {
            title = "Ouvrir un lien hors de l’application ?";
            open = "Ouvrir"; cancel = "Rester dans l’application";
        } else if ("en".equals(language)) {
            title = "Open a link outside the app?"; open = "Open"; cancel = "Stay in the app";
        } else {
            title = "فتح رابط خارج التطبيق؟"; open = "فتح"; cancel = "البقاء في التطبيق";
        }
        // The dialog shows only the destination's host, and the link opens only through the
        // positive button.
        new AlertDialog.Builder(this).setTitle(title).setMessage(destination.getHost())
                .setNegativeButton(cancel, null)
                .setPositiveButton(open, (dialog, button) -> openOutside(destination)).show();
    }

    private void openOutside(Uri destination) {
        Intent intent = new Intent(Intent.ACTION_VIEW, destination);
        // CATEGORY_BROWSABLE limits the intent to activities that accept links from a browser;
        // without any such handler a toast is shown instead of crashing.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException noBrowser) {
            toast("لا يوجد متصفح لفتح الرابط. / No browser available.");
        }
    }

    private void shareStory(Uri request) {
        // The shared link comes from the "url" query parameter, must be at most 1800 characters
        // and an https URL on the fixed site host; otherwise nothing happens.
        String value = request.getQueryParameter("url");
        if (value == null || value.length() > 1800) return;
        Uri story = Uri.parse(value);
        if (!https(story) || !"samplenews.example".equals(story.getHost())) return;
        String title = request.getQueryParameter("title");
        if (title == null) title = "SAMPLENEWS";
        // Titles default to the site name and are cut to 300 characters before going into both the
        // title and subject extras.
        if (title.length() > 300) title = title.substring(0, 300);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, story.toString());
        try {
            startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException noShareTarget) {
            toast("تعذّرت مشاركة الرابط. / Could not share this link.");
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private WebResourceResponse assetResponse(Uri request) {
        if (!local(request)) return errorResponse(request, 403, "Forbidden");
        String asset = LocalPaths.asset(request.getPath());
        // The share path is refused explicitly because LocalPaths.asset would otherwise map it to
        // an index page under "site/_android/share".
        if (asset == null || LocalPaths.SHARE.equals(request.getPath())) {
            return errorResponse(request, 404, "Not Found");
        }
        try {
            // The opened asset stream is handed to the WebView inside the response; a missing file
            // falls back to a 404.
            InputStream in = getAssets().open(asset);
            return response(LocalPaths.mime(asset), 200, "OK", in);
        } catch (IOException fileError) {
            return errorResponse(request, 404, "Not Found");
        }
    }

    private WebResourceResponse errorResponse(Uri request, int code, String reason) {
        String path = request == null ? null : request.getPath();
        // Only page-like paths get the language-specific not-found page, e.g. "/fr/missing.html"
        // serves "site/fr/not-found/index.html" with status 404, while "/fr/missing" or a 403 gets
        // an empty plain body.
        if (code == 404 && path != null && (path.endsWith("/") || path.endsWith(".html"))) {
            try {
                String language = LocalPaths.language(path);
                InputStream in = getAssets().open("site/" + language + "/not-found/index.html");
                return response("text/html", code, reason, in);
            } catch (IOException fallbackError) {
                // Use a plain response below.
            }
        }
        return response("text/plain", code, reason, new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse response(String mime, int code, String phrase,
                                                InputStream stream) {
        Map<String, String> headers = new HashMap<>();
        // Every response disables caching and MIME sniffing; HTML also gets a policy limiting
        // scripts, styles, fonts, images, connections and manifests to the local origin and sends
        // no referrer.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        if ("text/html".equals(mime)) {
            headers.put("Content-Security-Policy", "default-src 'none'; base-uri 'none'; "
                    + "form-action 'self'; script-src 'self'; connect-src 'self'; "
                    + "style-src 'self' 'unsafe-inline'; font-src 'self'; img-src 'self'; "
                    + "manifest-src 'self';");
            headers.put("Referrer-Policy", "no-referrer");
        }
        // Text, application and SVG types are declared UTF-8, while binary types such as image/png
        // and font/woff2 get no encoding.
        String encoding = mime.startsWith("text/") || mime.startsWith("application/")
                || "image/svg+xml".equals(mime) ? "UTF-8" : null;
        return new WebResourceResponse(mime, encoding, code, phrase, headers, stream);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView history into the bundle that onCreate passes to restoreState.
        if (web != null) web.saveState(out);
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The WebView is detached from the window before destroy, and the field is cleared so
            // the null checks elsewhere skip it.
            setContentView(new TextView(this));
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
