/*
 * Defines driver capability flags as distinct bits of a bitmask and turns a driver's feature mask
 * into a readable label. Callers test single bits with isSupport, and getSupportFeatureName runs
 * every known flag through that same test to build its text.
 */
package com.brisato.lib.controller;

/**
 * 驱动支持的功能
 * 
 *
 */
public class Feature {
	/** 驱动支持加速度特性  */
	public static final int FEATURE_ACC = 1;
	/** 驱动支持陀螺仪特性 */
	public static final int FEATURE_GYRO = 2;
	/** 驱动支持马达特性 */
	public static final int FEATURE_MOTOR = 4;
	/** 驱动支持运动感应特性 */
	public static final int FEATURE_MOTION_SENSE = 8;
	/** 驱动支持手柄按键特性 */
	public static final int FEATURE_GAMEPAD_KEY = (1 << 4);
	/** 驱动支持键盘按键特性 */
	public static final int FEATURE_KEYBOARD_KEY = (1 << 5);
	/**驱动支持手柄摇杆特性 */
	public static final int FEATURE_GAMEPAD_STICK = (1 << 6);
	/**驱动支持鼠标特性 */
	public static final int FEATURE_MOUSE = (1 << 7);
	/**驱动支持手势特性 */
	public static final int FEATURE_GESTURE = (1 << 8);
	/**驱动支持姿态特性 */
	public static final int FEATURE_POSE = (1 << 9);
	/**驱动支持反馈特性 */
	public static final int FEATURE_FEEDBACK  = (1 << 10);
	/**驱动支持脑波特性 */
	public static final int FEATURE_BRAIN = (1 << 11);
	/**驱动支持骨骼特性 */
	public static final int FEATURE_BONE = (1 << 12);
	/**驱动支持绝对位置特性 **/
	public static final int FEATURE_ABS_POS = (1 << 13);
	/**该设备支持体感识别功能*/
	public static final int FEATURE_BODY_ACT = (1 << 14);
	
	/**
	 * 支持的功能名称
	 * 
	 * @param features Driver返回的支持功能
	 * @return 支持功能的名称
	 */
	public static String getSupportFeatureName(long features) {
		// Each supported flag appends a bracketed name; ABS_POS comes first and the rest follow in
		// bit order. With features 6 the result is "Support Features: [GYRO][MOTOR]", and with 0
		// only the prefix is returned.
		String desStr ="Support Features: ";
		if (isSupport(features, FEATURE_ABS_POS))
			desStr += "[ABS_POS]";
		if (isSupport(features, FEATURE_ACC))
			desStr += "[ACC]";
		if (isSupport(features, FEATURE_GYRO))
			desStr += "[GYRO]";
		if (isSupport(features, FEATURE_MOTOR))
			desStr += "[MOTOR]";
		if (isSupport(features, FEATURE_MOTION_SENSE))
			desStr += "[MOTION_SENSE]";
		if (isSupport(features, FEATURE_GAMEPAD_KEY))
			desStr += "[GAMEPAD_KEY]";
		if (isSupport(features, FEATURE_KEYBOARD_KEY))
			desStr += "[KEYBOARD_KEY]";
		if (isSupport(features, FEATURE_GAMEPAD_STICK))
			desStr += "[GAMEPAD_STICK]";
		if (isSupport(features, FEATURE_MOUSE))
			desStr += "[MOUSE]";
		if (isSupport(features, FEATURE_GESTURE))
			desStr += "[GESTURE]";
		if (isSupport(features, FEATURE_POSE))
			desStr += "[POSE]";
		if (isSupport(features, FEATURE_FEEDBACK))
			desStr += "[FEEDBACK]";
		if (isSupport(features, FEATURE_BRAIN))
			desStr += "[BRAIN]";
		if (isSupport(features, FEATURE_BONE))
			desStr += "[BONE]";
		if (isSupport(features, FEATURE_BODY_ACT))
			desStr += "[BODY_ACT]";
		return desStr;
	}

	/**
	 * 是否支持该功能
	 * 
	 * @param features Driver返回的支持功能
	 * @param feature 功能特性
	 * @return 是否支持
	 */
	public static boolean isSupport(long features, int feature) {
		// The int flag widens to long before the AND, so bits above 31 in features never match. A
		// mask of several bits passes only if all of them are set: features 6 passes for 2, 4 and
		// 6, but fails for 1 and for 3.
		return (feature & features) == feature;
	}

}
