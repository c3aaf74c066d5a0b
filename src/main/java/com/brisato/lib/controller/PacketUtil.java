package com.brisato.lib.controller;

import java.net.DatagramPacket;

public final class PacketUtil {
	private PacketUtil() {
	}

	/** The packet's payload as text, or null when it is empty or cannot be read. */
	public static String getMsgString(DatagramPacket p) {
		try {
			if (p.getLength() <= 0) {
				return null;
			}
			return new String(p.getData(), p.getOffset(), p.getLength(), ExchangeUnit.CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
