/*
 * Hosts a native (Unity) VR activity that routes input through a ControllerService set to SDK mode
 * 3 and runs its own two-press exit flow. Unclaimed SELECT or BACK keys and controller SELECT
 * presses call requestClose, which opens VRTipActivity for a result. onActivityResult then either
 * ends the process or re-arms the prompt. The controller START key toggles an on-screen cursor
 * drawn from a drawable named "arrow", and the service is registered in onCreate, switched in
 * onPause/onResume and unregistered in onDestroy.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.BTUtil;

public class ExVRUnityGameActivity extends NativeActivity implements OnKeyListener {
  protected static final String TAG = "BRISATO SDK";
  private ControllerService mControllerService;

  protected boolean isSupportBrisatoControl = true;

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    // Falls back to the platform when there is no service or the service declines the event;
    // otherwise the event counts as consumed.
    if ((mControllerService == null || !mControllerService.handleExternalInput(event)))
      return super.dispatchGenericMotionEvent(event);
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    GlobalLog.d("DISPATCH IN UNITY: " + event);

    if (mControllerService != null && mControllerService.handleExternalInput(event)) {
      return true;
    }else {
      // The close request does not consume the key, which still reaches the platform dispatch
      // below.
      if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        requestClose(event.getKeyCode());
      }
      return super.dispatchKeyEvent(event);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result for the exit request clears the guard, whether or not the user confirmed, so a
    // later key can show the prompt again.
    if(requestCode == ExitManager.REQUEST_EXIT) closeRequested = false;
    if(requestCode == ExitManager.REQUEST_EXIT && resultCode == ExitManager.RESULT_EXIT) {
      finish();
      // finish alone closes only this activity; killing the app's own process ends everything
      // running in it, native code included.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
    GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
    if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT){
      requestClose(keyCode);
    } else if(keyCode==KeyEvent.KEYCODE_BUTTON_START&& mControllerService!=null){
      // START toggles the cursor: it is created when hidden and hidden when shown.
      if(!mControllerService.getCursorService().isCursorShow()) {
        // getIdentifier looks the drawable up by name at runtime and returns 0 when none exists,
        // which the check below treats as missing.
        int resId = getResources().getIdentifier("arrow", "drawable", getPackageName());
        if(resId>0) {
          mControllerService.getCursorService().createCursor(resId);
        }else{
          Log.e("BRISATO SDK", "CANNOT FOUND RESOURCE");
        }
      }else{
        mControllerService.getCursorService().hideCursor();
      }
    }
  }

  @Override
  public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mControllerService = Controller.getControllerService(this);
    mControllerService.setKeyListener(this);
    mControllerService.setSDKMode(3);

    StickSimService.StickSimConfig stickSimConfig = new StickSimService.StickSimConfig(0, 1);
    mControllerService.getStickSimService().startStickSim(stickSimConfig);

    mControllerService.getDpadService().startDpadMode(1);

    mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
      @Override
      public final void onControllerServiceReady(boolean regResult) {
        GlobalLog.d("EX  UNITY REG RESULT: " + regResult);
      }
    });

    try {
      mControllerService.register();
    } catch (ControllerServiceException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mControllerService != null) {
      mControllerService.unregister();
      mControllerService = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mControllerService != null) {
      mControllerService.setEnable(false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mControllerService != null) {
      mControllerService.setEnable(true);
    }
  }

  /**
   * Set when the exit prompt is launched and cleared only in onActivityResult for REQUEST_EXIT.
   * While the prompt is open, repeated close keys start no second tip activity.
   */
  private boolean closeRequested = false;
  public void requestClose(int keycode){
    GlobalLog.d("ex unity req close");
    // Setting isSupportBrisatoControl to false turns the exit prompt off.
    if(isSupportBrisatoControl && !closeRequested) {
      closeRequested = true;
      Intent i = new Intent(this, VRTipActivity.class);
      // Language type 1 selects the Chinese prompt, and any other value gets the English one.
      boolean isCh = BTUtil.getCurrentLangType(this, true) == 1;
      i.putExtra("textStr", isCh?"再按一次确认退出":"Press again to exit");
      // The tip activity receives a 3000 ms delay and the key that opened it, both passed as
      // extras.
      i.putExtra("delay", 3000L);
      i.putExtra("closeKey", keycode);

      // Started for a result so the answer comes back to onActivityResult under REQUEST_EXIT.
      startActivityForResult(i, ExitManager.REQUEST_EXIT);
    }
  }

}
