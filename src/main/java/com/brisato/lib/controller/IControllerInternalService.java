package com.brisato.lib.controller;

/**
 * The extra switches the SDK's own screens use.
 */
public interface IControllerInternalService extends ControllerService {
	boolean isServiceEnable();

	void setEnableL2R2(boolean enable);

	void setEnablePush(boolean enable);

	void setEnableTouchGame(boolean enable);

	void setUseBtnStart(boolean use);
}
