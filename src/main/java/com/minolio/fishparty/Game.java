/*
 * Loads the native engine once per process, shows a GL view as its content and lays a hidden
 * EditText over it for text entry. The engine's keyboard state drives the edit field through the
 * main-thread handler, and each message's what is a MsgID ordinal. Static helpers such as the
 * loading bar and the login store reach the live activity through mThis and do nothing when no
 * instance exists. Every lifecycle callback is also forwarded to the Ledou SDK.
 */
package com.minolio.fishparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minolio.fishparty.ledou.Ledou;
import com.wellemex.ledou.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The game screen: a GL view driven by the native engine (libtanktank), the on-screen edit field
 * the engine's keyboard requests use, and the SDK lifecycle forwards.
 */
public class Game extends Activity {

	/**
	 * Handler messages carry the ordinal of these constants, so reordering them changes what each
	 * message already in use means.
	 */
	public enum MsgID {
		SHOW_NATIVE_EDIT_FIELD, HIDE_NATIVE_EDIT_FIELD, UPDATE_NATIVE_EDIT_VALUE, HIDE_SOFT_KEYBOARD
	}

	public enum SnsType {
		SNS_LEDOU
	}

	public static final String LOGTAG = LogUtil.makeLogTag(Game.class);

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at the destroyed instance,
	 * so a newer activity created before the old one is destroyed keeps its reference.
	 */
	public static Game mThis = null;
	public static String USER_LOGIN_INFO;
	public static String LIBRARY_CACHES;
	/**
	 * Path of an extracted engine library; when it is set and the file exists, onCreate loads it
	 * instead of the bundled tanktank library.
	 */
	public static String libPath = null;
	/**
	 * Multipliers from engine layout coordinates to screen pixels, used to place the edit field;
	 * at 1.0 the coordinates are used as they are.
	 */
	public static float mScreenScaleX = 1.0f;
	public static float mScreenScaleY = 1.0f;
	public static int mCurrentLang = 0;
	public static boolean isSurfaceCreated = false;
	public static String s_inviteUser = "";
	public static int s_inviteUserInRoom;
	public static boolean g_isStartThirdRecharge;
	public static boolean s_bSwitchAccountIgnoreLogout = false;
	/**
	 * The single edit field overlay; each onCreate replaces it with a newly inflated one.
	 */
	public static EditText btnText;
	public static WebView webView;
	public static TextView unzipTitle;

	/**
	 * Keeps the library load to once per process, even when the activity is recreated.
	 */
	private static boolean s_libLoaded = false;

	Handler handler;
	ProgressBar progressHorizontal;
	private View loadingBar;
	private GameGLSurfaceView mGLView;
	private GameRenderer mRenderer;

	public static native void nativeInit();
	public static native void nativeSetInviterUser(String uid, int inRoom);
	public static native void nativeUpdateSeastarPlus();
	public static native void nativeShowModeGarageExitdlg();
	public static native void nativeLoginWeiBoSdkCallback(int snsType, int result, String param);
	public static native void nativeSetWeiBoLoginInterrupt(int interrupt);
	public static native void nativeLogoutOrExitGame(int exit);
	public static native void nativeCloseSDKRechargePage();
	public static native void EndRecordVedio();
	public static native String getUserName();
	public static native String getUserLevel();
	public static native String getUserId_2();
	public static native String GetDbIdentity();
	public static native String getUserCash();
	public static native String getUserVip();
	public static native String getUserGuildName();
	public static native String getRegisterTime();

	/**
	 * Builds tank/userinfo and tank/caches under external storage and stores their absolute paths;
	 * the result of mkdirs is ignored, so the paths are set even when the directories could not be
	 * created.
	 */
	public static void createSDCardDir() {
		File root = new File(Environment.getExternalStorageDirectory(), "tank");
		USER_LOGIN_INFO = new File(root, "userinfo").getAbsolutePath();
		LIBRARY_CACHES = new File(root, "caches").getAbsolutePath();
		new File(USER_LOGIN_INFO).mkdirs();
		new File(LIBRARY_CACHES).mkdirs();
	}

	/**
	 * The first call inflates the overlay and adds it on top of the content; later calls reuse it
	 * and only reset the progress, the title and the visibility.
	 */
	public static void showloadingbar() {
		// Copied to a local so the posted runnable works on the same instance even if mThis
		// changes before the runnable runs.
		final Game game = mThis;
		if (game == null) {
			return;
		}
		game.handler.post(new Runnable() {
			@Override
			public void run() {
				if (game.loadingBar == null) {
					game.loadingBar = game.getLayoutInflater().inflate(R.layout.tanke_loadingly_bar, null);
					game.addContentView(game.loadingBar, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					game.progressHorizontal = game.loadingBar.findViewById(R.id.progressBar1);
					unzipTitle = game.loadingBar.findViewById(R.id.editText1);
				}
				// ResLoader counts progress in tenths of a percent.
				game.progressHorizontal.setMax(1000);
				// Reset so that showing the bar again does not keep the previous run's progress.
				game.progressHorizontal.setProgress(0);
				unzipTitle.setText(game.getString(R.string.tanke_unzip));
				game.loadingBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Does nothing when the overlay was never created; the view stays attached and is only hidden.
	 */
	public static void hideloadingbar() {
		final Game game = mThis;
		if (game == null) {
			return;
		}
		game.handler.post(new Runnable() {
			@Override
			public void run() {
				if (game.loadingBar != null) {
					game.loadingBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Decodes the key and value as UTF-8 and stores them in the private preferences
	 * tank_login_info; commit writes synchronously on the calling thread.
	 */
	public static void saveAndroidLoginInfoInSharedPreference(byte[] key, byte[] value) {
		if (mThis == null) {
			return;
		}
		mThis.getSharedPreferences("tank_login_info", Context.MODE_PRIVATE).edit()
				.putString(new String(key, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8)).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before mThis is published, so a static helper that finds mThis also finds its
		// handler; a what value outside the MsgID range throws when it is decoded.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleEditFieldMessage(MsgID.values()[msg.what]);
			}
		};
		mThis = this;
		createSDCardDir();
		// Once per process, before any native call: the updated engine when it was extracted.
		if (!s_libLoaded) {
			// Falls back to the bundled library when libPath is unset or the file is missing.
			if (libPath != null && new File(libPath).exists()) {
				System.load(libPath);
			} else {
				System.loadLibrary("tanktank");
			}
			s_libLoaded = true;
		}
		mGLView = new GameGLSurfaceView(this);
		// The renderer is taken from the view, so the edit field and the lifecycle calls share one
		// keyboard and one renderer.
		mRenderer = mGLView.getRenderer();
		setContentView(mGLView);

		// Starts hidden; handleEditFieldMessage sizes, places and shows it.
		btnText = (EditText) getLayoutInflater().inflate(R.layout.tanke_textfield, null);
		btnText.setVisibility(View.GONE);
		btnText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the Done action or an Enter key ends editing: Enter goes to the keyboard
				// model on the UI thread, and onKeyboardFinish is queued to run on the GL thread.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					mRenderer.getKeyboard().onKey(0, KeyEvent.KEYCODE_ENTER);
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							GameRenderer.onKeyboardFinish();
						}
					});
					return true;
				}
				// Any other action is left to the default handling.
				return false;
			}
		});
		addContentView(btnText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The SDK gets the saved state after the views exist.
		Ledou.InitLedou(savedInstanceState);
	}

	/**
	 * Runs on the main thread and reads the keyboard's geometry, flags and value when the message
	 * is handled, not when it was sent.
	 */
	void handleEditFieldMessage(MsgID id) {
		Keyboard kb = mRenderer.getKeyboard();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (id) {
		case SHOW_NATIVE_EDIT_FIELD:
			// The engine works on a 480x320 base layout.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int) (kb.mW * mScreenScaleX), (int) (kb.mH * mScreenScaleY));
			// Example: with a scale of 2.0, an engine x of 100 becomes a left margin of 200 px.
			lp.leftMargin = (int) (kb.mX * mScreenScaleX);
			lp.topMargin = (int) (kb.mY * mScreenScaleY);
			btnText.setLayoutParams(lp);
			btnText.setInputType(kb.mIsPassword
					? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
					: InputType.TYPE_CLASS_TEXT);
			// This replaces any earlier filters, so the limit always follows the current keyboard.
			btnText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(kb.mMaxLength) });
			// Text is loaded only when the field was hidden, so showing it again while the user
			// types keeps what they typed.
			if (btnText.getVisibility() != View.VISIBLE) {
				setEditText(kb.getValue());
			}
			btnText.setVisibility(View.VISIBLE);
			btnText.requestFocus();
			imm.showSoftInput(btnText, InputMethodManager.SHOW_IMPLICIT);
			break;
		case HIDE_NATIVE_EDIT_FIELD:
			// Hiding the field leaves the soft keyboard up; HIDE_SOFT_KEYBOARD dismisses it.
			btnText.setVisibility(View.GONE);
			btnText.clearFocus();
			break;
		case UPDATE_NATIVE_EDIT_VALUE:
			setEditText(kb.getValue());
			break;
		case HIDE_SOFT_KEYBOARD:
			imm.hideSoftInputFromWindow(btnText.getWindowToken(), 0);
			break;
		}
	}

	private void setEditText(String text) {
		btnText.setText(text);
		// The cursor goes to the end so that typing appends.
		btnText.setSelection(btnText.getText().length());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Ledou.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Ledou.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view resumes before the keyboard, the reverse of the order in onPause.
		mGLView.onResume();
		mRenderer.getKeyboard().onResume();
		Ledou.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses the keyboard, then the GL view, then the SDK, and the superclass last.
		mRenderer.getKeyboard().onPause();
		mGLView.onPause();
		Ledou.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Ledou.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Ledou.onDestroy();
		// The renderer is torn down after the SDK.
		mRenderer.destroy();
		if (mThis == this) {
			mThis = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Ledou.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Ledou.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Ledou.onActivityResult(requestCode, resultCode, data);
	}
}
