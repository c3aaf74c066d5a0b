/*
 * Shared scaffolding for the Robolectric tests. It locates and writes files in the local
 * TestServer's data folder. It starts BrisatoControllerService and registers its binder, so
 * binding that component in the test app connects to this instance. It also polls conditions while
 * draining the main looper. The static service field holds the started service: startService sets
 * it, stopService destroys and clears it along with the server's push messages, and ready reuses
 * it when set.
 */
package com.brisato.lib.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.wellemex.stubs.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helper: the local server's data, the in-app service bound as the system would, waiting. */
final class Kit {
    /**
     * Package name behind the app's own preferences ("data_" + PKG) and the launcher activity
     * components.
     */
    static final String PKG = "com.wellemex.ledou";
    static ServiceController<BrisatoControllerService> service;

    /** A launcher activity of the app (the real one belongs to the game). */
    public static class Home extends Activity {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File data(String path) throws Exception {
        File f = new File(TestServer.data(), path);
        // Parent folders are created so callers can write to the returned file at once.
        f.getParentFile().mkdirs();
        return f;
    }

    static File write(String path, String text) throws Exception {
        File f = data(path);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Leaves only the given push messages (properties lines) in the server's push folder. */
    static void messages(String... messages) throws Exception {
        // data("push/x") is used only to create and reach the push folder; its listing is what
        // gets cleared.
        File[] old = data("push/x").getParentFile().listFiles();
        for (File f : old)
            if (f.getName().endsWith(".properties"))
                f.delete();
        for (int i = 0; i < messages.length; i++)
            write("push/m" + System.nanoTime() + ".properties", messages[i]);
    }

    static BrisatoControllerService startService() throws Exception {
        TestServer.data();
        // The static lastSendTime is reset to 0 by reflection, so each started service begins with
        // it cleared whatever an earlier test left.
        Field last = MsgStatistic.class.getDeclaredField("lastSendTime");
        last.setAccessible(true);
        last.set(null, 0L);
        service = Robolectric.buildService(BrisatoControllerService.class).create();
        // onBind(null) returns the service's binder, which Robolectric then hands to any
        // bindService call for this component.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BrisatoControllerService.class), service.get().onBind(null));
        return service.get();
    }

    /** Stops the service and leaves no push messages for other tests. */
    static void stopService() throws Exception {
        if (service != null)
            service.destroy();
        service = null;
        messages();
    }

    /** A started service and a facade on ctx that is bound and ready. */
    static BrisatoRecomdService ready(android.content.Context ctx) throws Exception {
        if (service == null)
            startService();
        BrisatoRecomdService s = BrisatoRecomd.getBrisatoRecomdService(ctx);
        s.initialize();
        // The waitFor result is ignored; callers that need the connection assert on it themselves.
        waitFor(s::isServiceEnable);
        return s;
    }

    static Home launcher() {
        ComponentName game = new ComponentName(PKG, "com.minolio.fishparty.PerGameActivity");
        ComponentName home = new ComponentName(PKG, Home.class.getName());
        // Removing the game's activity and registering Home with a MAIN/LAUNCHER filter makes Home
        // the package's launcher entry. setup then drives Home to resumed.
        shadowOf(app().getPackageManager()).removeActivity(game);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, f);
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // The default limit is 20 seconds.
        return waitFor(done, 20000);
    }

    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Polls every 20 ms until done holds or ms elapse, idling the main looper before each
        // check so posted callbacks run. With a supplier that is never true, this is a timed pause
        // that still delivers messages.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean())
                return true;
        }
        return false;
    }
}
