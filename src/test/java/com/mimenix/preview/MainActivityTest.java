/*
 * Drives MainActivity under Robolectric through the WebViewClient it installs, calling
 * shouldInterceptRequest, shouldOverrideUrlLoading and onPageFinished directly with Request
 * objects instead of loading real pages. Requests to LocalPaths.ORIGIN are answered from the
 * bundled site assets. Taps are split into share, outside link, APK download and newsroom routes,
 * and each is checked by the intent or dialog it produces. The language lives in the "preview"
 * shared preferences under "language": launches read it, finished local pages write it, and dialog
 * texts follow it. Several tests reuse one activity, so intents and dialogs are read back in the
 * order the taps made them.
 */
package com.mimenix.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = LocalPaths.ORIGIN;
    private static final String APK = "https://samplenews.example/downloads/samplenews-android-1.4.2.apk";

    /**
     * Holds the controller of the latest launch so a test can save its instance state and relaunch
     * from the bundle.
     */
    private ActivityController<MainActivity> controller;

    MainActivity launch(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup(saved) passes the bundle through creation and restore, which is how the back test
        // checks that the WebView page survives a relaunch.
        return (saved == null ? controller.setup() : controller.setup(saved)).get();
    }

    MainActivity launch() {
        return launch(null);
    }

    /**
     * Relies on the WebView being the first child of the content frame; every helper below reaches
     * the client through it.
     */
    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * Calls the interceptor as the WebView would; a null return would leave the request to the
     * network, but every local request here expects a response.
     */
    static WebResourceResponse get(Activity activity, Request request) {
        return client(activity).shouldInterceptRequest(web(activity), request);
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    /**
     * True means the client consumed the navigation itself; false lets the WebView load it.
     */
    static boolean tap(Activity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(web(activity), Request.tap(url));
    }

    private static void store(String language) {
        RuntimeEnvironment.getApplication().getSharedPreferences("preview", Context.MODE_PRIVATE)
                .edit().putString("language", language).commit();
    }

    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preview", Context.MODE_PRIVATE)
                .getString("language", null);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicking the positive button only queues its listener on the main looper, so the looper is
     * idled before reading the activity that the confirmation started; null means nothing started.
     */
    private static Intent confirm(Activity activity) {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every answer, including the 403, 404 and 405 ones, is expected to carry the no-store and
     * nosniff headers.
     */
    private static void assertServed(WebResourceResponse response, int status, String mime) {
        assertEquals(status, response.getStatusCode());
        assertEquals(mime, response.getMimeType());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
    }

    @Test
    public void launchOpensTheHomePageOfTheStoredLanguage() throws IOException {
        // The null case must stay first, because store skips null and nothing is stored yet only
        // at the start; an unknown stored value such as de falls back to ar.
        String[][] cases = {{null, "ar"}, {"fr", "fr"}, {"en", "en"}, {"de", "ar"}};
        for (String[] stored : cases) {
            if (stored[0] != null) store(stored[0]);
            MainActivity activity = launch();
            String address = shadowOf(web(activity)).getLastLoadedUrl();
            assertEquals(SITE + "/" + stored[1] + "/", address);
            WebResourceResponse page = get(activity, Request.page(address));
            assertServed(page, 200, "text/html");
            // Pages carry a Content-Security-Policy that limits scripts to the same origin, while
            // the script file below carries none.
            assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
            assertTrue(body(page).contains("<html lang=\"" + stored[1] + "\""));
        }
    }

    @Test
    public void servesEachPageAndFileOfTheBundledSite() throws IOException {
        MainActivity activity = launch();
        // The bare root and an explicit index.html are served as pages too, matching
        // LocalPaths.asset, which turns a folder path into its index.html.
        for (String page : new String[] {"/", "/ar/", "/fr/", "/en/", "/ar/not-found/", "/fr/not-found/",
                "/en/not-found/index.html"}) {
            WebResourceResponse response = get(activity, Request.page(SITE + page));
            assertServed(response, 200, "text/html");
            assertEquals("no-referrer", response.getResponseHeaders().get("Referrer-Policy"));
        }
        WebResourceResponse script = get(activity, Request.subresource(SITE + "/app.js"));
        assertServed(script, 200, "application/javascript");
        assertEquals("UTF-8", script.getEncoding());
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));
        // The script body must equal the asset file byte for byte, read through the activity's own
        // AssetManager.
        assertEquals(new String(activity.getAssets().open("site/app.js").readAllBytes(), UTF_8), body(script));
    }

    @Test
    public void refusesWhatTheSiteDoesNotServe() throws IOException {
        MainActivity activity = launch();
        // A missing page-like path gets the not-found page of its language, other paths an empty body.
        String[][] pages = {{"/fr/missing/", "Page introuvable"}, {"/en/gone.html", "Page not found"},
                {"/fr/../en/", "Page introuvable"}};
        for (String[] page : pages) {
            WebResourceResponse response = get(activity, Request.page(SITE + page[0]));
            assertServed(response, 404, "text/html");
            assertTrue(body(response).contains(page[1]));
        }
        WebResourceResponse file = get(activity, Request.subresource(SITE + "/fr/missing.css"));
        assertServed(file, 404, "text/plain");
        assertEquals("", body(file));
        // The share route is handled only as a tap, so loading it as a page finds nothing to
        // serve.
        assertEquals(404, get(activity, Request.page(SITE + LocalPaths.SHARE)).getStatusCode());
        assertEquals(403, get(activity, Request.page("https://example.org/ar/")).getStatusCode());
        // Naming the default port explicitly is refused with 403 too, so the authority must match
        // the origin exactly.
        assertEquals(403, get(activity, Request.page(SITE + ":443/ar/")).getStatusCode());
        // Only GET is served; another method gets 405 with its reason phrase even for a page that
        // exists.
        WebResourceResponse post = get(activity, Request.page(SITE + "/ar/").method("POST"));
        assertServed(post, 405, "text/plain");
        assertEquals("Method Not Allowed", post.getReasonPhrase());
    }

    @Test
    public void finishedLocalPageSetsTheLanguageOfTheNextLaunchAndItsDialogs() {
        MainActivity first = launch();
        // Finishing /en/stories/ stores en, which both the next launch's home page and its
        // outside-link dialog then use.
        client(first).onPageFinished(web(first), SITE + "/en/stories/");
        MainActivity next = launch();
        assertEquals(SITE + "/en/", shadowOf(web(next)).getLastLoadedUrl());
        tap(next, "https://example.org/");
        assertEquals("Open a link outside the app?", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void onlyLocalPagesStoreTheirLanguage() {
        MainActivity activity = launch();
        // A page on another host leaves the preference unset; a local path whose first segment is
        // not exactly fr or en stores ar, and /fr without a slash stores fr.
        client(activity).onPageFinished(web(activity), "https://example.org/fr/");
        assertNull(stored());
        client(activity).onPageFinished(web(activity), SITE + "/french/");
        assertEquals("ar", stored());
        client(activity).onPageFinished(web(activity), SITE + "/fr");
        assertEquals("fr", stored());
    }

    @Test
    public void shareLinkOpensTheChooserWithTheStory() {
        MainActivity activity = launch();
        String story = "https://samplenews.example/fr/2026/12/meteo/";
        // Story and title are percent-encoded so the & in the title stays inside the title
        // parameter instead of starting a new one.
        assertTrue(tap(activity, SITE + LocalPaths.SHARE + "?url=" + Uri.encode(story)
                + "&title=" + Uri.encode("Fortes pluies & vent")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text SEND whose text is the story URL and whose title and
        // subject both get the decoded title.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(story, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Fortes pluies & vent", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Fortes pluies & vent", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareTakesOnlyHttpsStoriesOfTheSiteAndBoundsTheTitle() {
        MainActivity activity = launch();
        String share = SITE + LocalPaths.SHARE + "?url=";
        // Rejected stories: plain http, another host, and a URL 1827 characters long; each tap is
        // still consumed.
        String longStory = "https://samplenews.example/" + "a".repeat(1800);
        for (String bad : new String[] {"http://samplenews.example/x", "https://example.org/x", longStory}) {
            assertTrue(tap(activity, share + Uri.encode(bad)));
        }
        // A share link with no url parameter is consumed as well, and none of these taps started
        // anything.
        assertTrue(tap(activity, SITE + LocalPaths.SHARE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(activity, share + Uri.encode("https://samplenews.example/x"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // With no title parameter the title defaults to SAMPLENEWS; a 400-character title is cut
        // to its first 300 characters.
        assertEquals("SAMPLENEWS", send.getStringExtra(Intent.EXTRA_TITLE));
        tap(activity, share + Uri.encode("https://samplenews.example/x") + "&title=" + "t".repeat(400));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("t".repeat(300), send.getStringExtra(Intent.EXTRA_TITLE));

        // checkActivities(true) makes Robolectric throw when no activity resolves the intent, so
        // the failed chooser start must turn into the bilingual toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, share + Uri.encode("https://samplenews.example/x"));
        assertEquals("تعذّرت مشاركة الرابط. / Could not share this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideLinkAsksWithItsHostThenOpensTheBrowser() {
        store("fr");
        MainActivity activity = launch();
        // With fr stored, the dialog is in French and its message shows only the host, not the
        // path or query.
        Uri outside = Uri.parse("https://example.org/story?id=7");
        assertTrue(tap(activity, outside.toString()));
        AlertDialog dialog = dialog();
        assertEquals("Ouvrir un lien hors de l’application ?", shadowOf(dialog).getTitle().toString());
        assertEquals("example.org", shadowOf(dialog).getMessage().toString());
        assertEquals("Ouvrir", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Rester dans l’application", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The confirmed intent carries the exact URI and the BROWSABLE category.
        Intent view = confirm(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void outsideLinksNeedATapOnAnHttpsLinkAndABrowser() {
        MainActivity activity = launch();
        WebViewClient client = client(activity);
        // A navigation that is not a tap, or a tapped POST, is consumed without any dialog.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), Request.page("https://example.org/")));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), Request.tap("https://example.org/").method("POST")));
        // Plain http, user info and a non-default port are consumed silently as well; no dialog
        // has been shown after any of these.
        for (String url : new String[] {"http://example.org/", "https://user@example.org/", "https://example.org:8443/"}) {
            assertTrue(tap(activity, url));
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A link into the bundled site is left to the WebView.
        assertFalse(tap(activity, SITE + "/fr/"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The explicit default port is accepted here, unlike on the local origin; with no language
        // stored the dialog uses the default ar, and confirming with no browser gives a toast
        // instead of an intent.
        tap(activity, "https://example.org:443/");
        assertEquals("فتح رابط خارج التطبيق؟", shadowOf(dialog()).getTitle().toString());
        assertNull(confirm(activity));
        assertEquals("لا يوجد متصفح لفتح الرابط. / No browser available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void officialApkAsksWithTheDownloadDialogThenOpensTheBrowser() {
        store("en");
        MainActivity activity = launch();
        assertTrue(tap(activity, APK));
        AlertDialog dialog = dialog();
        assertEquals("Download SAMPLENEWS", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Your browser will download the file from samplenews.example."));
        assertEquals("Open browser", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Intent view = confirm(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(APK), view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void onlyTheExactApkAddressGetsTheDownloadDialog() {
        store("en");
        MainActivity activity = launch();
        // Near misses of the APK address: a query, a fragment, the explicit default port, another
        // host and a different file name all get the ordinary outside-link dialog.
        for (String other : new String[] {APK + "?v=2", APK + "#x", "https://samplenews.example:443/downloads/samplenews-android-1.4.2.apk",
                "https://downloads.example/downloads/samplenews-android-1.4.2.apk",
                "https://samplenews.example/downloads/samplenews-android-1.4.123456.apk"}) {
            assertTrue(tap(activity, other));
            // The URL is the failure message so a failing case names itself.
            assertEquals(other, "Open a link outside the app?", shadowOf(dialog()).getTitle().toString());
        }
    }

    @Test
    public void homePageNewsroomLinksStartTheNewsroomWithTheirEntry() throws IOException {
        MainActivity activity = launch();
        for (String language : new String[] {"ar", "fr", "en"}) {
            String page = body(get(activity, Request.page(SITE + "/" + language + "/")));
            List<String> links = new ArrayList<>();
            // Collects every newsroom link on the served home page; each of the three languages
            // must offer six.
            Matcher link = Pattern.compile("href=\"(/_android/newsroom/[^\"]*)\"").matcher(page);
            while (link.find()) links.add(link.group(1));
            assertEquals(6, links.size());
            for (String path : links) {
                assertTrue(tap(activity, SITE + path));
                // Each tap starts NewsroomActivity with the link path itself as the ENTRY extra,
                // which NewsroomActivity then checks against its routes.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(NewsroomActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(path, started.getStringExtra(NewsroomActivity.ENTRY));
            }
        }
    }

    @Test
    public void newsroomLinksNeedATapWithNoQueryOnAKnownRoute() {
        MainActivity activity = launch();
        String login = SITE + "/_android/newsroom/en/login";
        // A newsroom link reached without a tap is consumed, as are a known route with a query or
        // fragment and an unknown route; none of them starts the newsroom.
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), Request.page(login)));
        for (String url : new String[] {login + "?next=1", login + "#top", SITE + "/_android/newsroom/en/settings"}) {
            assertTrue(tap(activity, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWalksTheHistoryThenLeavesAndTheViewStateIsRestored() {
        MainActivity activity = launch();
        // Pushing an entry and allowing back makes onBackPressed call goBack once instead of
        // finishing.
        shadowOf(web(activity)).pushEntryToHistory(SITE + "/fr/");
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        Bundle saved = new Bundle();
        // The controller still belongs to the first activity here, so the bundle holds its WebView
        // state and the relaunch must show the same page.
        controller.saveInstanceState(saved);
        MainActivity restored = launch(saved);
        assertEquals(SITE + "/fr/", web(restored).getUrl());

        // With no history left, back finishes the activity.
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
