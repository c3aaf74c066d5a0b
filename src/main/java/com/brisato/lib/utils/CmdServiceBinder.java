/*
 * Serves the command service's binder calls by handing them to a CmdService: listener registration
 * and removal go to the service's callbacks, and a dispatched bundle is wrapped in a CmdMessage
 * and passed to onCommand on the service's handler. The bundle query and request methods return
 * null, and checkPermission returns false for every package name.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.RemoteException;

public class CmdServiceBinder extends CmdServiceInterface.CmdServiceStub {
	CmdService service;

	public CmdServiceBinder(CmdService service) {
		this.service = service;
	}

@Override
    public Bundle[] getBundles(int cmd) throws RemoteException {
	return null;
}

@Override
	public Bundle fetchBundle(int cmd, long millis) throws RemoteException {
		return null;
	}

	@Override
	public void registerListener(CmdServiceListener listener)
			throws RemoteException {
		this.service.callbacks.register(listener);
	}

	@Override
	public final void unregisterListener(CmdServiceListener listener)
			throws RemoteException {
		this.service.callbacks.unregister(listener);
	}

@Override
    public Bundle requestBundle(int target, Bundle args) throws RemoteException {
	return null;
}

@Override
    public Bundle[] requestBundles(int target, Bundle args) throws RemoteException {
	return null;
}

	@Override
	public void dispatchBundle(final Bundle bundle) throws RemoteException {
		// Posting to mHandler runs onCommand on the handler's thread instead of the binder thread
		// that received the call; when mHandler is null the bundle is dropped without any error
		// reaching the caller.
		if(this.service.mHandler != null) {
			this.service.mHandler.post(new Runnable(){

				@Override
				public final void run() {
					CmdServiceBinder.this.service.onCommand(new CmdMessage(bundle));
				}});
		}
	}

	@Override
	public final boolean checkPermission(String packagename)
			throws RemoteException {
		return false;
	}

}
