/*
 * Robolectric tests of the event classes: each is rebuilt from its own send Bundle and must keep
 * its values and Unity message, a null or empty Bundle must give defaults, TouchEvent must turn
 * ratios into pixel MotionEvents, and Feature must name and check bit masks.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the event classes carried to the game (Bundle round trips, Unity strings). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * Builds a Vector3 through its Bundle constructor, using the keys x, y and z.
	 */
	private static Vector3 v(float x, float y, float z) {
		Bundle b = new Bundle();
		b.putFloat("x", x);
		b.putFloat("y", y);
		b.putFloat("z", z);
		return new Vector3(b);
	}

	@Test
	public void eventsRoundTripThroughTheirBundles() {
		// Round trip through the constructor, getSendBundle and the Bundle constructor; the
		// message starts with the three floats at six decimals.
		BodyEvent body = new BodyEvent(new BodyEvent(BodyEvent.BLOCK_EVENT, 3, 2, 9, 1.5f, 0f, -2f).getSendBundle());
		assertEquals("1.500000 0.000000 -2.000000 602 0 2", body.getUnityMessage());
		assertEquals(9, body.deviceId);
		BodyEvent empty = new BodyEvent((Bundle) null);
		assertEquals(1, empty.getAction());
		assertEquals(0, empty.getSendBundle().size());

		MouseEvent mouse = new MouseEvent(new MouseEvent(2, MouseEvent.ACTION_HOVER_MOVE, 12.5f, 3f).getSendBundle());
		assertEquals("12.500000 3.000000 2", mouse.getUnityMessage());
		assertEquals(MouseEvent.ACTION_HOVER_MOVE, mouse.getAction());

		SkeletonEvent skel = new SkeletonEvent(new SkeletonEvent(4, new float[18]).getSendBundle());
		assertEquals(1, skel.playerOrder);
		assertEquals(0, skel.getIdentify());
		assertEquals(18, skel.getValues().length);

		// The corners are distinct so that an index mix-up shows: the corner at index 2 has y 8.
		Vector3[] corners = { v(1, 2, 3), v(4, 5, 6), v(7, 8, 9), v(0, 0, 1) };
		// The slips array is all null, and the round trip keeps its first entry null.
		Finger f = new Finger(corners, v(0.5f, 0.25f, 0f), new Vector3[10]);
		Finger[] fingers = { f, f, f, f, f };
		SkeletonHand hand = new SkeletonHand(
				new SkeletonHand(fingers, v(1, 1, 1), v(-1, 0, 2)).getSendBundle());
		assertEquals(-1f, hand.getWristPinky().x, 0f);
		assertEquals(2f, hand.getWristPinky().z, 0f);
		assertEquals(8f, hand.getFingers()[4].getVectors()[2].y, 0f);
		assertNull(hand.getFingers()[0].getSlips()[0]);
		// JSON writes 0f as 0, without a decimal part.
		assertEquals("[0.5,0.25,0]", hand.getFingers()[1].getJSONObject().optJSONArray("finger").toString());
		// A finger Bundle without its keys gives points at the origin.
		assertEquals(0f, new Finger(new Bundle()).getFinger().x, 0f);
	}

	@Test
	public void touchEventScalesRatiosToPixelsAndRewritesPointerActions() {
		// Two pointers given as ratios of a 1920x1080 screen: 0.5 x 1920 = 960, 0.25 x 1920 = 480,
		// and 1.0 x 1080 = 1080.
		TouchEvent t = new TouchEvent(new TouchEvent(1, TouchEvent.ACTION_DOWN, 7, new int[] { 3, 7 },
				new float[] { 0.5f, 0.25f }, new float[] { 0.5f, 1f }, 1920, 1080).getSendBundle());
		assertArrayEquals(new int[] { 3, 7 }, t.getIds());
		assertEquals(2, t.getPointLen());
		MotionEvent e = t.getMotionEvent();
		// A DOWN with two pointers becomes POINTER_DOWN carrying pointer index 1, the index of id
		// 7 in the ids array.
		assertEquals(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), e.getAction());
		assertEquals(960f, e.getX(0), 0.01f);
		assertEquals(480f, e.getX(1), 0.01f);
		assertEquals(1080f, e.getY(1), 0.01f);
		assertEquals(7, e.getPointerId(1));

		TouchEvent up = new TouchEvent(1, TouchEvent.ACTION_UP, 0, new int[] { 0 }, new float[] { 0.1f },
				new float[] { 0.1f }, 100, 100);
		// With one pointer, UP stays a plain UP; with no pointers there is no MotionEvent at all.
		assertEquals(MotionEvent.ACTION_UP, up.getMotionEvent().getAction());
		assertNull(new TouchEvent(1, TouchEvent.ACTION_UP, 0, new int[0], new float[0], new float[0], 1, 1)
				.getMotionEvent());
	}

	@Test
	public void featureNamesAndChecks() {
		// Mask 3 names ACC and GYRO, in that order.
		assertEquals("Support Features: [ACC][GYRO]", Feature.getSupportFeatureName(3));
		assertEquals("Support Features: [ABS_POS][MOUSE][BODY_ACT]",
				Feature.getSupportFeatureName(Feature.FEATURE_MOUSE | Feature.FEATURE_ABS_POS | Feature.FEATURE_BODY_ACT));
		// isSupport needs every bit of the wanted mask, so mask 1 fails against ACC|GYRO.
		assertTrue(Feature.isSupport(3, Feature.FEATURE_ACC | Feature.FEATURE_GYRO));
		assertFalse(Feature.isSupport(1, Feature.FEATURE_ACC | Feature.FEATURE_GYRO));
	}
}
