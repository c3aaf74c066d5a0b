/*
 * Wraps a pointer position, action and screen bounds for controller mouse input, and can keep the
 * platform event as well. Setters update both the field and the inherited data bundle under the
 * keys action, maxW, maxH, x, y and event, which are the keys the Bundle constructor reads back.
 * Constructors that assign fields directly leave that bundle unchanged.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * 渐变式imu事件主要是通知鼠标事件相关的操作； 
 *
 */
public class MouseEvent extends BaseEvent {

	public static final int ACTION_HOVER_MOVE = MotionEvent.ACTION_HOVER_MOVE;
	public static final int ACTION_HOVER_ENTER = MotionEvent.ACTION_HOVER_ENTER;
	public static final int ACTION_HOVER_EXIT = MotionEvent.ACTION_HOVER_EXIT;

	// 表示当前触摸的状态
	public int action;

	// 表示屏幕最大宽度
	private int maxScreenW;
	// 表示屏幕最大高度
	private int maxScreenH;

	// x坐标
	public float x;
	// y坐标
	public float y;


	private MotionEvent originEvent;


	public MouseEvent() {}

	/**
	 * 生成一个标准的鼠标事件
	 * @param playerId 用户ID
	 * @param action 鼠标事件动作
	 * @param x x坐标位置
	 * @param y y坐标位置
	 */
	public MouseEvent(int playerId, int action, float x, float y) {
		super(playerId);
		setAction(action);
		setX(x);
		setY(y);
	}

	/**
	 * 创建一个Mouse event
	 * 除了拥有标准的鼠标事件外，我还保留了原始事件，方便相应的开发者下钻到更细的操作
	 * @param e 系统事件
	 */
	public MouseEvent(MotionEvent e) {
		// 将有用的数据进行抽取，但是最大的宽度和高度的数据不进行抽取
		action = e.getAction();
		// obtain makes this event's own copy, so recycle releases it without touching the caller's
		// event; the screen bounds stay 0 here.
		originEvent = MotionEvent.obtain(e);

		x = e.getX();
		y = e.getY();

	}

	/**
	 * copy from another MouseEvent
	 * @param other The other MouseEvent
	 */
	public MouseEvent(MouseEvent other) {
		if (other != null) {

			this.x = other.x;
			this.y = other.y;

			this.action = other.action;

			this.maxScreenH = other.maxScreenH;
			this.maxScreenW = other.maxScreenW;

			// The platform event is shared, not copied, so recycling through either object
			// recycles it for both.
			this.originEvent = other.originEvent;
		}
	}

	/**
	 * 将Unity数据格式转化为正常格式
	 * @param b
	 */
	public MouseEvent(Bundle b) {
		super(b);
		action = b.getInt("action");
		maxScreenH = b.getInt("maxH");
		maxScreenW = b.getInt("maxW");
		originEvent = b.getParcelable("event");
		// Missing coordinates default to 0.
		x = b.getFloat("x", 0);
		y = b.getFloat("y", 0);

	}
	/** @return 获取当前事件的动作，可能是Down, Up, Move */
	public int getAction() {
		return action;
	}

	/** @return 获取屏幕最大宽度 */
	public int getMaxScreenW() {
		return maxScreenW;
	}

	/** @return 获取屏幕最大高度  */
	public int getMaxScrrenH() {
		return maxScreenH;
	}

	/**
	 * 获取原始的系统事件
	 * 这里我不会重写一个和MotionEvent一样的东西，你可能希望直接到达更细的层级进行处理，详情请参阅
	 * MotionEvent的相关文档
	 * @return 系统事件
	 */
	public MotionEvent getOriginEvent() {
		return originEvent;
	}

	@Override
	public String getUnityMessage() {
		// Locale.US keeps a dot as the decimal mark; x 12.5, y 3 and player order 1 give
		// "12.500000 3.000000 1".
		return String.format(Locale.US, "%f %f %d", x, y, playerOrder);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}


	/**
	 * 一般用于回收原始事件
	 */
	public void recycle() {
		if (originEvent != null) {
			originEvent.recycle();
			// Clearing the field stops a second recycle call from recycling the same event again.
			originEvent = null;
		}
	}


	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}

	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		data.putInt("maxW", maxScreenW);
	}

	public void setMaxScrrenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		data.putInt("maxH", this.maxScreenH);
	}

	public void setX(float x) {
		this.x = x;
		data.putFloat("x", x);
	}

	public void setY(float y) {
		this.y = y;
		data.putFloat("y", y);
	}
	
	
	public void setOriginEvent(MotionEvent origin){
		this.originEvent = origin;
		data.putParcelable("event", origin);
	}
}
