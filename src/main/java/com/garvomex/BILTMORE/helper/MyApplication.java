package com.garvomex.BILTMORE.helper;

import android.app.Application;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.garvomex.BILTMORE.R;
import com.garvomex.BILTMORE.modal.Site;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SiteActivity's onPageFinished syncs cookies through CookieSyncManager.getInstance()
        CookieSyncManager.createInstance(this);
    }

    public Site getSite() {
        return new Site(getString(R.string.site_name), Integer.parseInt(getString(R.string.site_id)));
    }

    public String getSiteURL() {
        return "http://a.portal.example/p/cm.android?version=" + Build.VERSION.SDK_INT + "&id=" + getSite().SiteID;
    }
}
