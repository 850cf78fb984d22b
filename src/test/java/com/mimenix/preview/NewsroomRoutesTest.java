/*
 * Pins down NewsroomRoutes' rules by example: which /_android/newsroom/<language>/<page> paths map
 * to which WordPress URLs on the site, and which URLs count as admin pages, editorial pages and
 * editorial resources. Each test checks a few accepted inputs, then loops over refused ones,
 * passing each input as the assertion message so that a failure names it.
 */
package com.mimenix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewsroomRoutesTest {
    private static final String SITE = "https://news-site.example";

    @Test
    public void entryMapsEachRouteToItsWordPressPage() {
        NewsroomRoutes.Entry login = NewsroomRoutes.entry("/_android/newsroom/fr/login");
        assertEquals("fr", login.language);
        // The login URL carries the admin page as a percent-encoded redirect_to and the language
        // as a WordPress locale: fr becomes fr_FR here, and en becomes en_US below.
        assertEquals(SITE + "/wp-login.php?redirect_to=https%3A%2F%2Fnews-site.example%2Fwp-admin%2F&wp_lang=fr_FR", login.url);
        assertEquals(SITE + "/wp-login.php?action=lostpassword&wp_lang=en_US",
                NewsroomRoutes.entry("/_android/newsroom/en/recover").url);
        // Dashboard, profile, write and posts carry no wp_lang, unlike login and recover.
        assertEquals(SITE + "/wp-admin/", NewsroomRoutes.entry("/_android/newsroom/ar/dashboard").url);
        assertEquals(SITE + "/wp-admin/profile.php", NewsroomRoutes.entry("/_android/newsroom/ar/profile").url);
        assertEquals(SITE + "/wp-admin/post-new.php", NewsroomRoutes.entry("/_android/newsroom/ar/write").url);
        assertEquals(SITE + "/wp-admin/edit.php", NewsroomRoutes.entry("/_android/newsroom/ar/posts").url);
        // Refused are null, an empty page, a trailing slash, the unlisted language de, an unknown
        // page, the prefix not at the path start, and a path with no page.
        for (String refused : new String[] {null, "/_android/newsroom/ar/", "/_android/newsroom/ar/login/",
                "/_android/newsroom/de/login", "/_android/newsroom/ar/logout", "/x/_android/newsroom/ar/login", "/_android/newsroom/ar"}) {
            assertNull(refused, NewsroomRoutes.entry(refused));
        }
    }

    @Test
    public void adminPageIsTheSiteWpAdminOverPlainHttps() {
        assertTrue(NewsroomRoutes.adminPage(SITE + "/wp-admin"));
        assertTrue(NewsroomRoutes.adminPage("https://NEWS-SITE.example:443/wp-admin/post.php?post=3"));
        // Accepted only over https, with the bare host in any case and no port or 443, and a path
        // of exactly /wp-admin or under /wp-admin/. Refused are a lookalike prefix, user info, dot
        // segments raw or encoded, and a space.
        for (String refused : new String[] {null, "http://news-site.example/wp-admin/", SITE + "/wp-admin-x/",
                SITE + ":8443/wp-admin/", "https://user@news-site.example/wp-admin/", "https://example.org/wp-admin/",
                SITE + "/wp-admin/../wp-admin/", SITE + "/wp-admin/%2e%2e/x", SITE + "/wp-admin/ x"}) {
            assertFalse(String.valueOf(refused), NewsroomRoutes.adminPage(refused));
        }
    }

    @Test
    public void editorialPageIsLoginAdminOrAWholePreviewParameter() {
        assertTrue(NewsroomRoutes.editorialPage(SITE + "/wp-login.php?action=lostpassword"));
        assertTrue(NewsroomRoutes.editorialPage(SITE + "/wp-admin/edit.php"));
        assertTrue(NewsroomRoutes.editorialPage(SITE + "/?p=12&preview=true"));
        assertTrue(NewsroomRoutes.editorialPage(SITE + "/2026/story/?preview=true&nonce=1"));
        // preview must be a whole parameter name with exactly the value true, anywhere in the
        // query, and wp-login.php must be the whole last segment.
        for (String refused : new String[] {SITE + "/", SITE + "/?xpreview=true", SITE + "/?preview=true1",
                SITE + "/?preview=false", "https://example.org/?preview=true", SITE + "/wp-login.php.evil"}) {
            assertFalse(refused, NewsroomRoutes.editorialPage(refused));
        }
    }

    @Test
    public void editorialResourceIsTheSiteOrItsWordPressCdnPaths() {
        assertTrue(NewsroomRoutes.editorialResource(SITE + "/wp-content/uploads/a.png"));
        assertTrue(NewsroomRoutes.editorialResource("https://c0.wp.com/c/6.8/wp-includes/js/jquery.js"));
        assertTrue(NewsroomRoutes.editorialResource("https://i1.wp.com/news-site.example/wp-content/a.png"));
        // Refused are a plugin's sign-in script on the site itself, c0.wp.com paths outside
        // /c/<version>/wp-includes/, the i3 host where i1 passes, and an image path whose first
        // segment is not the site.
        for (String refused : new String[] {SITE + "/wp-content/plugins/google-site-kit/dist/assets/js/sign-in-with-google-a1.js",
                "https://c0.wp.com/p/jetpack/x.js", "https://c0.wp.com/c/6.8/wp-content/x.js",
                "https://i3.wp.com/news-site.example/a.png", "https://i0.wp.com/example.org/news-site.example/a.png",
                "https://example.org/a.js", "http://news-site.example/a.js"}) {
            assertFalse(refused, NewsroomRoutes.editorialResource(refused));
        }
    }
}
