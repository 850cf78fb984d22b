/*
 * Maps request paths under the fixed local https origin to asset names below "site", picks a page
 * language from a path's first segment, and chooses a MIME type from a file name's extension; the
 * activity uses all three when serving and routing bundled pages.
 */
package com.mimenix.preview;

final class LocalPaths {
    static final String HOST = "appassets.androidplatform.net";
    static final String ORIGIN = "https://" + HOST;
    static final String SHARE = "/_android/share";

    private LocalPaths() {}

    /**
     * Returns null for any path it refuses: null, not starting with "/", longer than 512
     * characters, holding characters outside letters, digits, ".", "_", "/" and "-", containing
     * "//", or having a "." or ".." segment.
     */
    static String asset(String path) {
        if (path == null || !path.startsWith("/") || path.length() > 512) {
            return null;
        }
        if (path.equals("/")) {
            return "site/index.html";
        }
        if (!path.matches("/[a-zA-Z0-9._/-]+") || path.contains("//")) {
            return null;
        }
        for (String part : path.split("/")) {
            if (part.equals(".") || part.equals("..")) {
                return null;
            }
        }
        // Directory-like paths get an index page, e.g. "/en/" becomes "site/en/index.html" and
        // "/fr/about" becomes "site/fr/about/index.html", while "/css/a.css" keeps its name.
        if (path.endsWith("/")) {
            path += "index.html";
        } else if (!path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            path += "/index.html";
        }
        return "site" + path;
    }

    /**
     * Only an exact "/fr" or "/en" segment counts, so "/french" and a null path both fall back to
     * "ar".
     */
    static String language(String path) {
        if (path == null) {
            return "ar";
        }
        if (path.equals("/fr") || path.startsWith("/fr/")) {
            return "fr";
        }
        if (path.equals("/en") || path.startsWith("/en/")) {
            return "en";
        }
        return "ar";
    }

    /**
     * Compares suffixes in order and falls back to "text/plain".
     */
    static String mime(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        }
        if (name.endsWith(".css")) {
            return "text/css";
        }
        if (name.endsWith(".js")) {
            return "application/javascript";
        }
        if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (name.endsWith(".webp")) {
            return "image/webp";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (name.endsWith(".webmanifest")) {
            return "application/manifest+json";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".xml")) {
            return "application/xml";
        }
        return "text/plain";
    }
}
