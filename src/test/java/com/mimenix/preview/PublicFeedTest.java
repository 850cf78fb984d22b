package com.mimenix.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import newssite.NewsSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3 against the stand-in news site that the build starts (stubs/newssite), then PublicFeed's rules. */
@RunWith(RobolectricTestRunner.class)
public class PublicFeedTest {
    private static final String SITE = MainActivityTest.SITE;

    private static Activity launch() {
        // setup() takes the activity through create, start and resume, so its WebView and client
        // exist before any request is passed in.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pageGetsTheSiteFeedAndUpdateManifest() throws IOException {
        Activity activity = launch();
        WebResourceResponse feed = MainActivityTest.get(activity, Request.subresource(SITE + "/_android/feed/fr.xml"));
        assertEquals(200, feed.getStatusCode());
        assertEquals("application/xml", feed.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/newssite/fr.xml")), feed.getData().readAllBytes());
        WebResourceResponse update = MainActivityTest.get(activity, Request.subresource(SITE + "/_android/update.json"));
        assertEquals(200, update.getStatusCode());
        assertEquals("application/json", update.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/newssite/update.json")), update.getData().readAllBytes());
    }

    @Test
    public void onlyQuerylessSubresourcesAreFeedsAndAFailedSiteGives503() throws Exception {
        Activity activity = launch();
        // Only a subresource with no query and a listed language is a feed. A main-frame page
        // load, a query string and the unlisted de all give 404.
        assertEquals(404, MainActivityTest.get(activity, Request.page(SITE + "/_android/feed/ar.xml")).getStatusCode());
        assertEquals(404, MainActivityTest.get(activity, Request.subresource(SITE + "/_android/feed/ar.xml?x=1")).getStatusCode());
        assertEquals(404, MainActivityTest.get(activity, Request.subresource(SITE + "/_android/feed/de.xml")).getStatusCode());
        // A site whose certificate is not trusted fails like one that is down.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A TLS context with an empty trust manager array trusts no server, so every handshake
        // fails. It becomes the process default, and the finally block puts the old factory back
        // so that later tests still reach the site.
        SSLContext trustingNothing = SSLContext.getInstance("TLS");
        trustingNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNothing.getSocketFactory());
        try {
            WebResourceResponse feed = MainActivityTest.get(activity, Request.subresource(SITE + "/_android/feed/en.xml"));
            assertEquals(503, feed.getStatusCode());
            assertEquals("text/plain", feed.getMimeType());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }

    @Test
    public void downloadRefusesAWrongReply() throws Exception {
        // Port 0 lets the system pick a free port. The handler chooses the status, type and size
        // from words in the request path.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(NewsSite.tls(Path.of("stubs/newssite/news-site.p12")));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The sizes straddle the cap: 8192 bytes is accepted below and 8193 is refused.
            int size = path.contains("8193") ? 8193 : path.contains("8192") ? 8192 : 10;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html"
                    : path.startsWith("/json") ? "Application/JSON; charset=UTF-8" : "text/xml");
            exchange.getResponseHeaders().set("Location", "/feed");
            // Bodies sent chunked have no length, so only the read loop can hold the cap.
            exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : path.startsWith("/moved") ? 302 : 200,
                    path.contains("chunked") ? 0 : size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size]);
            }
        });
        server.start();
        String origin = "https://news-site.example:" + server.getAddress().getPort();
        try {
            assertEquals(10, PublicFeed.download(origin + "/feed").length);
            assertEquals(8192, PublicFeed.download(origin + "/json-8192.json").length);
            // Refused are a 500, a 302 even with a Location, an HTML type, a JSON type on a
            // non-.json path, an XML type on a .json path, and 8193 bytes both with a declared
            // length and chunked.
            for (String refused : new String[] {"/error/feed", "/moved/feed", "/html/feed", "/json/feed",
                    "/feed.json", "/json-8193.json", "/json-8193-chunked.json"}) {
                assertThrows(refused, IOException.class, () -> PublicFeed.download(origin + refused));
            }
        } finally {
            server.stop(0);
        }
    }
}
