/*
 * Defines the binder callback contract a command service uses to reach a registered client:
 * getPackage returns a string from the client and onResult delivers a nullable Bundle.
 * CmdServiceListenerStub.asInterface returns the local object for an in-process binder or wraps a
 * remote one in CmdServiceListenerProxy. The proxy sends calls under codes 1 and 2, and the stub's
 * onTransact unpacks them in the same order before calling the subclass.
 */
package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CmdServiceListener extends IInterface
{
	String getPackage() throws RemoteException;

	void onResult(Bundle bundle) throws RemoteException;

	/**
	 * Client code extends this stub, and the binder it returns from asBinder is what
	 * registerListener sends to the service.
	 */
	abstract class CmdServiceListenerStub extends Binder implements CmdServiceListener
	{
		public CmdServiceListenerStub()
		{
			attachInterface(this, "com.brisato.lib.utils.IBrisatoCmdServiceListener");
		}

		public static CmdServiceListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj
					.queryLocalInterface("com.brisato.lib.utils.IBrisatoCmdServiceListener");
			if (iface != null && iface instanceof CmdServiceListener) {
				return (CmdServiceListener) iface;
			}
			return new CmdServiceListenerProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Code 1 answers getPackage by writing the string after the no-exception marker; code 2
		 * reads the 1/0 presence flag before the bundle. Any other code goes to Binder's default
		 * handling.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.brisato.lib.utils.IBrisatoCmdServiceListener");
				return true;

			case 1:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdServiceListener");
				String result = this.getPackage();
				reply.writeNoException();
				reply.writeString(result);
				return true;

			case 2:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdServiceListener");
				Bundle bundle = null;
				if (data.readInt() != 0)
					bundle = Bundle.CREATOR.createFromParcel(data);
				this.onResult(bundle);
				reply.writeNoException();
				return true;
			}

			return super.onTransact(code, data, reply, flag);
		}

		// ////////////////////////////////////////////////////////////////////
		// #proxy
		// ////////////////////////////////////////////////////////////////////
		static final class CmdServiceListenerProxy implements CmdServiceListener
		{
			private IBinder remote;

			CmdServiceListenerProxy(IBinder obj)
			{
				this.remote = obj;
			}

			@Override
			public final IBinder asBinder()
			{
				return this.remote;
			}

			@Override
			public final String getPackage() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdServiceListener");
					// Sends only the interface token and blocks until the reply carrying the
					// string arrives.
					this.remote.transact(1, data, reply, 0);
					reply.readException();
					String result = reply.readString();
					return result;
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void onResult(Bundle bundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdServiceListener");
					// A null bundle is sent as a lone 0 flag, so the stub passes null on to
					// onResult.
					if (bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else
					{
						data.writeInt(0);
					}
					this.remote.transact(2, data, reply, 0);
					reply.readException();
				} finally
				{
					reply.recycle();
					data.recycle();
				}

			}

		}

	}
}
