/*
 * Turns the host's key and motion events into listener calls. Key events pass a gate (registered,
 * enabled, gamepad code), then cursor handling for START and A, then onKey, which feeds the d-pad
 * stick simulation and the key listener. Motion events are joystick moves: a per-device PadState
 * keeps the last sticks, triggers and HAT so only changes produce calls. Trigger and HAT changes
 * become synthetic key presses through the same onKey. Every return value tells the host whether
 * to consume the event.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.utils.ShowManager;

/**
 * The controller service. It binds to nothing: the activities (or a host through
 * StaticController.getControllerService()) hand their key and motion events to
 * handleExternalInput, which turns gamepad keys, d-pad, sticks, triggers and HAT into listener
 * calls. Players are 1-based.
 */
public class ControllerServiceImpl implements IControllerInternalService {
	/** Set by StaticController before register; no further effect. */
	public boolean bq = false;
	/** When InfoActivity last closed; the guide is not reopened within a second of it. */
	public static long lastInfoCloseTime = 0;

	/** Process-wide SDK mode; 3 = VR, 2 = plain activity. */
	private static int sdkMode = 0;
	/** The automatic guide opens once per process. */
	static boolean guideShown = false;

	/**
	 * An axis reading whose magnitude is no greater than max(device flat, 0.1) counts as 0; for
	 * example, 0.08 with a flat of 0.05 becomes 0.
	 */
	private static final float DEAD_ZONE = 0.1f;

	private final Context mContext;
	/**
	 * Bound to the main looper, so the ready callback and the automatic guide run on the UI thread
	 * even when register is called from another thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean autoGameGuide;
	private boolean autoDriverCheck;
	private boolean registered = false;
	/**
	 * Pairs ShowManager.register with exactly one unregister, even if register is called twice.
	 */
	private boolean showRegistered = false;
	/**
	 * Separate from registered: setEnable(false) makes both input methods return false but keeps
	 * registration and any shown cursor.
	 */
	private boolean enabled = true;
	private boolean fullScreen = true;
	/**
	 * Trigger axes are ignored until setEnableL2R2(true).
	 */
	private boolean enableL2R2 = false;
	private boolean enablePush = true;
	private boolean enableTouchGame = true;
	/**
	 * When true, START is no longer taken for the cursor toggle and goes to the key listener.
	 */
	private boolean useBtnStart = false;

	private final ExitManager exitManager;
	private final CursorService cursorService;
	private final DpadService dpadService;
	private final StickSimService stickSimService;

	private OnKeyListener keyListener;
	private OnSimpleStickListener simpleStickListener;
	private OnStickListener stickListener;
	private OnControllerSeviceListener serviceListener;
	private OnSdkStateListener sdkStateListener;
	private OnSpecEventListener specEventListener;
	private OnAccListener accListener;
	private OnGyroListener gyroListener;
	private OnMouseListener mouseListener;
	private OnStateListener stateListener;
	private OnPoseEventListener poseEventListener;
	private OnBodyEventListener bodyEventListener;
	private OnVoiceListener voiceListener;
	private OnSkeletonHandListener skeletonHandListener;

	/** Last values delivered, per input device. */
	private final SparseArray<PadState> pads = new SparseArray<PadState>();

	/** One pad's last stick values (left x/y then right x/y), trigger and HAT state. */
	private static class PadState {
		/**
		 * Indices 0 and 1 hold the left stick and indices 2 and 3 the right, matching the index
		 * passed to stickMoved.
		 */
		final float[] sticks = new float[4];
		boolean l2Down = false;
		boolean r2Down = false;
		/**
		 * Rounded HAT values of -1, 0 or 1 are kept so the release of the old direction can be
		 * sent when the value changes.
		 */
		int hatX = 0;
		int hatY = 0;
	}

	/**
	 * The helper services are created here and live as long as this object. A null context is
	 * accepted, but register then throws.
	 */
	public ControllerServiceImpl(boolean autoGameGuide, boolean autoDriverCheck, Context context) {
		this.autoGameGuide = autoGameGuide;
		this.autoDriverCheck = autoDriverCheck;
		this.mContext = context;
		exitManager = new ExitManager(context);
		cursorService = new CursorService(context);
		dpadService = new DpadService();
		stickSimService = new StickSimService();
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * The ready callback is posted, so a listener set right after register still gets it.
	 */
	@Override
	public void register() throws ControllerServiceException {
		if (mContext == null) {
			throw new ControllerServiceException("Controller Service has no context");
		}
		// Set before posting, so the posted runnable sees true unless unregister runs first.
		registered = true;
		if (autoGameGuide && !showRegistered) {
			showRegistered = true;
			ShowManager show = ShowManager.register(this);
			if (show != null) {
				show.requestShow();
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnControllerSeviceListener l = serviceListener;
				if (l != null) {
					l.onControllerServiceReady(true);
				}
				// guideShown is static, so only the first service in the process opens the guide
				// automatically. registered is checked again because unregister may run between
				// the post and its execution.
				if (autoGameGuide && registered && !guideShown) {
					guideShown = true;
					showGameGuide(true);
				}
			}
		});
	}

	@Override
	public void unregister() {
		// Listeners are kept, so calling register again restores input delivery.
		registered = false;
		cursorService.hideCursor();
		if (showRegistered) {
			showRegistered = false;
			ShowManager.unregister(mContext);
		}
	}

	@Override
	public boolean isServiceEnable() {
		return registered;
	}

	@Override
	public void setEnable(boolean enable) {
		enabled = enable;
	}

	@Override
	public boolean handleExternalInput(KeyEvent e) {
		// Returning false lets the host handle the event as usual.
		if (!registered || !enabled || e == null) {
			return false;
		}
		int code = e.getKeyCode();
		// Gamepad button codes are always taken. D-pad codes are taken only from a controller
		// source, so keyboard arrows keep normal navigation.
		if (!KeyEvent.isGamepadButton(code) && !(isDpadKey(code) && isControllerSource(e.getSource()))) {
			return false;
		}
		boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
		// Actions other than down and up, such as multiple, are left to the host.
		if (e.getAction() != KeyEvent.ACTION_DOWN && e.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}
		// START toggles the cursor only when a cursor image is set (resource id above 0) and
		// useBtnStart is false. Both down and up are consumed, but only the first down toggles, so
		// holding the key does not flicker the cursor.
		if (code == KeyEvent.KEYCODE_BUTTON_START && !useBtnStart && cursorService.getCursorResource() > 0) {
			if (down && e.getRepeatCount() == 0) {
				if (cursorService.isCursorShow()) {
					cursorService.hideCursor();
				} else {
					cursorService.createCursor(cursorService.getCursorResource());
				}
			}
			return true;
		}
		// While the cursor is shown, A becomes a touch at the cursor: the first down sends a touch
		// down and the up sends a touch up, while repeats are dropped.
		if (code == KeyEvent.KEYCODE_BUTTON_A && cursorService.isCursorShow()) {
			if (e.getRepeatCount() == 0) {
				cursorService.tap(down);
			}
			return true;
		}
		// Auto-repeated downs never reach the listener, but they are consumed under the same rule
		// as onKey, so the host does not act on them either.
		if (down && e.getRepeatCount() > 0) {
			return keyListener != null && dpadService.getMode() != 0;
		}
		return onKey(playerOrder(e.getDevice()), code, down);
	}

	/** Steps shared by keys and HAT: stick simulation, then the key listener. */
	private boolean onKey(int player, int code, boolean down) {
		boolean used = false;
		// CENTER is excluded because simulateStick's default branch would treat it as DOWN.
		if (stickSimService.isStarted() && isDpadKey(code) && code != KeyEvent.KEYCODE_DPAD_CENTER) {
			used = simulateStick(code, down);
		}
		if (keyListener != null) {
			ControllerKeyEvent ev = new ControllerKeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
			if (down) {
				keyListener.onControllerKeyDown(player, code, ev);
			} else {
				keyListener.onControllerKeyUp(player, code, ev);
			}
		}
		// With dpad mode 0, nothing is consumed here except stick-simulation results, whatever the
		// key.
		return used || (keyListener != null && dpadService.getMode() != 0);
	}

	/**
	 * A press sets its axis to plus or minus 1. A release clears the axis only if it still points
	 * that way: after pressing LEFT (x=-1) and then RIGHT (x=1), releasing LEFT leaves x at 1.
	 */
	private boolean simulateStick(int code, boolean down) {
		StickSimService s = stickSimService;
		float v = down ? 1f : 0f;
		switch (code) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (down || s.x < 0) {
				s.x = -v;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (down || s.x > 0) {
				s.x = v;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (down || s.y < 0) {
				s.y = -v;
			}
			break;
		// Reached only for DPAD_DOWN, because onKey filters out CENTER and other codes.
		default:
			if (down || s.y > 0) {
				s.y = v;
			}
			break;
		}
		StickSimService.StickSimConfig c = s.getConfig();
		// The simulated stick goes to the player and stick id from the service's config, and its
		// consumed value becomes this method's result.
		return deliverStick(c.playerOrder, c.stickId, s.x, s.y);
	}

	@Override
	public boolean handleExternalInput(MotionEvent e) {
		if (!registered || !enabled || e == null) {
			return false;
		}
		// Only joystick-source moves are handled; anything else goes back to the host.
		if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
				|| e.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		InputDevice device = e.getDevice();
		int player = playerOrder(device);
		// State is created lazily per device id and kept for as long as this service exists.
		PadState pad = pads.get(e.getDeviceId());
		if (pad == null) {
			pad = new PadState();
			pads.put(e.getDeviceId(), pad);
		}
		boolean used = false;

		float x = axis(e, device, MotionEvent.AXIS_X);
		float y = axis(e, device, MotionEvent.AXIS_Y);
		// While the cursor is shown, the left stick only moves the cursor and its stored history
		// is not updated.
		if (cursorService.isCursorShow()) {
			cursorService.move(x, y);
			used = true;
		} else if (stickMoved(pad.sticks, 0, x, y)) {
			used = deliverStick(player, 0, x, y);
		}
		float z = axis(e, device, MotionEvent.AXIS_Z);
		float rz = axis(e, device, MotionEvent.AXIS_RZ);
		// The right stick uses slots 2 and 3 of the history and is delivered as stick id 1.
		if (stickMoved(pad.sticks, 2, z, rz) && deliverStick(player, 1, z, rz)) {
			used = true;
		}

		if (enableL2R2) {
			// Each trigger takes the larger of its trigger and brake or gas axis and counts as
			// pressed above 0.5; only changes become L2 or R2 key presses.
			boolean l2 = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f;
			boolean r2 = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f;
			if (l2 != pad.l2Down) {
				pad.l2Down = l2;
				used |= onKey(player, KeyEvent.KEYCODE_BUTTON_L2, l2);
			}
			if (r2 != pad.r2Down) {
				pad.r2Down = r2;
				used |= onKey(player, KeyEvent.KEYCODE_BUTTON_R2, r2);
			}
		}

		// The HAT is read only when the dpad mode is not 0.
		if (dpadService.getMode() != 0) {
			int hx = Math.round(e.getAxisValue(MotionEvent.AXIS_HAT_X));
			int hy = Math.round(e.getAxisValue(MotionEvent.AXIS_HAT_Y));
			if (hx != pad.hatX) {
				// On a change, the old direction's release is sent before the new press. For
				// example, hatX going from -1 to 1 gives LEFT up and then RIGHT down, while 1 to 0
				// gives only RIGHT up.
				if (pad.hatX != 0) {
					used |= onKey(player, pad.hatX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, false);
				}
				pad.hatX = hx;
				if (hx != 0) {
					used |= onKey(player, hx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, true);
				}
			}
			if (hy != pad.hatY) {
				if (pad.hatY != 0) {
					used |= onKey(player, pad.hatY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, false);
				}
				pad.hatY = hy;
				if (hy != 0) {
					used |= onKey(player, hy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, true);
				}
			}
		}
		return used;
	}

	/** True when the stick left its rest position or returned to it since the last event. */
	private static boolean stickMoved(float[] sticks, int index, float x, float y) {
		// Example: a previous (0.3, 0) and a current (0, 0) gives true, so the return to centre is
		// delivered once; (0, 0) followed by (0, 0) gives false.
		boolean moved = x != 0 || y != 0 || sticks[index] != 0 || sticks[index + 1] != 0;
		sticks[index] = x;
		sticks[index + 1] = y;
		return moved;
	}

	/**
	 * The simple listener is called first, then the stick listener; the stick counts as used if
	 * either returns true.
	 */
	private boolean deliverStick(int player, int stickId, float x, float y) {
		boolean used = false;
		if (simpleStickListener != null) {
			if (stickId == 0) {
				used = simpleStickListener.onLeftStickChanged(player, x, y);
			} else {
				used = simpleStickListener.onRightStickChanged(player, x, y);
			}
		}
		if (stickListener != null && stickListener.onControllerStickEvent(stickId, new StickEvent(x, y))) {
			used = true;
		}
		return used;
	}

	/**
	 * The flat value comes from the device's motion range for the event's source. The threshold is
	 * the larger of flat and DEAD_ZONE; with flat 0.15, a reading of 0.12 becomes 0.
	 */
	private static float axis(MotionEvent e, InputDevice device, int axis) {
		float flat = 0;
		if (device != null) {
			InputDevice.MotionRange range = device.getMotionRange(axis, e.getSource());
			if (range != null) {
				flat = range.getFlat();
			}
		}
		float v = e.getAxisValue(axis);
		return Math.abs(v) > Math.max(flat, DEAD_ZONE) ? v : 0;
	}

	private static boolean isDpadKey(int code) {
		return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
				|| code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
				|| code == KeyEvent.KEYCODE_DPAD_CENTER;
	}

	/**
	 * True when all bits of the gamepad, joystick or d-pad source are set.
	 */
	private static boolean isControllerSource(int source) {
		return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				|| (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
	}

	/**
	 * A controller number of 0 means none is assigned, and a null device is treated the same way;
	 * both map to player 1.
	 */
	private static int playerOrder(InputDevice device) {
		int n = device == null ? 0 : device.getControllerNumber();
		return n == 0 ? 1 : n;
	}

	@Override
	public boolean hasDeviceConnected() {
		// Counts only non-virtual devices with a gamepad or joystick source.
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice d = InputDevice.getDevice(id);
			if (d == null || d.isVirtual()) {
				continue;
			}
			int s = d.getSources();
			if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isVRMode() {
		// sdkMode is static, so a mode set through any service changes every service in the
		// process.
		return sdkMode == 3;
	}

	@Override
	public void setSDKMode(int mode) {
		sdkMode = mode;
	}

	/** Stand-in: the driver app is outside and input is handled in-process, so always true. */
	@Override
	public boolean checkBrisatoInstall(Context context, boolean prompt) {
		return true;
	}

	@Override
	public void handleFullScreenMode() {
		// Applied only while enabled and with an Activity context. Disabling later does not clear
		// flags that were already set.
		if (fullScreen && mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void setEnableFullScreenMode(boolean enable) {
		fullScreen = enable;
	}

	@Override
	public void setAutoDriverCheck(boolean auto) {
		autoDriverCheck = auto;
	}

	@Override
	public void setAutoGameGuide(boolean auto) {
		autoGameGuide = auto;
	}

	/** Opens the guide screen (side by side in VR mode); closing is up to the guide itself. */
	@Override
	public void showGameGuide(boolean show) {
		// No second guide opens while InfoActivity is running or within 1000 ms after it closed.
		if (!show || mContext == null || InfoActivity.isStart
				|| System.currentTimeMillis() - lastInfoCloseTime < 1000) {
			return;
		}
		Intent i = new Intent(mContext, InfoActivity.class);
		// View 2 is the side-by-side VR layout and view 1 the plain one.
		i.putExtra("view", isVRMode() ? 2 : 1);
		if (!(mContext instanceof Activity)) {
			// Android needs NEW_TASK when an activity is started from a non-Activity context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(i);
	}

	@Override
	public ExitManager getExitManager() {
		return exitManager;
	}

	@Override
	public CursorService getCursorService() {
		return cursorService;
	}

	@Override
	public DpadService getDpadService() {
		return dpadService;
	}

	@Override
	public StickSimService getStickSimService() {
		return stickSimService;
	}

	@Override
	public void setEnableL2R2(boolean enable) {
		enableL2R2 = enable;
	}

	@Override
	public void setEnablePush(boolean enable) {
		enablePush = enable;
	}

	@Override
	public void setEnableTouchGame(boolean enable) {
		enableTouchGame = enable;
	}

	@Override
	public void setUseBtnStart(boolean use) {
		useBtnStart = use;
	}

	@Override
	public void setKeyListener(OnKeyListener l) {
		keyListener = l;
	}

	@Override
	public void setSimpleStickListener(OnSimpleStickListener l) {
		simpleStickListener = l;
	}

	@Override
	public void setStickListener(OnStickListener l) {
		stickListener = l;
	}

	@Override
	public void setControllerServiceListener(OnControllerSeviceListener l) {
		serviceListener = l;
	}

	@Override
	public void setSdkStateListener(OnSdkStateListener l) {
		sdkStateListener = l;
	}

	@Override
	public void setSpecEventListener(OnSpecEventListener l) {
		specEventListener = l;
	}

	@Override
	public void setAccListener(OnAccListener l) {
		accListener = l;
	}

	@Override
	public void setGyroListener(OnGyroListener l) {
		gyroListener = l;
	}

	@Override
	public void setMouseListener(OnMouseListener l) {
		mouseListener = l;
	}

	@Override
	public void setStateListener(OnStateListener l) {
		stateListener = l;
	}

	@Override
	public void setPoseEventListener(OnPoseEventListener l) {
		poseEventListener = l;
	}

	@Override
	public void setBodyEventListener(OnBodyEventListener l) {
		bodyEventListener = l;
	}

	@Override
	public void setVoiceListener(OnVoiceListener l) {
		voiceListener = l;
	}

	@Override
	public void setSkeletonHandListener(OnSkeletonHandListener l) {
		skeletonHandListener = l;
	}
}
