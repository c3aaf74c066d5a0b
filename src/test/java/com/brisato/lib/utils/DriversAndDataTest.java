/*
 * Covers several utility classes with small direct checks. It loads driver classes named in a
 * config asset and finds them by type, and it uses the prefs helper with no context. It
 * round-trips values through DataWriter and ByteParser, picks the device id from serial,
 * ANDROID_ID or a stored UUID, and parses key-map XML. withConfig puts a custom asset into a
 * wrapped context so DeviceManager reads a test config.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.ControllerKeyMapParser;
import com.brisato.lib.external.DeviceDriverBase;
import com.brisato.lib.external.IDeviceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs: driver plug-ins, the prefs helper, the byte codec, the device id and the key map file. */
@RunWith(RobolectricTestRunner.class)
public class DriversAndDataTest {
	public static class PadDriver extends DeviceDriverBase {
		public PadDriver(IDeviceManager manager) {
			super(manager);
		}

		@Override
		public int getDriverType() {
			// The type that getDriverByType(4) later finds.
			return 4;
		}
	}

	public static class NoManagerDriver extends DeviceDriverBase {
		public NoManagerDriver() {
			// A driver with a no-argument constructor and a null manager; it is listed first in
			// the config alongside PadDriver.
			super(null);
		}
	}

	/** The app context with its assets replaced by one asset brisato_libs.config. */
	private static Context withConfig(String config) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		File zip = new File(app.getCacheDir(), "drivers.zip");
		// Writes a zip shaped like an APK holding only the config asset, then loads it as
		// ApkAssets. The wrapper returns those assets, and every other call goes to the app
		// context.
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		z.putNextEntry(new ZipEntry("assets/brisato_libs.config"));
		z.write(config.getBytes("UTF-8"));
		z.close();
		final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void listedDriversAreLoadedAndFoundByType() throws Exception {
		// The config has a comment line, a blank line and a class name padded with spaces.
		// PadDriver is still expected to be found, so these lines are skipped or trimmed.
		DeviceManager m = new DeviceManager(withConfig("# drivers\n" + NoManagerDriver.class.getName() + "\n\n  "
				+ PadDriver.class.getName() + "  \n"));
		m.initDrivers();
		DeviceDriverBase pad = (DeviceDriverBase) m.getDriverByType(4);
		assertTrue(pad instanceof PadDriver);
		assertNull(m.getDriverByType(-1));

		DeviceDriverBase plain = new DeviceDriverBase(m) {
		};
		assertEquals(-1, plain.getDriverType());
		assertFalse(plain.checkDevice(null));
		assertNull(plain.getDevice());

		// The app context has no such config asset, so no driver of type 4 is loaded.
		DeviceManager none = new DeviceManager(RuntimeEnvironment.getApplication());
		none.initDrivers();
		assertNull(none.getDriverByType(4));
	}

	@Test
	public void prefsWithoutContextIgnoreWrites() {
		SharedPrefsHelper prefs = new SharedPrefsHelper(null, "none");
		prefs.putInt("a", 1);
		prefs.clearAll();
		// With a null context, writes and clearAll do nothing, and a missing int reads as -1.
		assertEquals(-1, prefs.getInt("a"));
	}

	@Test
	public void writerAndParserRoundTrip() {
		DataWriter w = new DataWriter();
		w.writeByte(7);
		w.writeInt(-3);
		w.writeLong(1L << 40);
		w.writeFixedFloat(1.2345f);
		w.writeByteArray(new byte[] { 9, 8 });
		w.close();
		// Writes after close are dropped, so the length stays 19.
		w.writeInt(5); // closed: ignored
		ByteParser p = new ByteParser(w.getBytes());
		assertEquals(19, p.getLength());
		assertEquals(7, p.nextByte());
		assertEquals(-3, p.nextInt());
		assertEquals(1L << 40, p.nextLong());
		assertEquals(1.2345f, p.nextSpecFloat(), 0.0001f);
		byte[] two = new byte[2];
		p.nextByteArray(two);
		assertArrayEquals(new byte[] { 9, 8 }, two);
		// Reading beyond the data returns 0 instead of throwing.
		assertEquals("past the end", 0, p.nextInt());
		assertEquals("a copy reads from the start", 7, new ByteParser(p).nextByte());
		p.close();
		// Closing twice is expected not to throw.
		p.close();
	}

	@Test
	public void deviceIdIsSerialElseAndroidIdElseUuid() {
		Context ctx = RuntimeEnvironment.getApplication();
		String serial = Build.SERIAL;
		try {
			idFromSerialAndroidIdOrUuid(ctx);
		} finally {
			// Build.SERIAL is static and shared by later tests, so it is put back even if an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
	}

	private static void idFromSerialAndroidIdOrUuid(Context ctx) {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER12345678X");
		assertEquals("SER12345678X", DeviceId.getDeviceId(ctx));
		// A serial of "unknown" falls back to ANDROID_ID.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
		assertEquals("a1b2c3d4e5", DeviceId.getDeviceId(ctx));
		// For this ANDROID_ID, a random UUID is expected instead, and the same UUID is returned on
		// the second call.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String uuid = DeviceId.getDeviceId(ctx);
		assertTrue(uuid, uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(uuid, DeviceId.getDeviceId(ctx));
	}

	/** Key map parser rules (the file's download and loading are KeyMapTest's). */
	@Test
	public void keyMapParserReadsDevicesAndTime() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<keymap time=\"1500000000000\" version=\"3\">"
				+ "<device name=\"Pad One\" type=\"4\"><key code=\"96\"/></device><device name=\"Remote\" type=\"2\"/>"
				+ "<device type=\"4\"/></keymap>";
		// getInstance is called with a main-thread handler; exit is called at the end of the
		// block.
		ControllerKeyMapManager m = ControllerKeyMapManager.getInstance(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		ControllerKeyMapParser.parseXMLtoControllerKeyMap(new ByteArrayInputStream(xml.getBytes("UTF-8")), m);
		// The name lookup ignores surrounding spaces. Only devices of type 4 are matched by name,
		// so "Remote" (type 2) is not found.
		ControllerDeviceInfo pad = m.findDeviceByName(" Pad One ");
		assertEquals(4, new ControllerDeviceInfo(pad.getBundle()).getDriverType());
		assertNull("only type 4 is matched by name", m.findDeviceByName("Remote"));
		// A broken file leaves the list as it was.
		ControllerKeyMapParser.parseXMLtoControllerKeyMap(new ByteArrayInputStream("<keymap><dev".getBytes()), m);
		assertEquals("Pad One", m.findDeviceByName("Pad One").getDeviceName());
		m.exit();

		assertEquals(1500000000000L, ControllerKeyMapParser.getControllerKeyMapTime(
				new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		// The time reads as 0 when the time attribute is missing, and also when the text is not
		// XML at all.
		assertEquals(0, ControllerKeyMapParser.getControllerKeyMapTime(new ByteArrayInputStream("<keymap>".getBytes())));
		assertEquals(0, ControllerKeyMapParser.getControllerKeyMapTime(new ByteArrayInputStream("not xml".getBytes())));
	}
}
