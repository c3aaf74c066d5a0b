/*
 * Holds a finger position, the four corner points around it and up to ten trail points, and moves
 * them between a Bundle, JSON and plain fields. The Bundle constructor and getBundle use the same
 * keys (finger_top, vector0 to vector3, slips0 to slips9), so an object can be packed into a
 * Bundle and rebuilt from it. getJSONObject gives a JSON form of the same points.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 手指定位信息。 Nibiru头盔手控器中遥控器手指定位数据
 * 
 *
 */
public class Finger {

	/**
	 * Sized for the four corners and ten trail points that the Bundle code loops over; the array
	 * constructor and the setters replace these arrays with the caller's own.
	 */
	private Vector3 vectors[] = new Vector3[4];
	private Vector3 finger;
	private Vector3[] slips = new Vector3[10];

	/**
	 * 创建数据信息。
	 * 
	 * 
	 * @param vectors 四个点的空间位置信息。
	 * @param finger 手指的三维空间坐标。
	 * @param slips 手指滑动轨迹，其中数组中每个Vector3的Z值传递的是渐变的，而不是毫无关联的。如果用户需要画出手指滑动轨迹
	 * 直接按数组顺序画出坐标即可。
	 */
	public Finger(Vector3[] vectors, Vector3 finger, Vector3[] slips) {
		setVectors(vectors);
		setFinger(finger);
		setSlips(slips);
	}

	/**
	 * A null bundle leaves every point unset. Trail entries are built only for keys that are
	 * present, so missing ones stay null, while the finger and all four corners are always passed
	 * to Vector3 whatever the bundle holds.
	 */
	public Finger(Bundle b) {
		if (b != null) {
			finger = new Vector3(b.getBundle("finger_top"));
			for (int i = 0; i < 4; i++) {
				vectors[i] = new Vector3(b.getBundle("vector" + i));
			}
			for (int i = 0; i < 10; i++) {
				if (b.getBundle("slips" + i) != null)
					slips[i] = new Vector3(b.getBundle("slips" + i));
			}
		}
	}
	/**
	 * Null points are left out of the bundle rather than written as empty entries.
	 */
	public Bundle getBundle() {
		Bundle b = new Bundle();
		if (finger != null)
			b.putBundle("finger_top", finger.getBundle());
		for (int i = 0; i < 4; i++) {
			if (vectors[i] != null)
			b.putBundle("vector" + i, vectors[i].getBundle());
		}
		for (int i = 0; i < 10; i++) {
			if (slips[i] != null)
				b.putBundle("slips" + i, slips[i].getBundle());
		}

		return b;
	}

	/**
	 * @return Finger的三维空间坐标
	 */
	public Vector3 getFinger() {
		return finger;
	}

	/**
	 * 解析成JSON格式
	 * 
	 * @return JsONObject 数据
	 */
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("finger", finger.getJSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray jsonArr = new JSONArray();
		for (int i = 0; i < vectors.length; i++) {
			// Each entry has its own try, so a failure drops only that point; null points are
			// skipped while the others keep their index i.
			try {
				if (vectors[i] != null)
				jsonArr.put(i, vectors[i].getJSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			json.put("vectors", jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray jsonSl = new JSONArray();
		for (int i = 0; i < slips.length; i++) {
			try {
				if (slips[i] != null)
				jsonSl.put(i, slips[i].getJSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			json.put("slips", jsonSl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * @return 返回手指的滑动轨迹。轨迹为按数组顺序离现实屏幕由远到近的轨迹。其中z显示的是渐变的，而不是隔断的。
	 */
	public Vector3[] getSlips() {
		return slips;
	}

	/**
	 * @return 图中框框中四点的空间位置。为逆时针顺序，从左上角开始算起。
	 */
	public Vector3[] getVectors() {
		return vectors;
	}

	/**
	 * 设置Finger的三维坐标
	 * @param finger
	 */
	public void setFinger(Vector3 finger) {
		this.finger = finger;
	}

	/**
	 * 设置手指的移动轨迹。
	 * @param slips
	 */
	public void setSlips(Vector3[] slips) {
		this.slips = slips;
	}
	/**
	 * 设置四角的三维坐标。
	 * @param vectors
	 */
	public void setVectors(Vector3[] vectors) {
		this.vectors = vectors;
	}

	@Override
	public String toString() {
		return "Finger{" +
				"vectors=" + Arrays.toString(vectors) +
				", finger=" + finger +
				", slips=" + Arrays.toString(slips) +
				'}';
	}
}
