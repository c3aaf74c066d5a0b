/*
 * Defines the callbacks for the screens an activity hosts. show() builds the content view, and the
 * boolean key callbacks tell whether the event was consumed. onDestory is where an implementation
 * releases what it holds.
 */
package com.brisato.lib.guide;

import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

public interface GuideView {
	public void onRecommendService(BrisatoRecomdService brisatoRecomdService);
	public boolean onBackKey(KeyEvent event);
	public void onControllerService(ControllerService controllerService);
	public void show();
    public boolean onBackPressed();
    public boolean onControllerKey(ControllerKeyEvent event);
    public void onDestory();
}
