/*
 * Checks that a finished page load in SiteActivity sends the user from the TABLETUSER cookie to
 * the server, under the registration id stored in MyPref. setUp clears users/dev9, opens the
 * activity and sets the cookie. pageLoaded calls the WebView's client directly.
 */
package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserUpdateTest {

    SiteActivity site;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Cleared each time, so a file from an earlier test can't satisfy the wait or break
        // assertNull.
        StandIn.delete("users/dev9");
        site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        CookieManager.getInstance().setCookie(SettingsTest.SITE_PAGE, "TABLETUSER=u42,guest");
    }

    void pageLoaded() {
        shadowOf(site.webView).getWebViewClient().onPageFinished(site.webView, SettingsTest.SITE_PAGE);
    }

    @Test
    public void aLoadedPageSendsTheDevicesUser() throws Exception {
        site.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString(SiteActivity.PROPERTY_REG_ID, "dev9").commit();
        pageLoaded();
        waitFor(() -> StandIn.read("users/dev9") != null);
        // Only u42, the part of the cookie value before the comma, reaches the server.
        assertEquals("u42", StandIn.read("users/dev9"));
    }

    @Test
    public void withoutARegistrationIdNothingIsSent() throws Exception {
        pageLoaded();
        assertTrue(ShadowLog.getLogsForTag("update userid").isEmpty());
        assertNull(StandIn.read("users/dev9"));
    }
}
