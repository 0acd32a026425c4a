package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.MenuTest.link;
import static com.garvomex.BILTMORE.MenuTest.shown;
import static com.garvomex.BILTMORE.MenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    static final String EVENT = "app://event:Garden tour,06/14/2027,10:30,12:00";
    final Intent page = new Intent().putExtra("url", "a.portal.example/p/start").putExtra("win", false);

    Activity[] screens() {
        return new Activity[]{
                Robolectric.buildActivity(SiteActivity.class).setup().get(),
                Robolectric.buildActivity(WebActivity.class, page).setup().get(),
                Robolectric.buildActivity(WebviewActivity.class, page).setup().get()};
    }

    static WebView webView(Activity screen) {
        return screen.findViewById(R.id.wbvw);
    }

    static List<ShadowContentResolver.InsertStatement> inserted() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    static void tapEvent(Activity screen) {
        link(webView(screen), EVENT);
        if (screen instanceof WebActivity) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void assertEvent(ContentValues values) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(values.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("Garden tour", values.getAsString(CalendarContract.Events.TITLE));
        assertEquals(2027, start.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, start.get(Calendar.MONTH));
        assertEquals(14, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        assertEquals(90 * 60000L, values.getAsLong(CalendarContract.Events.DTEND) - start.getTimeInMillis(), 1000);
    }

    @Test
    public void callAsksForThePhoneAndDialsTheNumber() {
        for (Activity screen : screens()) {
            link(webView(screen), "app://call:5551234");
            assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            Intent call = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:5551234", call.getDataString());
        }
    }

    @Test
    public void emailOpensAChooserAddressedToIt() {
        for (Activity screen : screens()) {
            link(webView(screen), "app://email:info@example.org");
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("info@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }

    @Test
    public void eventIsInsertedWithCalendarPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        for (Activity screen : screens()) {
            tapEvent(screen);
        }
        assertEquals(3, inserted().size());
        for (ShadowContentResolver.InsertStatement insert : inserted()) {
            assertEquals(CalendarContract.Events.CONTENT_URI, insert.getUri());
            assertEvent(insert.getContentValues());
        }
    }

    @Test
    public void keptEventIsInsertedOnceThePermissionIsGranted() {
        for (Activity screen : screens()) {
            ShadowToast.reset();
            tapEvent(screen);
            assertEquals(0, inserted().size());
            assertFalse(ShadowToast.showedToast("Garden tour Added to Calendar"));
            assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(screen).getLastRequestedPermission().requestedPermissions[1]);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(1, inserted().size());
            assertEvent(inserted().get(0).getContentValues());
            assertTrue(ShadowToast.showedToast("Garden tour Added to Calendar"));
            inserted().clear();
        }
    }

    @Test
    public void nothingIsInsertedAfterADenial() {
        for (Activity screen : screens()) {
            tapEvent(screen);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        }
        assertEquals(0, inserted().size());
    }

    @Test
    public void winAndPopupOpenWebviewActivityWhoseBackReturns() {
        Activity[] screens = screens();
        for (Activity screen : new Activity[]{screens[0], screens[2]}) {
            link(webView(screen), "app://win:a.portal.example/p/win");
            Intent win = shadowOf(screen).getNextStartedActivity();
            link(webView(screen), "app://popup:a.portal.example/p/popup");
            Intent popup = shadowOf(screen).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), win.getComponent().getClassName());
            assertEquals(WebviewActivity.class.getName(), popup.getComponent().getClassName());

            WebviewActivity winScreen = Robolectric.buildActivity(WebviewActivity.class, win).setup().get();
            assertEquals("http://a.portal.example/p/win", shown(winScreen.webView));
            assertEquals(View.GONE, winScreen.findViewById(R.id.topbar).getVisibility());
            WebviewActivity popupScreen = Robolectric.buildActivity(WebviewActivity.class, popup).setup().get();
            assertEquals("http://a.portal.example/p/popup", shown(popupScreen.webView));
            tap(popupScreen.findViewById(R.id.topbar), "Back");
            assertTrue(popupScreen.isFinishing());
        }
    }

    @Test
    public void closeLoadsItsUrlAndCancelGoesBack() {
        Activity[] screens = screens();
        assertTrue(shadowOf(webView(screens[1])).getWebViewClient().shouldOverrideUrlLoading(webView(screens[1]), "app://close:a.portal.example/p/closed"));
        assertEquals("http://a.portal.example/p/closed", shown(webView(screens[1])));
        link(webView(screens[2]), "app://close:a.portal.example/p/closed");
        assertEquals("http://a.portal.example/p/closed", shown(webView(screens[2])));
        assertFalse(screens[2].isFinishing());
        link(webView(screens[2]), "app://cancel");
        assertTrue(screens[2].isFinishing());
    }

    @Test
    public void sitemapShowsTheSitesSitemap() {
        String[] hosts = {"a.portal.example", "a.sitehost.example", "api.siteservice.example"};
        Activity[] screens = screens();
        for (int i = 0; i < screens.length; i++) {
            link(webView(screens[i]), "app://sitemap");
            assertEquals("http://" + hosts[i] + "/p/mweb_api.sitemap?id=1&device=ANDROID&xlogin=NO", shown(webView(screens[i])));
        }
    }

    @Test
    public void webActivityShowsItsUrlExtra() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals("http://a.portal.example/p/start", shown(web.webView));
        web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "https://a.portal.example/p/start")).setup().get();
        assertEquals("https://a.portal.example/p/start", shown(web.webView));
    }

    @Test
    public void backFromADetailPageShowsTheSitePageElseTheAppCloses() {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        assertFalse(shadowOf(site.webView).getWebViewClient().shouldOverrideUrlLoading(site.webView, "http://a.portal.example/p/cm.site_detail"));
        site.webView.loadUrl("http://a.portal.example/p/cm.site_detail");
        site.onBackPressed();
        assertEquals(SettingsTest.SITE_PAGE, shown(site.webView));
        assertFalse(site.isFinishing());
        site.onBackPressed();
        assertTrue(site.isFinishing());
    }
}
