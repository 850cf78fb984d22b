/*
 * Hosts one editorial web page in a locked-down WebView, under a header, a progress bar and a
 * localized error panel. onCreate resolves the entry from the intent extra and builds the layout.
 * openEntry then creates the WebView on first use and loads the entry URL, and the retry button
 * calls openEntry again. EditorialClient checks every navigation and sub-request against
 * NewsroomRoutes and sends failures to showError, which shares the failed flag and the 25-second
 * timeout with the loading helpers. EditorialChrome starts a document picker for file inputs and
 * parks the page callback in fileSelection until onActivityResult or disposeWebView answers it.
 */
package com.mimenix.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NewsroomActivity extends Activity {
    /**
     * Intent extra key whose string value NewsroomRoutes.entry resolves into the entry; if that
     * yields null or a URL that fails the page check, the activity finishes at once.
     */
    static final String ENTRY = "newsroom_entry";
    private static final int BLUE = 0xFF1E22B4;
    /**
     * Request code that ties onActivityResult to the picker started in EditorialChrome; results
     * with any other request code are ignored.
     */
    private static final int SELECT_MEDIA = 421;
    /**
     * Posted on the progress bar by startLoading; if no commit, finish or error callback cancels
     * it within 25 seconds, the page is swapped for the connection error panel.
     */
    private final Runnable timeout = () -> showError(message("تعذّر تحميل الصفحة. تأكّد من اتصالك بالإنترنت.", "Chargement impossible. Vérifiez votre connexion.", "The page did not load. Check your internet connection."));
    private NewsroomRoutes.Entry entry;
    private LinearLayout errorPanel;
    private TextView errorText;
    private ProgressBar loading;
    private FrameLayout body;
    private WebView web;
    /**
     * Page callback held while the picker is open; non-null means a selection is pending, which
     * refuses a second chooser, and completeSelection answers it once and clears it.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * URL of the page that asked for files, compared with the WebView's current URL before any
     * result is delivered.
     */
    private String pickerPage;
    /**
     * Set by showError and cleared by openEntry; while true, page callbacks leave the progress bar
     * alone and Back closes the screen instead of going back in history.
     */
    private boolean failed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Resolution happens before any view exists, so an early finish skips initLayout and
        // leaves loading null, which onDestroy allows for.
        entry = NewsroomRoutes.entry(getIntent().getStringExtra(ENTRY));
        if (entry == null || !NewsroomRoutes.editorialPage(entry.url)) {
            finish();
            return;
        }
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        initLayout();
        openEntry();
    }

    private String message(String ar, String fr, String en) {
        // Chooses the text by entry.language: "fr" and "en" get their own string, and any other
        // value, null included, falls back to Arabic.
        return "fr".equals(entry.language) ? fr : "en".equals(entry.language) ? en : ar;
    }

    private int dp(int value) {
        // Converts dp to pixels using the screen density, rounded; e.g. 24 dp at density 2.75
        // gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void initLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only Arabic gets a right-to-left layout; createWebView forces the WebView itself back to
        // LTR.
        root.setLayoutDirection("ar".equals(entry.language)
                ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(12), dp(4));
        header.setBackgroundColor(BLUE);

        Button back = new Button(this, null, android.R.attr.borderlessButtonStyle);
        back.setText(message("العودة", "Retour", "Back"));
        back.setAllCaps(false);
        back.setTextColor(Color.WHITE);
        back.setOnClickListener(v -> closeNewsroom());
        header.addView(back);

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPaddingRelative(dp(8), 0, dp(8), 0);
        TextView title = new TextView(this);
        title.setText(message("فضاء التحرير", "Espace rédaction", "Editorial workspace"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        title.setGravity(Gravity.START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        TextView origin = new TextView(this);
        origin.setText("https://editorial.example");
        origin.setTextColor(0xFFE3E4FF);
        origin.setTextSize(12);
        origin.setGravity(Gravity.START);
        // The origin line stays LTR so the address reads correctly inside an RTL header.
        origin.setTextDirection(View.TEXT_DIRECTION_LTR);
        titles.addView(title);
        titles.addView(origin);
        // Zero width with weight 1 lets the titles take all the space left after the Back button.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loading.setIndeterminate(true);
        loading.setContentDescription(message("جارٍ التحميل", "Chargement", "Loading"));
        root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));

        body = new FrameLayout(this);
        // The body takes the remaining height; the WebView is later added at index 0, beneath the
        // error panel, so the panel draws on top when visible.
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(24), dp(12), dp(24), dp(12));
        errorPanel.setBackgroundColor(Color.WHITE);
        errorText = new TextView(this);
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        // A polite live region makes screen readers announce each new error text.
        errorText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        errorPanel.addView(errorText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText(message("إعادة المحاولة", "Réessayer", "Try again"));
        retry.setAllCaps(false);
        retry.setOnClickListener(v -> openEntry());
        errorPanel.addView(retry);
        // Hidden until showError; openEntry hides it again on each retry.
        errorPanel.setVisibility(View.GONE);
        body.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /**
     * Runs only from openEntry when no WebView exists, so a view destroyed after a renderer crash
     * is rebuilt on retry.
     */
    private void createWebView() {
        web = new WebView(this);
        web.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // No saved view state and no autofill for the page or any of its fields.
        web.setSaveEnabled(false);
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        WebSettings settings = web.getSettings();
        settings.setBlockNetworkLoads(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network rather than the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        // Service workers would bypass the request filter below, so they get no network.
        ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept for the session, while third-party cookies are refused for
        // this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new EditorialClient());
        web.setWebChromeClient(new EditorialChrome());
        // Index 0 places the WebView under the error panel in the FrameLayout.
        body.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void openEntry() {
        // Building a WebView can throw a RuntimeException, for example when the system WebView
        // provider is unusable; the half-built view is disposed and the user is told to update it.
        try {
            if (web == null) createWebView();
        } catch (RuntimeException unavailable) {
            disposeWebView();
            showError(message("حدّث Android System WebView ثم جرّب مرة أخرى.", "Mettez à jour Android System WebView, puis réessayez.", "Update Android System WebView, then try again."));
            return;
        }
        // Cleared before the load so page callbacks drive the progress bar again.
        failed = false;
        errorPanel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        startLoading();
        web.loadUrl(entry.url);
    }

    private void startLoading() {
        loading.setVisibility(View.VISIBLE);
        // Removing first keeps at most one timeout pending, so each page start restarts the
        // 25-second window.
        loading.removeCallbacks(timeout);
        loading.postDelayed(timeout, 25000);
    }

    private void stopLoading() {
        loading.removeCallbacks(timeout);
        loading.setVisibility(View.GONE);
    }

    /**
     * Shared sink for the timeout, blocked redirects, network, server and TLS errors and renderer
     * crashes; stopping the load keeps later page callbacks from reviving the progress bar.
     */
    private void showError(String message) {
        stopLoading();
        failed = true;
        if (web != null) {
            web.stopLoading();
            web.setVisibility(View.GONE);
        }
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private String blockedMessage() {
        return message("تفتح هذه الشاشة صفحات التحرير الرسمية فقط.", "Cet écran ouvre seulement les pages de rédaction officielles.", "This screen opens only official editorial pages.");
    }

    private static WebResourceResponse blocked() {
        // An empty 403 body with no-store replaces any request that fails the route check, so the
        // refused content never reaches the page.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results arriving when nothing is pending are ignored, e.g. after disposeWebView already
        // answered the page with null.
        if (request != SELECT_MEDIA || fileSelection == null) return;
        Uri[] pickedFiles = null;
        // Files are only handed to the page that opened the picker.
        if (result == RESULT_OK && data != null && web != null && pickerPage.equals(web.getUrl())) {
            // A linked set drops duplicate URIs while keeping the order the picker returned.
            Set<Uri> grants = new LinkedHashSet<>();
            ClipData clip = data.getClipData();
            // A single pick comes back in getData, several picks in ClipData.
            if (clip == null) {
                addChosenFile(grants, data.getData());
            } else {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addChosenFile(grants, clip.getItemAt(i).getUri());
                }
            }
            // An empty set stays null, so the page sees a cancel rather than an empty array.
            if (!grants.isEmpty()) {
                pickedFiles = grants.toArray(new Uri[0]);
            }
        }
        completeSelection(pickedFiles);
    }

    private void addChosenFile(Set<Uri> selected, Uri file) {
        // Only content URIs with an authority pass, and only when this process holds read
        // permission for them; anything else is dropped without notice.
        if (file == null || !ContentResolver.SCHEME_CONTENT.equals(file.getScheme()) || file.getAuthority() == null) return;
        if (checkUriPermission(file, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            selected.add(file);
        }
    }

    private void completeSelection(Uri[] files) {
        if (fileSelection == null) return;
        // Clearing the fields before invoking the callback means a repeated call finds nothing to
        // answer and a new chooser may open from inside the callback.
        ValueCallback<Uri[]> callback = fileSelection;
        fileSelection = null;
        pickerPage = null;
        callback.onReceiveValue(files);
    }

    @Override
    public void onBackPressed() {
        // After a failure the history may still point at the broken page, so Back leaves the
        // screen instead.
        if (web != null && !failed && web.canGoBack()) {
            web.goBack();
        } else {
            closeNewsroom();
        }
    }

    private void closeNewsroom() {
        String current = web == null ? null : web.getUrl();
        // Only admin pages are parsed; their path must equal one of the two post-editing paths to
        // prompt before leaving, and every other page, or no page, finishes directly.
        String editor = NewsroomRoutes.adminPage(current) ? Uri.parse(current).getPath() : "";
        if ("/wp-admin/post-new.php".equals(editor) || "/wp-admin/post.php".equals(editor)) {
            // Stay dismisses the dialog and keeps the activity; Leave finishes it.
            new AlertDialog.Builder(this)
                    .setMessage(message("تأكّد من حفظ المسودة قبل مغادرة المحرّر.", "Enregistrez votre brouillon avant de quitter l’éditeur.", "Save your draft before leaving the editor."))
                    .setNegativeButton(message("البقاء", "Rester", "Stay"), null)
                    .setPositiveButton(message("مغادرة", "Quitter", "Leave"), (dialog, which) -> finish())
                    .show();
            return;
        }
        finish();
    }

    private void disposeWebView() {
        // Repeated calls do nothing because web is nulled at the end; any pending chooser is
        // answered with null before the view is destroyed.
        if (web == null) return;
        completeSelection(null);
        body.removeView(web);
        web.destroy();
        web = null;
    }

    @Override
    protected void onDestroy() {
        // loading is null when onCreate finished early, because initLayout never ran.
        if (loading != null) {
            loading.removeCallbacks(timeout);
        }
        disposeWebView();
        super.onDestroy();
    }

    private final class EditorialClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Subframe navigations are refused unless they target about:blank or pass the resource
            // check; no error is shown for them.
            if (!request.isForMainFrame()) return !"about:blank".equals(url) && !NewsroomRoutes.editorialResource(url);
            // Returning false lets an allowed main-frame page load in place.
            if (NewsroomRoutes.editorialPage(url)) return false;
            // A refused redirect replaces the page with an error, a refused tap shows a toast and
            // keeps the current page, and a script jump without a gesture is dropped silently.
            if (request.isRedirect()) {
                showError(blockedMessage());
            } else if (request.hasGesture()) {
                Toast.makeText(NewsroomActivity.this, blockedMessage(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Runs for every request, including scripts and images the navigation hook never sees;
            // main-frame documents use the page rule and everything else the resource rule.
            boolean allowed = request.isForMainFrame() ? NewsroomRoutes.editorialPage(url) : NewsroomRoutes.editorialResource(url);
            return allowed ? null : blocked();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A page that still starts on a disallowed URL is hidden behind the error panel.
            if (!NewsroomRoutes.editorialPage(url)) {
                showError(blockedMessage());
            } else if (!failed) {
                startLoading();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Whichever of commit-visible or finished comes first hides the bar and cancels the
            // timeout; the later call just repeats that.
            if (!failed && NewsroomRoutes.editorialPage(url)) {
                stopLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!failed && NewsroomRoutes.editorialPage(url)) {
                stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only main-document errors replace the page.
            if (!request.isForMainFrame()) return;
            showError(message("لم تُفتح صفحة ووردبريس. تحقّق من الإنترنت ثم أعد المحاولة.", "La page WordPress ne s’ouvre pas. Vérifiez votre connexion et réessayez.", "WordPress did not open. Check your connection and try again."));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only 429 and 5xx responses count; a main-frame 404 or 403 keeps the page on screen.
            if (request.isForMainFrame() && (response.getStatusCode() == 429 || response.getStatusCode() >= 500)) {
                showError(message("ووردبريس غير متاح الآن. جرّب مرة أخرى لاحقًا.", "WordPress est indisponible. Réessayez plus tard.", "WordPress is unavailable. Try again later."));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every TLS error is cancelled, never proceeded; only a failure on an allowed page
            // shows the error panel.
            handler.cancel();
            if (NewsroomRoutes.editorialPage(error.getUrl())) {
                showError(message("تعذّر تأمين الاتصال بالموقع. لم تُفتح صفحة الدخول.", "Connexion non sécurisée. La page de connexion n’a pas été ouverte.", "A secure connection could not be established. The login page was not opened."));
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail details) {
            // A crash of a view already replaced is reported as handled without touching the
            // current one; returning true keeps the app process alive.
            if (view != web) return true;
            disposeWebView();
            showError(message("أُغلقت صفحة ووردبريس. يمكنك فتحها من جديد.", "La page WordPress s’est fermée. Vous pouvez la rouvrir.", "The WordPress page closed. You can open it again."));
            return true;
        }
    }

    private final class EditorialChrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            int mode = params.getMode();
            // Refused when a pick is pending, when the page fails the admin check, or in save
            // mode; the null answer tells the page nothing was chosen.
            boolean allowed = fileSelection == null && NewsroomRoutes.adminPage(view.getUrl())
                    && (mode == FileChooserParams.MODE_OPEN || mode == FileChooserParams.MODE_OPEN_MULTIPLE);
            if (!allowed) {
                callback.onReceiveValue(null);
                return true;
            }
            Set<String> types = new LinkedHashSet<>();
            for (String value : params.getAcceptTypes()) {
                if (value == null) continue;
                for (String part : value.split(",")) {
                    String type = part.trim();
                    if (type.matches("[a-zA-Z0-9*.+-]+/[a-zA-Z0-9*.+-]+")) {
                        types.add(type);
                    }
                }
            }
            Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setType(types.size() == 1 ? types.iterator().next() : "*/*");
            if (types.size() > 1) {
                selector.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
            selector.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == FileChooserParams.MODE_OPEN_MULTIPLE);
            // Stored before launching so onActivityResult can match them; if no picker activity
            // exists, completeSelection answers null and clears both.
            fileSelection = callback;
            pickerPage = view.getUrl();
            try {
                startActivityForResult(selector, SELECT_MEDIA);
            } catch (ActivityNotFoundException unavailable) {
                completeSelection(null);
                Toast.makeText(NewsroomActivity.this, message("تعذّر فتح منتقي الملفات.", "Impossible d’ouvrir le sélecteur de fichiers.", "The file picker could not open."), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }
}
