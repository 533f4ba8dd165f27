/*
 * Puts a 4x4 bitmap into the session's ImageCacher, calls the Application's onTrimMemory with
 * TRIM_MEMORY_UI_HIDDEN, and expects the key to be gone afterwards. The driver is built in setUp
 * and stopped in tearDown but never launched; the test calls driver.app directly.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageCacher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppDriver;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void onTrimMemoryPurgesTheImageCache() throws Exception {
        ImageCacher cache = ItvSession.getInstance().getImageManager();
        cache.put("logo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        driver.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        assertNull(cache.get("logo"));
    }
}
