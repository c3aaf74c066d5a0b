/*
 * Reads the controller key map XML with an Android pull parser. parseXMLtoControllerKeyMap copies
 * the root time and version into the manager and collects every device element into a list, which
 * it hands over only after the stream is closed. getControllerKeyMapTime reads just the first
 * start tag's time attribute. Both routes go through parseLong, which turns any missing or
 * non-numeric attribute into 0.
 */
package com.brisato.lib.controller;

import android.util.Xml;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.utils.ControllerKeyMapManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the key map file:
 * {@code <keymap time="ms" version="n"><device name="..." type="4"/>...</keymap>}.
 * Other elements and attributes are skipped. Both methods close the stream.
 */
public final class ControllerKeyMapParser {
	private ControllerKeyMapParser() {
	}

	public static void parseXMLtoControllerKeyMap(InputStream in, ControllerKeyMapManager manager)
			throws IOException {
		// The list is given to the manager only after the loop. After a pull-parser error, the
		// devices read before the error are still set. An IOException from next() or close()
		// leaves the manager's device list untouched.
		List<ControllerDeviceInfo> list = new ArrayList<ControllerDeviceInfo>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if ("keymap".equals(parser.getName())) {
					manager.setTime(parseLong(parser.getAttributeValue(null, "time")));
					// The version is parsed as a long and then cast to int, so a value beyond the
					// int range wraps. A missing or non-numeric version becomes 0.
					manager.setVersion((int) parseLong(parser.getAttributeValue(null, "version")));
				} else if ("device".equals(parser.getName())) {
					list.add(new ControllerDeviceInfo(parser.getAttributeValue(null, "name"),
							(int) parseLong(parser.getAttributeValue(null, "type"))));
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML is logged rather than thrown; only I/O errors reach the caller.
			GlobalLog.e("KEY MAP PARSE FAILED: " + e.getMessage());
		} finally {
			in.close();
		}
		manager.setDeviceList(list);
	}

	/** The root "time" attribute, 0 when missing or invalid. */
	public static long getControllerKeyMapTime(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					// The first start tag is the root element, so the method returns there
					// whatever the tag's name; a root without time gives 0.
					return parseLong(parser.getAttributeValue(null, "time"));
				}
			}
		} catch (Exception e) {
			GlobalLog.e("KEY MAP TIME FAILED: " + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return 0;
	}

	/**
	 * Examples: null gives 0, " 42 " gives 42 after trimming, and "4x" gives 0.
	 */
	private static long parseLong(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
