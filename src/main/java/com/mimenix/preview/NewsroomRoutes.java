/*
 * Turns app paths of the form PREFIX + language + "/" + page into absolute sign-in or admin URLs
 * on the fixed HOST, and decides whether an address is an admin page, an editorial page or an
 * allowed editorial resource. Each of the three checks first passes the address through https(),
 * which returns a parsed URI only for plain HTTPS addresses with a host, then applies its own host
 * and path rules. There is no mutable state, only constants shared by the methods.
 */
package com.mimenix.preview;

import java.net.URI;

/** Maps app newsroom paths to WordPress sign-in and admin pages and checks editorial URLs. */
final class NewsroomRoutes {
    static final String PREFIX = "/_android/newsroom/";
    static final String HOST = "news-site.example";
    private static final String ORIGIN = "https://" + HOST;
    private static final String LOGIN = ORIGIN + "/wp-login.php";

    static final class Entry {
        final String language;
        final String url;

        Entry(String language, String url) {
            this.language = language;
            this.url = url;
        }
    }

    private NewsroomRoutes() {}

    static Entry entry(String appPath) {
        // A null or foreign path yields null rather than an Entry.
        if (appPath == null || !appPath.startsWith(PREFIX)) return null;
        String relative = appPath.substring(PREFIX.length());
        // The -1 limit keeps trailing empty parts, so "fr/login/" splits into three parts and is
        // rejected, as is "fr" alone.
        String[] parts = relative.split("/", -1);
        if (parts.length != 2) return null;
        String language = parts[0];
        final String locale;
        // Only three languages are accepted, and each maps to the locale sent as wp_lang; for
        // example "/_android/newsroom/fr/login" gives locale fr_FR.
        switch (language) {
            case "ar": locale = "ar"; break;
            case "fr": locale = "fr_FR"; break;
            case "en": locale = "en_US"; break;
            default: return null;
        }
        String page = parts[1];
        final String destination;
        switch (page) {
            case "login":
                // redirect_to holds the percent-encoded admin root, so the fr example above yields
                // LOGIN?redirect_to=https%3A%2F%2Fnews-site.example%2Fwp-admin%2F&wp_lang=fr_FR.
                destination = LOGIN
                        + "?redirect_to="
                        + "https%3A%2F%2F"
                        + HOST
                        + "%2Fwp-admin%2F"
                        + "&wp_lang="
                        + locale;
                break;
            case "recover":
                destination = LOGIN
                        + "?action=lostpassword"
                        + "&wp_lang="
                        + locale;
                break;
            // Admin pages carry no locale; the language survives only in the returned Entry.
            case "dashboard":
                destination = ORIGIN + "/wp-admin/";
                break;
            case "profile":
                destination = ORIGIN + "/wp-admin/profile.php";
                break;
            case "write":
                destination = ORIGIN + "/wp-admin/post-new.php";
                break;
            case "posts":
                destination = ORIGIN + "/wp-admin/edit.php";
                break;
            default:
                return null;
        }
        return new Entry(language, destination);
    }

    /**
     * Returns the parsed URI or null, and never throws for malformed input because
     * IllegalArgumentException from URI.create is caught.
     */
    private static URI https(String address) {
        if (address == null) return null;
        try {
            URI uri = URI.create(address);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                return null;
            }
            String path = uri.getPath();
            if (path == null || path.indexOf('\\') >= 0) return null;
            // Any "." or ".." segment anywhere in the decoded path rejects the address.
            for (String segment : path.split("/")) {
                if (".".equals(segment) || "..".equals(segment)) return null;
            }
            return uri;
        } catch (IllegalArgumentException invalidUri) {
            return null;
        }
    }

    private static boolean adminPath(String path) {
        // Requiring an exact match or a trailing slash keeps paths like "/wp-adminx" out.
        return "/wp-admin".equals(path) || path.startsWith("/wp-admin/");
    }

    static boolean adminPage(String address) {
        URI uri = https(address);
        return uri != null
                && HOST.equalsIgnoreCase(uri.getHost())
                && adminPath(uri.getPath());
    }

    static boolean editorialPage(String address) {
        URI uri = https(address);
        if (uri == null || !HOST.equalsIgnoreCase(uri.getHost())) return false;
        String path = uri.getPath();
        if ("/wp-login.php".equals(path) || adminPath(path)) {
            return true;
        }
        String query = uri.getRawQuery();
        // preview=true must be a whole &-separated parameter: "p=5&preview=true" matches, while
        // "xpreview=true" or "preview=true1" do not.
        return query != null && query.matches("(?:[^&]*&)*preview=true(?:&[^&]*)*");
    }

    static boolean editorialResource(String address) {
        URI uri = https(address);
        if (uri == null) return false;
        String host = uri.getHost();
        String path = uri.getPath();
        // Same-host resources are all allowed except those under the Site Kit Google sign-in
        // script prefix.
        if (HOST.equalsIgnoreCase(host)) {
            return !path.startsWith(
                    "/wp-content/plugins/google-site-kit/dist/assets/js/sign-in-with-google-");
        }
        if ("c0.wp.com".equalsIgnoreCase(host)) {
            // c0.wp.com resources pass only under one version-like segment followed by wp-admin or
            // wp-includes.
            return path.matches("/c/[^/]+/wp-(?:admin|includes)/.+");
        }
        // The image proxy hosts pass only for paths that start with "/" + HOST + "/", i.e. images
        // of this site.
        return ("i0.wp.com".equalsIgnoreCase(host)
                || "i1.wp.com".equalsIgnoreCase(host)
                || "i2.wp.com".equalsIgnoreCase(host))
                && path.startsWith("/" + HOST + "/");
    }
}
