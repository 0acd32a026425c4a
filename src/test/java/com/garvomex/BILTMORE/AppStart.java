package com.garvomex.BILTMORE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under Robolectric, its host here: runs the launcher as the device would and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.wbvw)).getLastLoadedUrl());
        System.out.println("toolbar: " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
