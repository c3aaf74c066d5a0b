/*
 * Carries one person's skeleton as nine 2D body points packed in an 18-float array, plus failure
 * codes for poor capture conditions. getValues(id), getX and getY map a body-part id to its pair
 * of array slots. setValues keeps the array in step with the inherited bundle under
 * skeleton_values, which is the key the Bundle constructor reads back.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

/**
 * 描述视觉部分的骨骼信息。
 * 
 *
 */
public class SkeletonEvent extends BaseEvent {

	/**是否强逆光，强逆光的情况下会导致失败*/
	public static final int STRONG_BACKLIGHTING = 16;
	/**人太多，画面中出现两个人时实别失败*/
	public static final int TOO_MANY_PEOPLE = 14;
	/**光线过暗，识别失败*/
	public static final int LIGHT_LOW = 15;
	/**位于画面右侧，超过可识别摄像头中线会识别失败*/
	public static final int TOO_RIGHT = 13;
	/**位于画面左侧，超过可识别摄像头中线会识别失败*/
	public static final int TOO_LEFT = 12;
	/**离摄像头距离太近识别失败*/
	public static final int TOO_CLOSE = 11;
	/**离摄像头距离太远识别失败*/
	public static final int TOO_FAR = 10;
	/**左手*/
	public static final int LEFT_HAND = 0;
	/**左手肘*/
	public static final int LEFT_ELBOW = 1;
	/**左肩*/
	public static final int LEFT_SHOULDER = 2;
	/**头*/
	public static final int HEAD = 3;
	/**右肩*/
	public static final int RIGHT_SHOULDER = 4;
	/**右手肘*/
	public static final int RIGHT_ELBOW = 5;
	/**右手*/
	public static final int RIGHT_HAND = 6;
	/**中肩*/
	public static final int CENTER_SHOULDER = 7;
	/**中臀*/
	public static final int CENTER_HIP = 8;
	/** skeleton all base value.
	 * @hide */
	public final static int SKELETON_BASE = 700;
	/**识别到的骨骼所属人，每个人的骨骼都对应一个唯一的标识符*/
	public int identify;
	/**骨骼值，每两个值构成一个人体部位的坐标点*/
	public float[] values = new float[18];

	/**
	 * The array is stored as given, not copied, so later changes by the caller show through
	 * getValues.
	 */
	public SkeletonEvent(int identify, float[] v) {
		super(1);
		setValues(v);
		setIdentify(identify);
	}

	public SkeletonEvent(Bundle b) {
		// Only the skeleton values are read back; identify is not written to the bundle and stays
		// 0.
		super(b);
		if(b != null)
			values = b.getFloatArray("skeleton_values");
	}

	public SkeletonEvent(SkeletonEvent se) {
		// Shares the source event's array rather than copying it.
		this(se.identify, se.values);
	}

	public SkeletonEvent(float[] v) {
		super(1);
		setValues(v);
	}

	/**识别到的骨骼所属人，每个人的骨骼都对应一个唯一的标识符
	 * @return*/
	public int getIdentify() {
		return identify;
	}

	@Override
	public String getUnityMessage() {
		return null;
	}

	/**骨骼值，每两个值构成一个人体部位的坐标点
	 * @return*/
	public float[] getValues() {
		return values;
	}

	/**
	 * 是骨骼值，每两个值构成一个人体部位的坐标点
	 * @param id 骨骼ID
	 * @return 骨骼成分的值
	 */
	public float[] getValues(int id) {
		float[] f = new float[2];
		// The right side is stored hand first: right hand at 8-9, right elbow at 10-11, right
		// shoulder at 12-13, so RIGHT_SHOULDER (4) reads values[12] and values[13]. An unknown id,
		// such as the failure code TOO_FAR, returns {0, 0}.
		switch (id) {
		case LEFT_HAND:
			f[0] = values[0];
			f[1] = values[1];
			break;
		case LEFT_ELBOW:
			f[0] = values[2];
			f[1] = values[3];
			break;
		case LEFT_SHOULDER:
			f[0] = values[4];
			f[1] = values[5];
			break;
		case HEAD:
			f[0] = values[6];
			f[1] = values[7];
			break;
		case RIGHT_SHOULDER:
			f[0] = values[12];
			f[1] = values[13];
			break;
		case RIGHT_ELBOW:
			f[0] = values[10];
			f[1] = values[11];
			break;
		case RIGHT_HAND:
			f[0] = values[8];
			f[1] = values[9];
			break;
		case CENTER_SHOULDER:
			f[0] = values[14];
			f[1] = values[15];
			break;
		case CENTER_HIP:
			f[0] = values[16];
			f[1] = values[17];
			break;
		}
		return f;
	}
	
	/**
	 * 是骨骼值，每两个值构成一个人体部位的坐标点
	 * @param id 骨骼ID
	 * @return x轴向的值
	 */
	public float getX(int id) {
		float x = 0;
		// Uses the same slot mapping as getValues(id) and takes the even index; an unknown id
		// yields 0.
		switch (id) {
		case LEFT_HAND:
			x = values[0];
			break;
		case LEFT_ELBOW:
			x = values[2];
			break;
		case LEFT_SHOULDER:
			x = values[4];
			break;
		case HEAD:
			x = values[6];
			break;
		case RIGHT_SHOULDER:
			x = values[12];
			break;
		case RIGHT_ELBOW:
			x = values[10];
			break;
		case RIGHT_HAND:
			x = values[8];
			break;
		case CENTER_SHOULDER:
			x = values[14];
			break;
		case CENTER_HIP:
			x = values[16];
			break;

		}
		return x;
	}
	
	/**
	 * 是骨骼值，每两个值构成一个人体部位的坐标点
	 * @param id 骨骼ID
	 * @return y轴向的值
	 */
	public float getY(int id) {
		float y = 0;
		// Takes the odd index of each pair; for CENTER_HIP (8) that is values[17], and an unknown
		// id yields 0.
		switch (id) {
		case LEFT_HAND:
			y = values[1];
			break;
		case LEFT_ELBOW:
			y = values[3];
			break;
		case LEFT_SHOULDER:
			y = values[5];
			break;
		case HEAD:
			y = values[7];
			break;
		case RIGHT_SHOULDER:
			y = values[13];
			break;
		case RIGHT_ELBOW:
			y = values[11];
			break;
		case RIGHT_HAND:
			y = values[9];
			break;
		case CENTER_SHOULDER:
			y = values[15];
			break;
		case CENTER_HIP:
			y = values[17];
			break;

		}
		return y;
	}
	/** @hide */
	public void setIdentify(int id) {
		identify = id;
	}
	/** @hide */
	public void setValues(float[] v) {
		values = v;
		// The field and the bundle are updated together so the Bundle constructor can rebuild the
		// values.
		setFloatArray("skeleton_values", v);
	}

	@Override
	public String toString() {
		return "SkeletonEvent [identify=" + identify + ", values=" + Arrays.toString(values)
				+ "]";
	}

}
