package com.minolio.fishparty;

/** Facts about the device the engine runs on. */
public class SystemInfo {

	private static String sGlRender;

	public static void setGlRender(String renderer) {
		sGlRender = renderer;
	}
}
