/*
 * Maps app paths to fixed public URLs on the site and downloads one of them over HTTPS, returning
 * the raw body bytes. address() picks the URL, and download() fetches it without redirects or
 * caching, then checks status, content type and size before reading. The JSON update manifest is
 * capped at 8 KiB and the feeds at MAX_BYTES.
 */
package com.mimenix.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** Fetches one fixed public site resource and returns the response body. */
final class PublicFeed {
    static final String PREFIX = "/_android/feed/";
    private static final String ORIGIN = "https://news-site.example";
    private static final int MAX_BYTES = 1024 * 1024;

    /** App path of the update manifest. */
    static final String UPDATE = "/_android/update.json";

    private PublicFeed() {}

    static String address(String appPath) {
        // Comparing from the constant side makes a null appPath safe here; the switch below needs
        // the explicit null check because switching on a null String throws.
        if (UPDATE.equals(appPath)) {
            return ORIGIN + "/downloads/news-site-android.json";
        }
        if (appPath == null) return null;
        switch (appPath) {
            case PREFIX + "ar.xml": return ORIGIN + "/feed";
            case PREFIX + "fr.xml": return ORIGIN + "/fr/feed";
            case PREFIX + "en.xml": return ORIGIN + "/en/feed";
        }
        return null;
    }

    static byte[] download(String address) throws IOException {
        // The manifest is recognised by its ".json" suffix; the feed addresses have none.
        boolean manifest = address.endsWith(".json");
        int limit = manifest ? 8 * 1024 : MAX_BYTES;
        // The address must be HTTPS, since the connection is cast to HttpsURLConnection.
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check below instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5500);
            connection.setReadTimeout(5500);
            connection.setRequestProperty(
                    "User-Agent", "NewsSite-Android/1.0 (public data reader)");
            connection.setRequestProperty(
                    "Accept",
                    manifest
                            ? "application/json"
                            : "application/rss+xml, application/xml, text/xml");
            if (manifest) {
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            // Public request: send no cookies.
            connection.setRequestProperty("Cookie", "");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Public data unavailable");
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and case folded, so "Application/JSON; charset=UTF-8" becomes
            // "application/json".
            String accepted = contentType == null
                    ? ""
                    : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            boolean validType = manifest
                    ? "application/json".equals(accepted)
                    : "application/rss+xml".equals(accepted)
                    || "application/xml".equals(accepted)
                    || "text/xml".equals(accepted);
            if (!validType) {
                throw new IOException("Unexpected content type");
            }
            // getContentLength() returns -1 when the length is unknown, so such responses pass
            // here and the read loop enforces the cap.
            if (connection.getContentLength() > limit) {
                throw new IOException("Public data too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checking before writing keeps output within the limit: for the manifest,
                    // 8192 bytes in total succeed and one more byte throws.
                    if (output.size() + read > limit) {
                        throw new IOException("Public data too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on success and on every thrown IOException.
            connection.disconnect();
        }
    }

}
