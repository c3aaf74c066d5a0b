/*
 * Bound Android service that passes commands to remote listeners on a background thread. onCreate
 * starts a HandlerThread and its Handler, and dispatchCommand posts a CallbackBroadcastTask there.
 * That task passes the command's data Bundle to each listener in callbacks whose getPackage() is
 * non-null. Tasks therefore run one at a time in posting order. Commands dispatched before
 * onCreate or after onDestroy are dropped, because workHandler is null then. onCommand is an empty
 * hook for subclasses.
 */
package com.brisato.lib.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class CmdService extends Service
{
  private CmdServiceBinder binder;
  protected RemoteCallbackList<CmdServiceListener> callbacks;
  Handler mHandler;
  private HandlerThread workThread;
  private Handler workHandler;

  public CmdService()
  {
    this.callbacks = new RemoteCallbackList<CmdServiceListener>();
    this.workThread = null;
    this.binder = new CmdServiceBinder(this);
    this.mHandler = new Handler();
  }

  protected final void dispatchCommand(CmdMessage command)
  {
    if (command != null)
    {
      CallbackBroadcastTask task = new CallbackBroadcastTask();
      task.command = command;
      if (this.workHandler != null)
        this.workHandler.post(task);
    }
  }

  protected void onCommand(CmdMessage command)
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.workThread = new HandlerThread("cmd-msg-" + getClass().getName());
    this.workThread.start();
    this.workHandler = new Handler(this.workThread.getLooper());
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if ((this.workThread == null) || (this.workHandler == null))
      return;
    // Looper.quit discards tasks still queued, so pending broadcasts are lost; setting workHandler
    // to null makes later dispatchCommand calls do nothing.
    this.workThread.quit();
    this.workHandler = null;
    this.workThread = null;
  }

  // sends a command's data to every registered listener
  final class CallbackBroadcastTask
    implements Runnable
  {
    CmdMessage command;
    private CmdService owner;

    CallbackBroadcastTask()
    {
      this.owner = CmdService.this;
    }

    @Override
    public final void run()
    {
      // beginBroadcast may not be called again before finishBroadcast. The lock keeps broadcasts
      // that synchronize on the same list from overlapping, and finishBroadcast must run after
      // every beginBroadcast.
      synchronized (this.owner.callbacks)
      {
        int count = this.owner.callbacks.beginBroadcast();
        for (int n = 0; n < count; n++)
        {
          CmdServiceListener listener = this.owner.callbacks.getBroadcastItem(n);
          if ((listener == null) || (this.command == null))
            continue;
          try
          {
            if (listener.getPackage() != null)
              listener.onResult(this.command.data);
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
        }
        this.owner.callbacks.finishBroadcast();
      }
    }
  }
}
