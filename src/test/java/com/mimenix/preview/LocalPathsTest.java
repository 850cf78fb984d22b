/*
 * Checks the three pure helpers of LocalPaths by value: mapping a URL path to an asset name under
 * site/, picking the language from the first path segment, and choosing a MIME type from a file
 * suffix.
 */
package com.mimenix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocalPathsTest {
    @Test
    public void assetStaysUnderTheSiteFolder() {
        assertEquals("site/index.html", LocalPaths.asset("/"));
        assertEquals("site/fr/index.html", LocalPaths.asset("/fr/"));
        assertEquals("site/fr/a/index.html", LocalPaths.asset("/fr/a"));
        assertEquals("site/fr/app.css", LocalPaths.asset("/fr/app.css"));
        // The length bound is inclusive at a path of 512 characters: one slash plus 511 letters is
        // mapped, and one more letter is refused below.
        assertEquals("site/" + "a".repeat(511) + "/index.html", LocalPaths.asset("/" + "a".repeat(511)));
        // Each refused input gives null: no leading slash, an empty or dot segment, or dots
        // written percent-encoded.
        for (String refused : new String[] {null, "fr/", "/" + "a".repeat(512), "/fr//a", "/fr/./a", "/fr/..", "/fr/%2e%2e/"}) {
            assertNull(refused, LocalPaths.asset(refused));
        }
    }

    @Test
    public void languageIsFrOrEnOnlyForTheirWholeFirstSegment() {
        assertEquals("fr", LocalPaths.language("/fr"));
        assertEquals("fr", LocalPaths.language("/fr/x/"));
        assertEquals("en", LocalPaths.language("/en/"));
        assertEquals("ar", LocalPaths.language("/french/"));
        assertEquals("ar", LocalPaths.language("/x/fr/"));
        assertEquals("ar", LocalPaths.language(null));
    }

    @Test
    public void mimeFollowsTheSuffix() {
        assertEquals("text/html", LocalPaths.mime("site/index.html"));
        assertEquals("application/manifest+json", LocalPaths.mime("site/app.webmanifest"));
        assertEquals("application/json", LocalPaths.mime("site/a.json"));
        assertEquals("font/woff2", LocalPaths.mime("site/a.woff2"));
        assertEquals("image/svg+xml", LocalPaths.mime("site/a.svg"));
        // Suffixes outside the known list, even the short .htm, fall back to text/plain.
        assertEquals("text/plain", LocalPaths.mime("site/a.htm"));
    }
}
