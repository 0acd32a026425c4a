package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.StandIn.item;
import static com.garvomex.BILTMORE.StandIn.menu;
import static com.garvomex.BILTMORE.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garvomex.BILTMORE.modal.MenuListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static final String NAV = "app://nav:a.portal.example/p/nsec.nav?xid=1";
    SiteActivity site;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.put("p/nsec.nav/xid=1", menu(
                item("Folder", "Estate", "a.portal.example/p/nsec.nav?fid=10"),
                item("Page", "Hours", "a.portal.example/p/cm.site_hours"),
                item("Link", "Tickets", "a.portal.example/p/tickets").replace("</data>", "<backlink>a.portal.example/p/back</backlink></data>"),
                item("Popup", "Map", "a.portal.example/p/map"),
                item("Page", "Guide", "a.portal.example/p/guide.pdf"),
                item("Page", "Shop", "a.portal.example/p/shop").replace("</data>", "<type2>Popup</type2></data>")));
        StandIn.put("p/nsec.nav/fid=10", menu(item("Page", "Gardens", "a.portal.example/p/gardens"),
                item("Folder", "Lawns", "a.portal.example/p/nsec.nav?fid=11")));
        StandIn.put("p/nsec.nav/fid=11", menu(item("Page", "Roses", "a.portal.example/p/roses")));
        site = Robolectric.buildActivity(SiteActivity.class).setup().get();
    }

    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(((MenuListItem) list.getAdapter().getItem(i)).getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    static void link(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String shown(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static void waitForShowing(Supplier<PopupWindow> popup) throws InterruptedException {
        waitFor(() -> popup.get() != null && popup.get().isShowing());
    }

    void openMenu() throws Exception {
        tap(site.findViewById(R.id.toolbar), "Menu");
        waitForShowing(() -> site.popupWindow);
    }

    @Test
    public void menuButtonShowsTheSiteMenu() throws Exception {
        openMenu();
        assertEquals("Estate Hours Tickets Map Guide Shop", labels(site.lstSiteMenu));
    }

    /** Opens Estate, then its Lawns folder, and goes back up a level at a time with back. */
    static void threeLevelsDeepAndBackUp(ListView list, Runnable back) throws Exception {
        list.performItemClick(null, 0, 0);
        waitFor(() -> labels(list).equals("Gardens Lawns"));
        list.performItemClick(null, 1, 0);
        waitFor(() -> labels(list).equals("Roses"));
        back.run();
        assertEquals("Gardens Lawns", labels(list));
        back.run();
        assertEquals("Estate Hours Tickets Map Guide Shop", labels(list));
    }

    @Test
    public void foldersOpenTheirMenusAndBothBacksGoUpALevel() throws Exception {
        openMenu();
        threeLevelsDeepAndBackUp(site.lstSiteMenu, () -> {
            assertEquals(View.VISIBLE, site.btnBack.getVisibility());
            site.btnBack.performClick();
        });
        assertEquals(View.GONE, site.btnBack.getVisibility());

        threeLevelsDeepAndBackUp(site.lstSiteMenu, site::onBackPressed);
        assertTrue(site.popupWindow.isShowing());
        site.onBackPressed();
        assertFalse(site.popupWindow.isShowing());
        assertFalse(site.isFinishing());
    }

    @Test
    public void pageOpensInThePopupAndAPdfAsksForAViewer() throws Exception {
        openMenu();
        site.lstSiteMenu.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, site.webViewPop.getVisibility());
        assertEquals(View.GONE, site.lstSiteMenu.getVisibility());
        assertEquals("http://a.portal.example/p/cm.site_hours", shown(site.webViewPop));

        site.btnBack.performClick();
        site.lstSiteMenu.performItemClick(null, 4, 0);
        Intent viewer = shadowOf(site).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://a.portal.example/p/guide.pdf", shown(site.webViewPop));
    }

    @Test
    public void linkLoadsInTheScreenAndClosesTheMenu() throws Exception {
        openMenu();
        site.lstSiteMenu.performItemClick(null, 2, 0);
        assertEquals("http://a.portal.example/p/tickets", shown(site.webView));
        assertFalse(site.popupWindow.isShowing());
        assertEquals(View.VISIBLE, site.findViewById(R.id.toolbar).getVisibility());
        site.onBackPressed();
        assertTrue(site.isFinishing());
    }

    @Test
    public void popupItemsOpenWebviewActivity() throws Exception {
        openMenu();
        for (int position : new int[]{3, 5}) {
            site.lstSiteMenu.performItemClick(null, position, 0);
            Intent popup = shadowOf(site).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), popup.getComponent().getClassName());
            assertFalse(popup.getBooleanExtra("win", true));
            assertTrue(popup.getStringExtra("url").endsWith(position == 3 ? "a.portal.example/p/map" : "a.portal.example/p/shop"));
        }
    }

    @Test
    public void closeButtonClosesTheMenuAndBackThenLeaves() throws Exception {
        openMenu();
        site.btnDismiss.performClick();
        assertFalse(site.popupWindow.isShowing());
        site.onBackPressed();
        assertTrue(site.isFinishing());
    }

    @Test
    public void aFailedDownloadShowsNothingAndKeepsTheMenu() throws Exception {
        Intent intent = new Intent().putExtra("url", "a.portal.example/p/start").putExtra("win", false);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        for (WebView webView : new WebView[]{site.webView, web.webView, webview.webView}) {
            link(webView, "app://nav:a.portal.example/p/nsec.nav?xid=404");
        }
        waitFor(() -> !site.pDialog.isShowing() && !web.pDialog.isShowing() && !webview.pDialog.isShowing());
        assertNull(site.popupWindow);
        assertNull(web.popupWindow);
        assertNull(webview.popupWindow);

        openMenu();
        StandIn.delete("p/nsec.nav/fid=10");
        site.lstSiteMenu.performItemClick(null, 0, 0);
        waitFor(() -> !site.pDialog.isShowing());
        assertEquals("Estate Hours Tickets Map Guide Shop", labels(site.lstSiteMenu));
        site.onBackPressed();
        assertFalse(site.popupWindow.isShowing());
    }

    @Test
    public void aMenuWithNoItemsShowsNothing() throws Exception {
        StandIn.put("p/nsec.nav/xid=2", menu());
        link(site.webView, "app://nav:a.portal.example/p/nsec.nav?xid=2");
        waitFor(() -> !site.pDialog.isShowing());
        assertNull(site.popupWindow);
    }

    @Test
    public void navLinksShowTheMenuInTheOtherScreens() throws Exception {
        Intent intent = new Intent().putExtra("url", "a.portal.example/p/start").putExtra("win", false);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        link(web.webView, NAV);
        waitForShowing(() -> web.popupWindow);
        assertEquals("Estate Hours Tickets Map Guide Shop", labels(web.lstSiteMenu));
        threeLevelsDeepAndBackUp(web.lstSiteMenu, web.btnBack::performClick);
        web.lstSiteMenu.performItemClick(null, 2, 0);
        assertEquals("http://a.portal.example/p/tickets", shown(web.webView));
        assertFalse(web.popupWindow.isShowing());

        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        link(webview.webView, NAV);
        waitForShowing(() -> webview.popupWindow);
        threeLevelsDeepAndBackUp(webview.lstSiteMenu, webview.btnBack::performClick);
        webview.lstSiteMenu.performItemClick(null, 2, 0);
        assertEquals("http://a.portal.example/p/tickets", shown(webview.webView));
        assertFalse(webview.popupWindow.isShowing());
    }
}
