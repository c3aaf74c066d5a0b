/*
 * Connects the GLSurfaceView renderer callbacks to native game code and lets native code drive the
 * soft keyboard. When the surface is created it works out scale factors against a 480x320 base,
 * then starts the native renderer, the resource loader, the game and the font renderer, in that
 * order. Each frame either updates the web overlay or clears and renders the native scene, and
 * then sleeps to hold about 30 fps. The static helpers all act on one static Keyboard made by the
 * constructor. The constructor must run before onSurfaceCreated, because that method and ResLoader
 * read the static context.
 */
package com.minolio.fishparty;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

// Wrapper for native library

class GameRenderer implements GLSurfaceView.Renderer {

	/**
	 * Static so that the static helpers and ResLoader can reach resources. The constructor sets it
	 * and destroy() clears it; onSurfaceCreated casts it to Activity, so it must be an Activity
	 * there.
	 */
	public static Context mContext = null;
	public GameGLSurfaceView mView = null;
	public AndroidFontRenderer mFontRenderer = null;

	public static final int FPS = 30;
	/**
	 * Integer division, so 1000 / 30 gives 33 ms.
	 */
	public static final int FRAME_TIME = 1000 / FPS;
	public static final boolean LIMIT_FPS = true;
	/**
	 * Wall-clock time taken after the previous frame's sleep; it stays 0 until the first throttled
	 * frame.
	 */
	static long s_oldTimeTick = 0;

	static boolean screenSizeChange = false;
	/**
	 * Holds the last hidekeyboard value given to setKeyboard, stored even when no keyboard exists.
	 */
	static int isObseverKeyboard = 0;
	static int newWidth = 0;
	static int newHeight = 0;
	
	/**
	 * Replaced each time a renderer is built, so the static helpers act on the keyboard from the
	 * most recent construction.
	 */
	static Keyboard mKeyboard;
	
	private String LOGTAG = LogUtil.makeLogTag(GameRenderer.class);


	public GameRenderer(Context context, GameGLSurfaceView view) {
		mContext = context;
		mView = view;
		mKeyboard = new Keyboard(mContext, mView);
	}
	
	
	/**
	 * Returns the trimmed text of Game.btnText, encoded with the platform default charset. Without
	 * that field it returns one zero byte rather than null or an empty array.
	 */
	public static byte[] getKeyboardText() {
		byte[] text = new byte[1];
		if( Game.btnText != null ) {
			text = Game.btnText.getText().toString().trim().getBytes();
		}
		return text;
	}
	
	/**
	 * Returns 1 or 0 instead of a boolean, and 0 also when no keyboard exists yet.
	 */
	public static int isKeyboardRequired() {
		return (null != mKeyboard && mKeyboard.isRequired()) ? 1 : 0;
	}

	public static int isReturnkeyboard() {
		return (null != mKeyboard && mKeyboard.isReturn()) ? 1 : 0;
	}

	/**
	 * A requireKeyboard of 0 hides the keyboard, 2 shows it as a password field, and any other
	 * non-zero value shows it as plain text. Hiding posts HIDE_SOFT_KEYBOARD first, and then
	 * hide() posts HIDE_NATIVE_EDIT_FIELD.
	 */
	public static void setKeyboard(int requireKeyboard, String value,
			int maxLength, int positionX, int positionY, int w, int h,int hidekeyboard) {
		GameRenderer.isObseverKeyboard=hidekeyboard;
		if (null != mKeyboard) {
			if (requireKeyboard != 0) {
				mKeyboard.show(value, maxLength, requireKeyboard == 2, positionX, positionY, w, h);
			} else {
				if( Game.mThis != null ) {
					Game.mThis.handler.sendEmptyMessage(Game.MsgID.HIDE_SOFT_KEYBOARD.ordinal());
				}
				mKeyboard.hide();
			}
		}
	}

	public static void setKeyboardText(String value) {
		if (null != mKeyboard) {
			mKeyboard.setValue(value);
		}
	}
	
	public static native void onKeyboardFinish();

	private native void nativeInit();
	private native void nativeDestroy();
	private static native void nativeStart(int langID, int width, int height, int theme);
	public static native void nativeResize(int width, int height);
	private static native void nativeRender();
	private static native void nativeSetLostContext();

	/**
	 * Clears only the shared context; native state is released separately by surfaceDestroyed.
	 */
	public void destroy() {
		mContext = null;
	}
	
	public Keyboard getKeyboard() {
		return mKeyboard;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// An exception in a frame is logged as a warning and goes no further, so that frame is
		// simply dropped.
		try {
			// While the web view is showing, the native scene is neither cleared nor rendered;
			// only the overlay update runs.
			if (Game.webView != null && Game.webView.isShown()) {
				Game.nativeUpdateSeastarPlus();
			} else {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				GameRenderer.nativeRender();  
			}
			
			if (LIMIT_FPS) {
				// 限制30帧
				long now = System.currentTimeMillis();
				// The budget is measured from the previous frame's mark, which is taken after
				// that frame's sleep. Example: 10 ms since the mark means a 23 ms sleep. The first
				// frame (mark 0) or a clock step back gives a value outside 1..32, so there is no
				// sleep.
				long sleepTime = FRAME_TIME - (now - s_oldTimeTick);

				if (sleepTime > 0 && sleepTime < FRAME_TIME) {
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
				}
				s_oldTimeTick = System.currentTimeMillis();
			}
		} catch(Exception e) {
			LogUtil.w(LOGTAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// The dimensions are reordered so the native side always gets the longer side first. For
		// example, both 800x480 and 480x800 call nativeResize(800, 480).
		if (mView != null) {
			int shorter, longer;
			if (width < height) {
				shorter = width;
				longer = height;
			}else{
				shorter = height;
				longer = width;
			}
			// longer side first
			nativeResize(longer, shorter);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Now set view params
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		// The display size is used only when there is no view; otherwise the view's own size
		// replaces it, and only then are the scale factors updated.
		int width = display.getWidth();
		int height = display.getHeight();

		if (mView != null) {
			width  = mView.getWidth();
			height = mView.getHeight();
			// Example: a 960x640 view gives scale factors of 2.0 and 2.0.
			Game.mScreenScaleX = width  / 480.0f;
			Game.mScreenScaleY = height / 320.0f;
		}
		String renderer = gl.glGetString(GL10.GL_RENDERER);
		SystemInfo.setGlRender(renderer);
		// The native renderer is initialised before ResLoader.init, which may extract files and
		// show the loading bar, and both come before the game's native init and start.
		nativeInit();
		ResLoader.init();

		Game.nativeInit();
		GameRenderer.nativeStart(Game.mCurrentLang, width, height, 1);
		
		// Font texture size follows the horizontal scale. Below 1.6 it is 64x64. A 960-wide view
		// (2.0) gives 128x128. A 1920-wide view (4.0) gives 256x256.
		int fontScale = 1;
		if( Game.mScreenScaleX >= 3.5f ) {
			fontScale = 4;
		} else if( Game.mScreenScaleX >= 1.6f ) {
			fontScale = 2;
		}
		mFontRenderer = new AndroidFontRenderer( 64*fontScale, 64*fontScale, true);
		mFontRenderer.initialize();
		AndroidFontRenderer.nativeInit();

		// Set last, once every init step above has run.
		Game.isSurfaceCreated = true;
	}

	public void surfaceDestroyed(GL10 gl) {
		nativeDestroy();
	}
    
    /**
     * Swaps the read surface of the EGL display current on the calling thread, so it only works on
     * a thread that has a current GL context.
     */
    public static void swapEGLBuffers() {
		EGL10 egl = (EGL10)EGLContext.getEGL();
		egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_READ));
	}
	
}
