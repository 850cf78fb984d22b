/*
 * Finds the launcher activity from the package's launch intent instead of naming MainActivity, and
 * builds it with that intent. It then takes the last URL its WebView was told to load and asks the
 * app's client for that page. It prints the status line and the first twelve body lines, decoded
 * as UTF-8.
 */
package com.mimenix.preview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints the page that it opens
 * as the app serves it. Robolectric's WebView neither fetches nor renders, so this makes the
 * WebView's call into the app's client. Left out of the default test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no launcher activity in the manifest this gives null, and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String address = Shadows.shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl();
        WebResourceResponse page = MainActivityTest.get(activity, Request.page(address));
        System.out.println(launcher.getSimpleName() + " opened " + address);
        System.out.println(page.getStatusCode() + " " + page.getReasonPhrase() + " " + page.getMimeType());
        try (BufferedReader body = new BufferedReader(
                new InputStreamReader(page.getData(), StandardCharsets.UTF_8))) {
            body.lines().limit(12).forEach(System.out::println);
        }
    }
}
