/*
 * Robolectric tests of ExchangeUnit as a LAN peer. The unit under test binds three receive
 * sockets, its messages are parsed back into a second unit as if they came from loopback, and data
 * that peer sends is read back from the matching socket. Both sockets of the unit are closed after
 * each test.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the LAN peer. Messages go out and come back in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeUnitTest {
	/**
	 * It has no ports until bindSocket runs, so its connect message is null before that.
	 */
	private final ExchangeUnit me = new ExchangeUnit("com.game", "Game", false);

	@After
	public void tearDown() {
		me.closeBindSocket();
		me.closeSendSocket();
	}

	private static ExchangeUnit receive(byte[] msg) throws Exception {
		return new ExchangeUnit(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), 1));
	}

	private static String next(DatagramSocket s) throws Exception {
		// 64 bytes is enough for the short payloads here; a longer datagram would be cut to the
		// buffer size.
		byte[] buf = new byte[64];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		// The timeout makes a lost packet fail the test after 3 s instead of hanging it.
		s.setSoTimeout(3000);
		s.receive(p);
		return PacketUtil.getMsgString(p);
	}

	@Test
	public void connectMessageParsesBackAndDataReachesThePeer() throws Exception {
		assertNull("no ports yet, no message", me.getConnReqMsg());
		assertTrue(me.bindSocket(false));
		// Each port is taken from its own window: 32637-32736 for state, 32738-32837 for feedback
		// and 32839-32938 for custom data.
		assertTrue(me.getStateRevPort() >= 32637 && me.getStateRevPort() < 32737);
		assertTrue(me.getInputFeedbackRevPort() >= 32738 && me.getInputFeedbackRevPort() < 32838);
		assertTrue(me.getCustomRevPort() >= 32839 && me.getCustomRevPort() < 32939);

		String msg = new String(me.getConnReqMsg(), "UTF-8");
		// Fields are joined by # and the message ends with #; the three ports come last, in state,
		// feedback, custom order.
		assertTrue(msg, msg.matches("nbr_connect#Game#" + Build.MODEL + "#\\d+#android#0#com.game#"
				+ me.getStateRevPort() + "#" + me.getInputFeedbackRevPort() + "#" + me.getCustomRevPort() + "#"));

		ExchangeUnit peer = receive(me.getConnReqMsg());
		assertTrue(peer.isFromMsg("nbr_connect"));
		assertEquals("Game", peer.getAppName());
		assertEquals("android", peer.getPlatform());
		assertEquals("com.game", peer.getAppId());
		assertEquals("127.0.0.1", peer.getAddr());
		assertTrue(peer.isEqualsClient("127.0.0.1", me.getStateRevPort()));

		// The peer's send sockets target the ports it read from the message, so each payload
		// reaches its own socket.
		assertTrue(peer.sendStateData("state".getBytes("UTF-8")));
		assertTrue(peer.sendInputFeedbackData("feedback".getBytes("UTF-8")));
		assertTrue(peer.sendCustomData("custom".getBytes("UTF-8")));
		assertEquals("state", next(me.stateRevSocket));
		assertEquals("feedback", next(me.inputFeedbackRevSocket));
		assertEquals("custom", next(me.customRevSocket));
		peer.closeSendSocket();
	}

	@Test
	public void otherMessagesAndBadInput() throws Exception {
		me.bindSocket(false);
		assertTrue(receive(me.getMulticastMsg()).isFromMsg("nbr_broadcast"));
		assertTrue(receive(me.getSyncMsg()).fromUpdate);
		// The host response carries the timestamp it was given.
		assertTrue(receive(me.getHostResMsg(77)).timeStamp == 77);

		// A sync message with too few fields still sets fromUpdate but gives no address, so
		// sending from it fails.
		ExchangeUnit shortSync = receive("nbr_sync#a#b#".getBytes("UTF-8"));
		assertTrue(shortSync.fromUpdate);
		assertNull(shortSync.getAddr());
		assertFalse(shortSync.sendStateData(new byte[] { 1 }));

		// Parts after the platform are not trimmed: a space stops the parse there.
		ExchangeUnit spaced = receive("nbr_connect#App#M#1#android# 1#id#1#2#3#".getBytes("UTF-8"));
		// Fields before the bad one are kept; the later ones stay unset.
		assertEquals("App", spaced.getAppName());
		assertFalse(spaced.isDriver());
		assertNull(spaced.getAppId());
		// A null or empty packet leaves the unit without an address instead of throwing.
		assertNull(new ExchangeUnit((DatagramPacket) null).getAddr());
		assertNull(receive(new byte[0]).getAddr());
	}

	@Test
	public void identityCopyAndUpdate() throws Exception {
		me.bindSocket(false);
		ExchangeUnit a = receive(me.getConnReqMsg());
		// Equality and hashCode ignore the name and the port, since a and b differ in both, but
		// isEqualsClient still tells the two apart.
		ExchangeUnit b = new ExchangeUnit("127.0.0.1", 5, "Other", "X");
		b.setAppId("com.game");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(a.isEqualsClient(b));
		assertFalse(a.isBrisato());

		a.lastRevDataTime = 5;
		a.lastCheckPlayerTime = 9;
		// The copy constructor also carries over both timing fields.
		ExchangeUnit copy = new ExchangeUnit(a);
		assertEquals(5, copy.lastRevDataTime);
		assertEquals(9, copy.lastCheckPlayerTime);
		assertTrue(copy.isEqualsClient(a));

		// update takes the name from a but keeps b's state port; only updateSendSocket moves the
		// port over.
		b.update(a);
		assertEquals("Game", b.getAppName());
		assertEquals(5, b.getStatePort());
		b.updateSendSocket(a);
		assertEquals(me.getStateRevPort(), b.getStatePort());
	}
}
