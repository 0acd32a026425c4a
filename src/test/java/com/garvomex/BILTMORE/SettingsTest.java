package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.MenuTest.link;
import static com.garvomex.BILTMORE.MenuTest.shown;
import static com.garvomex.BILTMORE.MenuTest.tap;
import static com.garvomex.BILTMORE.StandIn.settings;
import static com.garvomex.BILTMORE.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The page SiteActivity shows as its home; UserUpdateTest also uses it for cookies and
     * page-loaded callbacks.
     */
    static final String SITE_PAGE = "http://a.portal.example/p/cm.android?version=35&id=1";
    final Intent page = new Intent().putExtra("url", "a.portal.example/p/start").putExtra("win", false);

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // The server answers GET /p/mweb_api.global?id=1 from the file p/mweb_api.global/id=1, so
        // each id gets its own HOME_URL.
        StandIn.put("p/mweb_api.global/id=1", settings("http://a.portal.example/p/home1"));
        StandIn.put("p/mweb_api.global/id=5", settings("http://a.portal.example/p/home5"));
    }

    static void linkShows(WebView webView, String url, String expected) throws InterruptedException {
        link(webView, url);
        waitFor(() -> expected.equals(shown(webView)));
    }

    @Test
    public void siteLinkShowsThatSitesHomeInEveryScreen() throws Exception {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        linkShows(site.webView, "app://site:5", "http://a.portal.example/p/home5");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        linkShows(web.webView, "app://site:5", "http://a.portal.example/p/home5");
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        linkShows(webview.webView, "app://site:5", "http://a.portal.example/p/home5");
    }

    @Test
    public void homeLinkShowsTheAppsOwnSiteHome() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        linkShows(web.webView, "app://home", "http://a.portal.example/p/home1");
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        linkShows(webview.webView, "app://home", "http://a.portal.example/p/home1");
    }

    @Test
    public void homeLinkAndButtonReloadTheSitePage() throws Exception {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        // Loading another page first makes the check prove a reload, and the result is checked at
        // once, without waiting on the server.
        site.webView.loadUrl("http://a.portal.example/p/other");
        link(site.webView, "app://home");
        assertEquals(SITE_PAGE, shown(site.webView));
        site.webView.loadUrl("http://a.portal.example/p/other");
        // The toolbar's Home item must land on the same page as the link.
        tap(site.findViewById(R.id.toolbar), "Home");
        assertEquals(SITE_PAGE, shown(site.webView));
    }
}
