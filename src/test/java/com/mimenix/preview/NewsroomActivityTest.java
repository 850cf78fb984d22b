/*
 * Tests NewsroomActivity, which shows the editorial site's admin pages in a WebView under a
 * header, always opened the way MainActivity opens it from a tapped newsroom link. The helpers
 * walk the view tree by child index and so fix the layout: header, loading indicator and body
 * under the root, with the WebView first in the body and the error panel last. Client callbacks
 * are called directly to check which requests and navigations stay inside the editorial pages.
 * They also check how loading and the error panel react to each failure and to a renderer crash,
 * which picked files reach the page, and what back does.
 */
package com.mimenix.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsroomActivityTest {
    /**
     * Host of the editorial pages in these tests; only its wp-admin paths are let through as
     * pages.
     */
    private static final String WP = "https://news-site.example";
    /**
     * Shown both as a toast for a refused tap and as the error panel text after a refused
     * redirect.
     */
    private static final String BLOCKED = "This screen opens only official editorial pages.";

    /** Opens the newsroom as MainActivity does for a tapped link to the entry. */
    private static NewsroomActivity open(String entry) {
        // Going through MainActivity's tap keeps the ENTRY extra identical to what the real
        // routing produces.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(main, MainActivityTest.SITE + NewsroomRoutes.PREFIX + entry);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NewsroomActivity.class, started).setup().get();
    }

    /** The view group at these child indexes under the screen's root (0 header, 2 body); -1 is the last child. */
    private static ViewGroup part(Activity activity, int... path) {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A negative index counts from the end, so -1 picks the last child; each step assumes the
        // current view is a ViewGroup.
        for (int index : path) view = ((ViewGroup) view).getChildAt(index < 0 ? ((ViewGroup) view).getChildCount() + index : index);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View loading(Activity activity) {
        // The loading indicator is the root's second child, between header and body.
        return part(activity).getChildAt(1);
    }

    private static ViewGroup errorPanel(Activity activity) {
        return part(activity, 2, -1);
    }

    private static WebView web(Activity activity) {
        View first = part(activity, 2).getChildAt(0);
        // Null once the body's first child is no longer a WebView, which happens after a renderer
        // crash removes it.
        return first instanceof WebView ? (WebView) first : null;
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static String error(Activity activity) {
        // The panel's first child is the message and its second the retry button; a hidden panel
        // reads as no error.
        return errorPanel(activity).getVisibility() == View.VISIBLE ? text(errorPanel(activity).getChildAt(0)) : null;
    }

    private static void retry(Activity activity) {
        errorPanel(activity).getChildAt(1).performClick();
    }

    private static WebResourceError failure() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static SslError untrusted(String url) {
        // Only the SSL_UNTRUSTED code and the URL are looked at by these tests; the certificate
        // fields are never checked.
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("x", "x", new Date(), new Date()), url);
    }

    /**
     * createIntent returns null, so the activity has to build its own picker intent from the mode
     * and accept types, which the tests read back.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final int mode;
        private final String[] types;

        Chooser(int mode, String... types) {
            this.mode = mode;
            this.types = types;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** Asks the page's chooser and returns what the page is answered. */
    private static List<Uri[]> choose(NewsroomActivity activity, Chooser params) {
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), answers::add, params));
        return answers;
    }

    @Test
    public void opensTheEntryPageUnderAHeaderInItsLanguage() {
        // The header holds the back button first, then a block with the title and an address line;
        // the page starts loading with the indicator shown.
        NewsroomActivity activity = open("fr/login");
        assertEquals("Retour", text(part(activity, 0).getChildAt(0)));
        assertEquals("Espace rédaction", text(part(activity, 0, 1).getChildAt(0)));
        assertEquals("https://editorial.example", text(part(activity, 0, 1).getChildAt(1)));
        assertEquals(View.VISIBLE, loading(activity).getVisibility());
        assertEquals(NewsroomRoutes.entry("/_android/newsroom/fr/login").url, shadowOf(web(activity)).getLastLoadedUrl());
        assertNull(error(activity));
        assertFalse(activity.isFinishing());

        // A route not known to NewsroomRoutes, or no ENTRY extra at all, makes the activity finish
        // during setup.
        Intent unknown = new Intent(activity, NewsroomActivity.class).putExtra(NewsroomActivity.ENTRY, "/_android/newsroom/fr/logout");
        assertTrue(Robolectric.buildActivity(NewsroomActivity.class, unknown).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(NewsroomActivity.class).setup().get().isFinishing());
    }

    @Test
    public void refusesNavigationsAndRequestsOutsideTheEditorialPages() {
        NewsroomActivity activity = open("en/dashboard");
        WebViewClient client = client(activity);
        WebView web = web(activity);
        // Null means the WebView fetches the request itself: an admin page and the script from the
        // second host pass.
        assertNull(client.shouldInterceptRequest(web, Request.page(WP + "/wp-admin/edit.php")));
        assertNull(client.shouldInterceptRequest(web, Request.subresource("https://c0.wp.com/c/6.8/wp-includes/js/a.js")));
        // A public path on the same host and a script from elsewhere get a 403 built by the
        // client, also marked no-store.
        for (Request refused : new Request[] {Request.page(WP + "/2026/story/"), Request.subresource("https://example.org/a.js")}) {
            WebResourceResponse response = client.shouldInterceptRequest(web, refused);
            assertEquals(403, response.getStatusCode());
            assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        }
        // An admin tap and about:blank are left to the WebView; a foreign frame or an untapped
        // foreign page is dropped silently, and only a tap on it shows the toast.
        assertFalse(client.shouldOverrideUrlLoading(web, Request.tap(WP + "/wp-admin/profile.php")));
        assertFalse(client.shouldOverrideUrlLoading(web, Request.subresource("about:blank")));
        assertTrue(client.shouldOverrideUrlLoading(web, Request.subresource("https://example.org/frame")));
        assertTrue(client.shouldOverrideUrlLoading(web, Request.page("https://example.org/")));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, Request.tap("https://example.org/")));
        assertEquals(BLOCKED, ShadowToast.getTextOfLatestToast());
        assertNull(error(activity));

        // A redirect out of the editorial pages counts as a failed load: the WebView is hidden and
        // the panel shows the refusal.
        assertTrue(client.shouldOverrideUrlLoading(web, Request.redirect("https://example.org/")));
        assertEquals(BLOCKED, error(activity));
        assertEquals(View.GONE, web.getVisibility());
        retry(activity);
        // After retry, a page start on a non-admin address of the same host shows the refusal
        // again, so onPageStarted checks addresses too.
        client.onPageStarted(web, WP + "/?p=1", null);
        assertEquals(BLOCKED, error(activity));
    }

    @Test
    public void loadingStopsOnCommitOrFinishAndEachFailureShowsTheErrorThatRetries() {
        NewsroomActivity activity = open("en/write");
        String page = WP + "/wp-admin/post-new.php";
        WebViewClient client = client(activity);
        WebView web = web(activity);
        // Commit or finish hides the indicator, and each page start shows it again.
        client.onPageCommitVisible(web, page);
        assertEquals(View.GONE, loading(activity).getVisibility());
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, loading(activity).getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, loading(activity).getVisibility());

        client.onPageStarted(web, page, null);
        // The page start arms a timer: after 24 seconds there is still no error, and at 25 seconds
        // the timeout message appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertNull(error(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The page did not load. Check your internet connection.", error(activity));
        // While the panel is shown, a late page start does not bring the indicator back; only
        // retry clears the panel and shows the WebView and indicator again.
        client.onPageStarted(web, page, null);
        assertEquals(View.GONE, loading(activity).getVisibility());
        retry(activity);
        assertNull(error(activity));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, loading(activity).getVisibility());

        // Failures that do not block the main page are ignored: a subresource network error, a 404
        // on the page, a 500 on a script, and a bad certificate on a script, which is still
        // cancelled.
        client.onReceivedError(web, Request.subresource(WP + "/a.png"), failure());
        client.onReceivedHttpError(web, Request.page(page), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onReceivedHttpError(web, Request.subresource(WP + "/a.js"), new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        SslErrorHandler quiet = new SslErrorHandler();
        client.onReceivedSslError(web, quiet, untrusted("https://example.org/a.js"));
        assertTrue(shadowOf(quiet).wasCancelCalled());
        assertNull(error(activity));

        // A main-page network error, a 429 or 500 on the page, and a bad certificate on the page
        // each show their own message; retry clears the panel between cases.
        client.onReceivedError(web, Request.page(page), failure());
        assertEquals("WordPress did not open. Check your connection and try again.", error(activity));
        for (int status : new int[] {429, 500}) {
            retry(activity);
            client.onReceivedHttpError(web, Request.page(page), new WebResourceResponse("text/html", "UTF-8", status, "Busy", null, null));
            assertEquals("WordPress is unavailable. Try again later.", error(activity));
        }
        retry(activity);
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(web, handler, untrusted(page));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("A secure connection could not be established. The login page was not opened.", error(activity));

        retry(activity);
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true keeps the app alive; the crashed WebView is destroyed and taken out of
        // the body.
        assertTrue(client.onRenderProcessGone(web, crash));
        assertNull(web(activity));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals("The WordPress page closed. You can open it again.", error(activity));
        // Retry builds a new WebView that reloads the last page the client saw, not the entry
        // address.
        retry(activity);
        assertNotSame(web, web(activity));
        assertEquals(page, shadowOf(web(activity)).getLastLoadedUrl());
        // A late call for the destroyed WebView is still reported as handled but changes nothing.
        assertTrue(client.onRenderProcessGone(web, crash));
        assertNull(error(activity));
    }

    @Test
    public void adminFileChooserHandsTheReadablePickedFilesToThePage() {
        NewsroomActivity activity = open("en/write");
        List<Uri[]> answers = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, .png", "video/*", null));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(answers.isEmpty());

        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        Uri clip = Uri.parse("content://com.android.providers.media.documents/document/video%3A2");
        ClipData picked = ClipData.newRawUri(null, photo);
        // The result holds the photo, a file URI, a content URI without authority, the photo again
        // and the video; only the two distinct content URIs with an authority reach the page, in
        // order.
        for (Uri other : new Uri[] {Uri.parse("file:///sdcard/a.png"), Uri.parse("content:/a.png"), photo, clip}) {
            picked.addItem(new ClipData.Item(other));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {photo, clip}, answers.get(0));
    }

    @Test
    public void refusedOrCancelledChoicesAnswerNull() {
        NewsroomActivity login = open("en/login");
        // The login entry refuses file choosing and answers null at once; a save-mode request
        // below is refused the same way.
        List<Uri[]> answers = choose(login, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        NewsroomActivity activity = open("en/write");
        assertNull(choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_SAVE)).get(0));
        // A single MIME type becomes the picker's type, with no EXTRA_MIME_TYPES.
        List<Uri[]> first = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, ".png, image/png"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/png", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        // A second chooser while one is pending is answered null at once; the pending one gets
        // null when the picker is cancelled.
        assertNull(choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN)).get(0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        List<Uri[]> unreadable = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A file URI as the single result is answered with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertNull(unreadable.get(0));
        List<Uri[]> moved = choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The WebView reports another admin page by the time the result arrives, so even a content
        // URI is answered with null.
        shadowOf(web(activity)).pushEntryToHistory(WP + "/wp-admin/edit.php");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertNull(moved.get(0));

        // With no activity to handle the picker, the chooser answers null and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(choose(activity, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN)).get(0));
        assertEquals("The file picker could not open.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksHistoryUnlessFailedAndLeavingTheEditorAsksToSaveTheDraft() {
        NewsroomActivity posts = open("en/posts");
        // With history, back steps back in the WebView instead of finishing.
        shadowOf(web(posts)).setCanGoBack(true);
        posts.onBackPressed();
        assertEquals(1, shadowOf(web(posts)).getGoBackInvocations());
        assertFalse(posts.isFinishing());
        // After a main-page failure, back finishes without calling goBack again.
        client(posts).onReceivedError(web(posts), Request.page(WP + "/wp-admin/edit.php"), failure());
        posts.onBackPressed();
        assertEquals(1, shadowOf(web(posts)).getGoBackInvocations());
        assertTrue(posts.isFinishing());

        NewsroomActivity editor = open("en/write");
        // On an edit page, the header's back button asks before leaving; Stay keeps the screen,
        // and the positive button finishes it once the looper runs its click.
        shadowOf(web(editor)).pushEntryToHistory(WP + "/wp-admin/post.php?post=3&action=edit");
        part(editor, 0).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save your draft before leaving the editor.", shadowOf(dialog).getMessage().toString());
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(editor.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
