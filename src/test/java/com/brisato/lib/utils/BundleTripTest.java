/*
 * Round-trips NetworkTask and PushData through their Bundle constructors. The id 1L << 33 is
 * beyond int range, so it must survive as a long. An empty Bundle gives type -1.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleTripTest {
    @Test
    public void taskAndDataSurviveTheBundleTrip() {
        NetworkTask t = new NetworkTask(6, "http://x", "[{\"op\":1}]");
        assertEquals("[{\"op\":1}]", new NetworkTask(t.getBundle()).jsonStr);

        PushData d = new PushData();
        d.id = 1L << 33;
        d.nH = true;
        d.filepath = "/f/1.apk";
        PushData back = new PushData(d.getBundle());
        assertEquals(d.id, back.id);
        assertTrue(back.nH);
        assertEquals("/f/1.apk", back.filepath);
        assertEquals(-1, new PushData(new android.os.Bundle()).type);
        // equals is also checked, beyond the single fields read above.
        assertEquals(d, back);
    }
}
