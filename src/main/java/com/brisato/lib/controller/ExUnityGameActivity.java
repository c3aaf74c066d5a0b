/*
 * Hosts a native (Unity) activity that hands controller input to a ControllerService and exit
 * handling to that service's ExitManager. onCreate obtains the service, makes this activity its
 * key listener, starts stick simulation and d-pad mode, and then registers. onPause and onResume
 * switch the service off and on, and onDestroy unregisters it. Key and motion events go to the
 * service first, then the exit manager, then the platform.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Unity的NativeActivity，接入ControllerService处理手柄输入与退出。
 */
public class ExUnityGameActivity extends NativeActivity implements OnKeyListener {
  protected static final String TAG = "BRISATO SDK";
  protected boolean isSupportBrisatoControl = true;
  private ControllerService mControllerService;
  private ExitManager exitManager;

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    // && binds tighter than ||, so the service is asked first. The platform dispatch runs only
    // when the service is absent or declines the event.
    return mControllerService != null && mControllerService.handleExternalInput(event) || super.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    GlobalLog.d("DISPATCH IN UNITY: " + event);
    // The same precedence applies: the service gets the event first, then the exit manager with
    // the key code and action. Only if both decline does the platform see it.
    return mControllerService != null && mControllerService.handleExternalInput(event) || exitManager != null && exitManager.handleKey(event.getKeyCode(), event.getAction()) || super.dispatchKeyEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The exit manager claims the results it recognises, and any other result falls through to the
    // platform.
    if (exitManager == null || !exitManager.handleActivityResult(requestCode, resultCode)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
    GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
    // the exit manager handles the key; its result is not used here
    if (exitManager != null && exitManager.handleKey(keyCode, event.getAction())) {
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
    // The exit manager is taken from the service, so it can only be fetched after the service has
    // been obtained above.
    exitManager = mControllerService.getExitManager();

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
      // A registration failure is only printed. The activity stays open and the field keeps the
      // service, so the later null checks still pass.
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
      // Nulling the field makes the dispatch and lifecycle null checks skip the service after
      // teardown.
      mControllerService = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mControllerService != null) {
      // Disabling here and re-enabling in onResume keeps the service active only while the
      // activity is in the foreground.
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
}
