/*
 * Drives ControllerServiceClient against a BrisatoControllerService started through Kit. Commands
 * and queries fail before binding and succeed once the connection is up. Commands dispatched by
 * the service reach the client's download listener only while the client is bound and was built
 * with a Handler. Every received download callback is flattened into the shared heard list, and
 * tearDown destroys the service so each test starts with a fresh one.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpcTest {
    final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Kit.stopService();
    }

    ControllerServiceClient client(Handler h) {
        ControllerServiceClient c = new ControllerServiceClient(Kit.app(), h);
        // Each callback becomes "what:state:pkg:filePath", so one string equality checks all four
        // arguments.
        c.downloadListener = (what, state, pkg, task) -> heard.add(what + ":" + state + ":" + pkg + ":" + task.filePath);
        return c;
    }

    static CmdMessage progress() {
        CmdMessage m = new CmdMessage(2);
        m.putString("pkg", "com.example.game");
        // The command carries the download task's bundle. The task's first constructor argument,
        // 3, comes back as what, and "/d" with "1.apk" comes back as filePath "/d/1.apk".
        m.setData(new DownloadFileTask(3, "http://x", "/d", "1.apk", 0L).getBundle());
        return m;
    }

    @Test
    public void clientBindsQueriesCommandsAndHearsTheService() throws Exception {
        BrisatoControllerService service = Kit.startService();
        ControllerServiceClient c = client(new Handler(Looper.getMainLooper()));
        // With no connection yet, the query yields null and the send yields false instead of
        // throwing.
        assertNull(c.invokeCommand(18, null));
        assertFalse(c.sendCommand(new CmdMessage(5)));
        assertTrue(c.bind());
        assertTrue(Kit.waitFor(c::isServiceEnable));

        assertNotNull(c.invokeCommand(18, null).getString("gid"));
        Bundle pkg = new Bundle();
        pkg.putString("pkg", "com.example.game");
        assertEquals("com.example.game", c.invokeCommandArray(14, pkg)[0].getString("pkg"));
        c.saveKeyValue("channel", "C9");
        Kit.idle();
        // The key given to saveKeyValue, "channel", is stored as "channelcode" in the per-package
        // preferences, and is visible only after the main looper has run.
        assertEquals("C9", Kit.prefs("data_" + Kit.PKG).getString("channelcode", null));

        service.dispatchCommand(progress());
        assertTrue(Kit.waitFor(() -> heard.size() == 1));
        assertEquals("3:100:com.example.game:/d/1.apk", heard.get(0));

        c.unbind();
        assertFalse(c.isServiceEnable());
        service.dispatchCommand(progress());
        // A 300 ms pause that keeps draining the main looper, so a late callback would have time
        // to arrive before the count is checked.
        Kit.waitFor(() -> false, 300);
        assertEquals(1, heard.size());
    }

    @Test
    public void clientWithoutHandlerDropsServiceCommands() throws Exception {
        BrisatoControllerService service = Kit.startService();
        ControllerServiceClient c = client(null);
        c.bind();
        assertTrue(Kit.waitFor(c::isServiceEnable));
        service.dispatchCommand(progress());
        Kit.waitFor(() -> false, 300);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void secondBindStillHearsTheService() throws Exception {
        BrisatoControllerService service = Kit.startService();
        ControllerServiceClient c = client(new Handler(Looper.getMainLooper()));
        c.bind();
        assertTrue(Kit.waitFor(c::isServiceEnable));
        // Binding again while connected returns true and must not drop the listener the service
        // already reaches.
        assertTrue(c.bind());
        Kit.idle();
        service.dispatchCommand(progress());
        assertTrue(Kit.waitFor(() -> heard.size() == 1));
    }

    @Test
    public void unbindBeforeConnectedReleasesTheBinding() throws Exception {
        Kit.startService();
        ControllerServiceClient c = client(new Handler(Looper.getMainLooper()));
        assertTrue(c.bind());
        // Unbinding before the connection callback ran must still leave no bound connection in
        // Robolectric's records.
        c.unbind();
        Kit.idle();
        assertTrue(shadowOf(Kit.app()).getBoundServiceConnections().isEmpty());
    }
}
