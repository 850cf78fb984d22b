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

    private ActivityController<MainActivity> controller;

    MainActivity launch(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        return (saved == null ? controller.setup() : controller.setup(saved)).get();
    }

    MainActivity launch() {
        return launch(null);
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    static WebResourceResponse get(Activity activity, Request request) {
        return client(activity).shouldInterceptRequest(web(activity), request);
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }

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

    private static Intent confirm(Activity activity) {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertServed(WebResourceResponse response, int status, String mime) {
        assertEquals(status, response.getStatusCode());
        assertEquals(mime, response.getMimeType());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
    }

    @Test
    public void launchOpensTheHomePageOfTheStoredLanguage() throws IOException {
        String[][] cases = {{null, "ar"}, {"fr", "fr"}, {"en", "en"}, {"de", "ar"}};
        for (String[] stored : cases) {
            if (stored[0] != null) store(stored[0]);
            MainActivity activity = launch();
            String address = shadowOf(web(activity)).getLastLoadedUrl();
            assertEquals(SITE + "/" + stored[1] + "/", address);
            WebResourceResponse page = get(activity, Request.page(address));
            assertServed(page, 200, "text/html");
            assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
            assertTrue(body(page).contains("<html lang=\"" + stored[1] + "\""));
        }
    }
}
