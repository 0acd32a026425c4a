package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.MenuTest.link;
import static com.garvomex.BILTMORE.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.delete("uploads/42");
    }

    /** Follows SiteActivity's app://file link to FileUploadActivity, and hands its chooser the result. */
    static FileUploadActivity choose(int result, Intent data) {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        link(site.webView, "app://file:upload:42~form");
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
        Intent chooser = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(upload).receiveResult(chooser, result, data);
        return upload;
    }

    @Test
    public void aChosenFileReachesTheServerUnderItsId() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "minutes of the meeting".getBytes());
        FileUploadActivity upload = choose(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(upload::isFinishing);
        assertEquals("minutes of the meeting", StandIn.read("uploads/42"));
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledChoiceSendsNothing() throws Exception {
        assertTrue(choose(Activity.RESULT_CANCELED, null).isFinishing());
        assertNull(StandIn.read("uploads/42"));
    }

    @Test
    public void webviewAsksForItsAccessAndHandsThePickedFileToThePage() {
        Intent page = new Intent().putExtra("url", "a.portal.example/p/form").putExtra("win", false);
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(webview).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(103, shadowOf(webview).getLastRequestedPermission().requestCode);

        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> form = uris -> received[0] = uris;
        shadowOf(webview.webView).getWebChromeClient().onShowFileChooser(webview.webView, form, null);
        Intent chooser = shadowOf(webview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(webview).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }
}
