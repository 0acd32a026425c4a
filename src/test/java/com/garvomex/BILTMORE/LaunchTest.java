package com.garvomex.BILTMORE;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheConfiguredSitePageWithItsToolbarHidden() {
        SiteActivity activity = Robolectric.buildActivity(SiteActivity.class).setup().get();
        assertEquals("http://a.portal.example/p/cm.android?version=35&id=1", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
