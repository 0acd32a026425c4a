package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.MenuTest.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.webkit.WebView;

import com.garvomex.BILTMORE.helper.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    final Intent page = new Intent().putExtra("url", "a.portal.example/p/start").putExtra("win", false);
    final DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());

    long stored() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "favorites");
    }

    void addTwice(Activity screen) {
        WebView webView = screen.findViewById(R.id.wbvw);
        link(webView, "app://favorites:add:7:Gardens");
        link(webView, "app://favorites:add:7:Gardens");
        assertEquals("Gardens", db.FavoritefindbyId("7").SiteName);
        assertEquals(1, stored());
        assertEquals("Gardens added to favorites.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        db.getWritableDatabase().delete("favorites", null, null);
    }

    @Test
    public void addStoresTheSiteOnceAndSaysSoInEveryScreen() {
        addTwice(Robolectric.buildActivity(SiteActivity.class).setup().get());
        addTwice(Robolectric.buildActivity(WebActivity.class, page).setup().get());
        addTwice(Robolectric.buildActivity(WebviewActivity.class, page).setup().get());
    }

    @Test
    public void aLinkWithoutIdAndNameStoresNothing() {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        link(site.webView, "app://favorites:add");
        link(site.webView, "app://favorites:add:7");
        assertEquals(0, stored());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
