/*
 * Checks ShowManager end to end on the Robolectric host. setUp writes a small image and a GIF into
 * the data folder, then registers a fresh singleton. The first test follows one request: the ad is
 * downloaded, InfoActivity is started with its extras, a beacon file appears, and closing the
 * screen with a click opens the ad link and deletes the shown copy. The second test shows that a
 * disabled manager only records the request in preferences and starts nothing.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {
    ShowManager show;

    @Before
    public void setUp() throws Exception {
        // Five bytes are written on purpose: the test later expects the shown copy at push_path to
        // be exactly this long.
        Files.write(Kit.data("ads/ad1.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 9});
        Files.write(Kit.data("ads/ad1.gif").toPath(), "GIF89a".getBytes());
        // Only getContext gets an answer; every other method of the proxy returns null. A
        // ControllerService method with a primitive return type would therefore throw
        // NullPointerException when its result is unboxed.
        ControllerService cs = (ControllerService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ControllerService.class}, (p, m, a) -> m.getName().equals("getContext") ? Kit.app() : null);
        // ShowManager keeps a single instance, so one left over from an earlier test is exited
        // first; otherwise register would not give each test a clean manager.
        if (ShowManager.getInstance() != null)
            ShowManager.getInstance().exit();
        show = ShowManager.register(cs);
    }

    @After
    public void tearDown() throws Exception {
        // Exit before deleting the files, so no download still running can use them; the next
        // setUp writes them again.
        show.exit();
        Kit.data("ads/ad1.png").delete();
        Kit.data("ads/ad1.gif").delete();
    }

    /**
     * Local path where the first downloaded image is expected; disabledShowStaysPending looks for
     * its file name inside the stored pending record.
     */
    File image() {
        return new File(Kit.app().getFilesDir(), "show/show_img_0_1.png");
    }

    @Test
    public void requestedAdIsDownloadedShownAndOpened() throws Exception {
        show.requestShow();
        // requestShow works in the background, so the test polls until an activity has been
        // started instead of checking at once.
        assertTrue(Kit.waitFor(() -> shadowOf(Kit.app()).peekNextStartedActivity() != null));
        Intent i = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("view", -1));
        assertEquals(2, i.getIntExtra("source", -1));
        assertEquals(1024, i.getIntExtra("push_id", -1));
        String path = i.getStringExtra("push_path");
        assertEquals(5, new File(path).length());
        assertTrue(Kit.waitFor(() -> new File(Kit.app().getFilesDir(), "beacons/beacon_1_0.gif").exists()));

        // true reports that the user clicked. The manager then starts an ACTION_VIEW for the ad's
        // link and removes the image file whose path it was given.
        show.onShowActivityClosed(true, path);
        Intent open = shadowOf(Kit.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://api.example:8080/ads/ad1.html", open.getDataString());
        assertFalse(new File(path).exists());
    }

    @Test
    public void disabledShowStaysPending() throws Exception {
        show.setEnable(false);
        show.requestShow();
        // While disabled, the request is kept as a pending_info string in the brisato_sdk_show
        // preferences, and no screen is opened.
        assertTrue(Kit.waitFor(() -> Kit.prefs("brisato_sdk_show").getString("pending_info", null) != null));
        assertTrue(Kit.prefs("brisato_sdk_show").getString("pending_info", "").contains(image().getName()));
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
        show.requestShow();
        // The condition is never true, so this simply waits out the 500 ms timeout. That gives a
        // second, still-disabled request time to start an activity if it wrongly did.
        Kit.waitFor(() -> false, 500);
        assertNull(shadowOf(Kit.app()).getNextStartedActivity());
    }
}
