/*
 * Binds to the service in this app's own package that answers a fixed intent action, then forwards
 * commands to it over the CmdServiceInterface binder. bind() must run first. When the connection
 * callback fires, the binder proxy is stored in service, the CallbackStub is registered as a
 * listener and the ready listener is told. invokeCommand and invokeCommandArray return the
 * service's reply directly. sendCommand is one-way: answers come back later through onResult,
 * which posts them to the caller's Handler and passes them to onCommandReceived for subclasses to
 * override. While service is null, the call methods return null or false.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.List;

/**
 * 发送命令和接收返回信息的Manager
 */
public class CmdServiceManager {

    protected ServiceConnection connection = null;
    /**
     * Binder proxy; it is set in onServiceConnected and cleared only by onServiceDisconnected.
     */
    protected CmdServiceInterface service;
    protected CmdServiceListener callback = null;
    protected String TAG = "CmdServiceManager";
    protected Context mContext;
    protected Handler mHandler;
    protected OnServiceReadyListener readyListener;

    // 服务Action
    public String serviceAction = "com.brisato.manager.cmd.service";
    // 是否启动了服务
    protected boolean connected = false;

    public CmdServiceManager(Context context, Handler handler) {
        // The listener stub is created once per manager and kept across rebinds, so unbind
        // unregisters the same object that onServiceConnected registered.
        callback = new CallbackStub();

        mContext = context;
        mHandler = handler;
    }

    public final Bundle invokeCommand(int cmd, Bundle bundle) {
        if (service != null) {
            try {
                // Blocks for the service's reply. A RemoteException is logged and turned into a
                // null result, the same as having no service.
                return service.requestBundle(cmd, bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void setReadyListener(OnServiceReadyListener listener) {
        this.readyListener = listener;
    }

    public final Bundle[] invokeCommandArray(int cmd, Bundle bundle) {
        if (service != null) {
            try {
                return service.requestBundles(cmd, bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void unbind() {
        if (mContext != null && connection != null) {
            // The listener is unregistered while the binder can still be reached. A failure there
            // is only logged and does not stop unbindService.
            if (callback != null && service != null)
                try {
                    service.unregisterListener(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            mContext.unbindService(connection);
        }
        // Both are reset even when nothing was bound, so calling unbind twice only clears state.
        connection = null;
        connected = false;
    }

    public final boolean bind() {
        // Set before the lookup, so it stays true even when no matching service is found and bind
        // returns false.
        connected = true;
        Intent intent = new Intent(serviceAction);
        // The extra goes on the bind intent only; the query below uses a plain intent with the
        // same action.
        intent.putExtra("packageName", mContext.getPackageName());
        PackageManager packageManager = mContext.getPackageManager();
        List services = packageManager.queryIntentServices(
                new Intent(serviceAction), 0);

        if (services == null || services.size() == 0)
            return false;

        ServiceInfo tempServiceInfo = null;
        ComponentName componentName = null;

        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            ResolveInfo resolveInfo = (ResolveInfo) iterator.next();

            // Only a service declared by this app's own package is accepted. Services from other
            // packages that answer the same action are skipped, and the first match wins.
            if (resolveInfo.serviceInfo.packageName.equals(mContext
                    .getPackageName())) {
                tempServiceInfo = resolveInfo.serviceInfo;
                break;
            }
        }
        if (tempServiceInfo != null) {
            componentName = new ComponentName(
                    tempServiceInfo.applicationInfo.packageName,
                    tempServiceInfo.name);
            intent.setComponent(componentName);

            boolean flag = false;
            if (mContext != null) {
                if (connection != null) {
                    // Rebinding closes the earlier connection first. unbind clears connected, so
                    // it is set again right after.
                    unbind();
                    connected = true;
                }
                connection = new ServiceConnectionImpl();
                flag = mContext.bindService(intent, connection,
                        Context.BIND_AUTO_CREATE);
                // A failed bindService leaves connection null, so isServiceEnable stays false and
                // a later unbind skips unbindService.
                if (!flag)
                    connection = null;
            }
            return flag;
        }
        return false;
    }


    public final boolean sendCommand(CmdMessage msg) {
        if (service != null) {
            try {
                // The whole bundle is dispatched, including its "cmd" entry; the service reads the
                // command from there.
                service.dispatchBundle(msg.data);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // 当收到command时触发
    protected void onCommandReceived(CmdMessage msg) {
    }

    // 服务是否可用
    public final boolean isServiceEnable() {
        return service != null && connection != null;
    }

    final class CallbackStub extends CmdServiceListener.CmdServiceListenerStub {

        @Override
        public final String getPackage() throws RemoteException {
            return mContext == null ? "" : mContext.getPackageName();
        }

        @Override
        public final void onResult(final Bundle bundle) throws RemoteException {
            // Results are dropped when there is no Handler or after unbind. Otherwise they run on
            // the Handler's thread rather than the binder thread that delivered them.
            if (mHandler != null && connected)
                mHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        if (bundle != null)
                            getOuter().onCommandReceived(new CmdMessage(bundle));
                    }
                });
        }

        final CmdServiceManager getOuter() {
            return CmdServiceManager.this;
        }
    }

    final class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            // asInterface turns the raw binder into the proxy. The listener can only be registered
            // once that proxy exists.
            CmdServiceManager.this.service = CmdServiceInterface.CmdServiceStub
                    .asInterface(binder);
            if (CmdServiceManager.this.service != null) {
                try {
                    CmdServiceManager.this.service
                            .registerListener(CmdServiceManager.this.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The ready listener is only called, with true, when a proxy was obtained; nothing
            // tells it when binding fails.
            if (CmdServiceManager.this.service != null && readyListener != null)
                readyListener.onServiceReady(CmdServiceManager.this, true);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both are cleared, so isServiceEnable turns false and the call methods return null or
            // false until a new bind connects. The ready listener is not told.
            CmdServiceManager.this.connection = null;
            CmdServiceManager.this.service = null;
        }
    }
}
