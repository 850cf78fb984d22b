// Stand-in for the public news site that PublicFeed reads (https://news-site.example), which cannot
// be had here. It serves the three RSS feeds and the app's update manifest from the files beside it
// over HTTPS on this machine's loopback port 443, with its own certificate (news-site.p12).
package newssite;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class NewsSite {
    private static final Map<String, String[]> PATHS = Map.of(
            "/feed", new String[] {"ar.xml", "application/rss+xml; charset=UTF-8"},
            "/fr/feed", new String[] {"fr.xml", "application/rss+xml; charset=UTF-8"},
            "/en/feed", new String[] {"en.xml", "application/rss+xml; charset=UTF-8"},
            "/downloads/news-site-android.json", new String[] {"update.json", "application/json"});

    private NewsSite() {}

    public static void main(String[] args) throws Exception {
        Path files = Path.of(args[0]);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(tls(files.resolve("news-site.p12")));
        server.createContext("/", exchange -> {
            // Every path except these four gives 404 here, though the real site also serves
            // WordPress pages such as /wp-login.php and /wp-admin/, which NewsroomRoutes opens.
            String[] file = "GET".equals(exchange.getRequestMethod())
                    ? PATHS.get(exchange.getRequestURI().getPath()) : null;
            byte[] body = file == null ? new byte[0] : Files.readAllBytes(files.resolve(file[0]));
            if (file != null) exchange.getResponseHeaders().set("Content-Type", file[1]);
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("news-site stand-in on https://news-site.example (loopback:443)");
    }

    /** The site's own certificate, which the app's trust store (-Djavax.net.ssl.trustStore) holds. */
    public static HttpsConfigurator tls(Path store) throws IOException, GeneralSecurityException {
        char[] password = "news-site".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return new HttpsConfigurator(context);
    }
}
