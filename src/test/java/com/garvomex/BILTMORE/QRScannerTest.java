package com.garvomex.BILTMORE;

import static com.garvomex.BILTMORE.MenuTest.link;
import static com.garvomex.BILTMORE.MenuTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {

    /**
     * A null code leaves a plain white 200x200 picture with nothing to decode; otherwise each set
     * cell of a 200x200 QR matrix is painted black.
     */
    static Bitmap photo(String code) throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (code != null) {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    if (matrix.get(x, y)) {
                        photo.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        return photo;
    }

    /** Follows SiteActivity's app://qrc link to the scanner, and hands it the camera's result. */
    static QRScannerActivity scan(int result, Bitmap photo) {
        SiteActivity site = Robolectric.buildActivity(SiteActivity.class).setup().get();
        link(site.webView, "app://qrc:a.portal.example/p/scan?code=");
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture goes back as the "data" extra, where a camera puts its thumbnail.
        shadowOf(scanner).receiveResult(camera, result, new Intent().putExtra("data", photo));
        assertTrue(scanner.isFinishing());
        return scanner;
    }

    @Test
    public void aPhotographedCodeOpensTheLinksUrlWithTheCode() throws Exception {
        Intent opened = shadowOf(scan(Activity.RESULT_OK, photo("A17"))).getNextStartedActivity();
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, opened).setup().get();
        // The decoded text is appended to the link's target, which gains an http scheme: ...?code=
        // plus A17 gives ...?code=A17.
        assertEquals("http://a.portal.example/p/scan?code=A17", shown(webview.webView));
    }

    @Test
    public void aBlankOrCancelledPhotoOpensNothing() throws Exception {
        // Both a white picture and a cancelled capture end the scanner without starting anything.
        assertNull(shadowOf(scan(Activity.RESULT_OK, photo(null))).getNextStartedActivity());
        assertNull(shadowOf(scan(Activity.RESULT_CANCELED, null)).getNextStartedActivity());
    }
}
