/*
 * Checks how the key map of known controllers is obtained and used. The service downloads the map
 * when none is local, keeps a local copy whose last check is recent, and replaces one checked long
 * ago. A game listener registered after loading still hears that loading finished. localKeyMap
 * writes a padded XML map naming only "Old Pad" and backdates the check_keymap_time preference, so
 * the device names a lookup finds show which file the service loaded.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.brisato.lib.controller.FileDirs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
    /**
     * A one-element array, so the anonymous listener can set a flag that the test thread then
     * reads.
     */
    final boolean[] loaded = new boolean[1];

    @After
    public void tearDown() throws Exception {
        Kit.stopService();
    }

    /** A key map already loaded when the game binds: the game's listener still hears it (command 21). */
    @Test
    public void loadCompleteReachesControllerInfoListener() throws Exception {
        localKeyMap(10 * 60 * 1000L);
        Kit.startService();
        Bundle query = new Bundle();
        query.putString("deviceName", "Old Pad");
        // Polls until the service answers a device query for "Old Pad", which shows the local map
        // was loaded before the game side binds.
        assertTrue(Kit.waitFor(() -> Kit.service.get().answer(19, query) != null));
        Kit.waitFor(() -> false, 300);
        BrisatoRecomdService s = BrisatoRecomd.getBrisatoRecomdService(Kit.app());
        s.setControllerInfoListener(new ControllerKeyMapManager.OnControllerKeyMapUpdateListener() {
            public void onControllerKeyMapLoadComplete() {
                loaded[0] = true;
            }

            public void onControllerKeyMapUpdate() {
            }
        });
        s.initialize();
        assertTrue(Kit.waitFor(() -> loaded[0]));
    }

    /** A local key map (over 10000 bytes) with one device and the given time; check_keymap_time ago ms. */
    static File localKeyMap(long checkedAgo) throws Exception {
        // 240 lines of 43 bytes each add 10320 bytes, pushing the file past 10000 bytes.
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < 240; i++)
            pad.append("<!-- padding line of the local key map -->\n");
        File f = new File(FileDirs.getFilesRoot(Kit.app()) + FileDirs.KEY_MAP_FILE_NAME);
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<keymap time=\"1\" version=\"1\">\n"
                + "  <device name=\"Old Pad\" type=\"4\"/>\n" + pad + "</keymap>\n").getBytes(StandardCharsets.UTF_8));
        // commit writes the backdated time synchronously, so it is in place before the service
        // starts and reads it.
        Kit.prefs("brisato_sdk").edit().putLong("check_keymap_time", System.currentTimeMillis() - checkedAgo).commit();
        return f;
    }

    @Test
    public void serviceDownloadsKeyMapAndAnswersDeviceQueries() throws Exception {
        BrisatoRecomdService s = Kit.ready(Kit.app());
        assertTrue(Kit.waitFor(() -> s.getControllerInfo("Bluetooth Gamepad 140") != null));
        File f = new File(FileDirs.getFilesRoot(Kit.app()) + FileDirs.KEY_MAP_FILE_NAME);
        // The local file must equal the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Kit.data("keymap/controller_keymap.xml").toPath()), Files.readAllBytes(f.toPath()));
        // Spaces around the queried name are ignored by the lookup.
        assertEquals(4, s.getControllerInfo(" Bluetooth Gamepad 001 ").getDriverType());
        assertEquals("USB Gamepad 001", s.getControllerInfo("USB Gamepad 001").getDeviceName());
        assertNull(s.getControllerInfo("USB Gamepad 002"));
        assertNull(s.getControllerInfo("Unknown Pad"));
        assertNull(s.getControllerInfo(null));
    }

    @Test
    public void staleCheckReplacesOlderLocalKeyMap() throws Exception {
        // A check 31 minutes back makes the service fetch the server map, which has no "Old Pad".
        // The 10-minute case in recentCheckKeepsLocalKeyMap keeps the local file.
        localKeyMap(31 * 60 * 1000L);
        BrisatoRecomdService s = Kit.ready(Kit.app());
        assertTrue(Kit.waitFor(() -> s.getControllerInfo("Bluetooth Gamepad 140") != null));
        assertNull(s.getControllerInfo("Old Pad"));
    }

    @Test
    public void recentCheckKeepsLocalKeyMap() throws Exception {
        File f = localKeyMap(10 * 60 * 1000L);
        BrisatoRecomdService s = Kit.ready(Kit.app());
        assertTrue(Kit.waitFor(() -> s.getControllerInfo("Old Pad") != null));
        // A one-second pause gives any replacement download time to happen before the test checks
        // that the map and the file are unchanged.
        Kit.waitFor(() -> false, 1000);
        assertNotNull(s.getControllerInfo("Old Pad"));
        assertTrue(new String(Files.readAllBytes(f.toPath())).contains("time=\"1\""));
    }
}
