/*
 * Defines a binder IPC contract for a command service, with a stub for the receiving side and a
 * proxy for callers. Callers get an implementation through CmdServiceStub.asInterface, which
 * returns the local object when the binder lives in the same process and otherwise wraps it in
 * CmdServiceProxy. Each proxy method writes the interface token and its arguments into a Parcel,
 * sends it under a numeric transaction code and reads the reply. The stub's onTransact reads the
 * data back in the same order and calls the matching method of the concrete subclass, so codes and
 * field order must stay in step on both sides or calls reach the wrong method or misread their
 * data.
 */
package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface CmdServiceInterface extends IInterface
{
	Bundle[] getBundles(int cmd) throws RemoteException;

	Bundle fetchBundle(int cmd, long millis) throws RemoteException;

	void registerListener(CmdServiceListener listener)
			throws RemoteException;

	void unregisterListener(CmdServiceListener listener)
			throws RemoteException;

	Bundle requestBundle(int target, Bundle args) throws RemoteException;

	Bundle[] requestBundles(int target, Bundle args) throws RemoteException;

	void dispatchBundle(Bundle bundle) throws RemoteException;

	boolean checkPermission(String packagename) throws RemoteException;

	/**
	 * Concrete services extend this stub; attaching itself under the descriptor string is what
	 * lets queryLocalInterface find it for callers in the same process.
	 */
	abstract class CmdServiceStub extends Binder implements CmdServiceInterface
	{

		public CmdServiceStub() {
			attachInterface(this, "com.brisato.lib.utils.IBrisatoCmdService");
		}

		/**
		 * Returns null for a null binder, the object itself when it implements this interface
		 * locally, and a proxy otherwise, so in-process calls skip parceling altogether.
		 */
		public static CmdServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj
					.queryLocalInterface("com.brisato.lib.utils.IBrisatoCmdService");
			if (iface != null && iface instanceof CmdServiceInterface) {
				return (CmdServiceInterface) iface;
			}
			return new CmdServiceProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Transaction codes map as 1 register, 2 unregister, 3 dispatch, 4 checkPermission, 5
		 * getBundles, 6 fetchBundle, 7 requestBundle and 8 requestBundles; any other code falls
		 * through to Binder's default handling. Each case first checks the caller's interface
		 * token with enforceInterface, which throws when it does not match.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.brisato.lib.utils.IBrisatoCmdService");
				return true;

			case 1:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				this.registerListener(CmdServiceListener.CmdServiceListenerStub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case 2:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				this.unregisterListener(CmdServiceListener.CmdServiceListenerStub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case 3:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				// A nullable Bundle travels as an int flag, 1 followed by the bundle or a lone 0
				// for null, matching how the proxy writes it.
				Bundle _arg0 = null;
				if (data.readInt() != 0)
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				this.dispatchBundle(_arg0);
				reply.writeNoException();
				return true;

			case 4:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				boolean ret = this.checkPermission(data.readString());
				reply.writeNoException();
				// The boolean is sent as an int, 1 for true and 0 for false, and the proxy treats
				// any nonzero value as true.
				reply.writeInt((ret) ? 1 : 0);
				return true;

			case 5:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				Bundle[] ret5 = this.getBundles(data.readInt());
				reply.writeNoException();
				// writeTypedArray records the length before the elements, and -1 for a null array,
				// so createTypedArray on the proxy side rebuilds a null result as null.
				reply.writeTypedArray(ret5, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;

			case 6:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				Bundle ret6 = this.fetchBundle(data.readInt(), data.readLong());
				reply.writeNoException();
				// Return bundles use the same 1/0 presence flag as arguments; the flag 1 passed to
				// writeToParcel is PARCELABLE_WRITE_RETURN_VALUE.
				if (ret6 != null) {
					reply.writeInt(1);
					ret6.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				return true;

			case 7:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				// The target int is read before the presence flag because the proxy writes them in
				// that order.
				int target7 = data.readInt();
				Bundle arg1 = null;
				if (data.readInt() != 0) {
					arg1 = Bundle.CREATOR.createFromParcel(data);
				}
				Bundle ret7 = this
						.requestBundle(target7, arg1);
				reply.writeNoException();
				if (ret7 != null) {
					reply.writeInt(1);
					ret7.writeToParcel(reply, 1);
				} else
					reply.writeInt(0);
				return true;

			case 8:
				data.enforceInterface("com.brisato.lib.utils.IBrisatoCmdService");
				int target8 = data.readInt();
				Bundle arg2 = null;
				if (data.readInt() != 0) {
					arg2 = Bundle.CREATOR.createFromParcel(data);
				}
				Bundle[] ret8 = this
						.requestBundles(target8, arg2);
				reply.writeNoException();
				reply.writeTypedArray(ret8, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;

			}

			return super.onTransact(code, data, reply, flag);
		}

		// ////////////////////////////////////////////////////////////////////
		// #proxy
		// ////////////////////////////////////////////////////////////////////
		static final class CmdServiceProxy implements CmdServiceInterface
		{
			/**
			 * Binder of the remote service; every call is sent through it and asBinder returns it.
			 */
			private IBinder remote;

			CmdServiceProxy(IBinder obj) {
				this.remote = obj;
			}

			@Override
			public final Bundle[] getBundles(int cmd) throws RemoteException
			{
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try
					{
						data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

						data.writeInt(cmd);

						// Flags 0 make a blocking two-way call; readException then rethrows any
						// exception the remote side reported before the result is read.
						this.remote.transact(5, data, reply, 0);
						reply.readException();

						return reply.createTypedArray(Bundle.CREATOR);
					} finally {
						// Both parcels come from a pool and are recycled on every path, including
						// when transact or readException throws.
						reply.recycle();
						data.recycle();
					}
}

			@Override
			public final Bundle fetchBundle(int cmd, long millis)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					data.writeInt(cmd);
					data.writeLong(millis);
					this.remote.transact(6, data, reply, 0);
					reply.readException();
					Bundle _result = null;
					if (reply.readInt() != 0) {
						_result = Bundle.CREATOR.createFromParcel(reply);
					}

					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public final void registerListener(CmdServiceListener listener)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					// The listener crosses as a binder object so the service can call back into
					// this process; the stub side rebuilds it with
					// CmdServiceListenerStub.asInterface.
					data.writeStrongBinder((listener != null) ? listener
							.asBinder() : null);

					this.remote.transact(1, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Returns the remote binder rather than this proxy, so passing the interface on hands
			 * over the real service binder.
			 */
			@Override
			public final IBinder asBinder() {

				return this.remote;
			}

			@Override
			public final void unregisterListener(CmdServiceListener listener)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					data.writeStrongBinder((listener != null) ? listener
							.asBinder() : null);
					this.remote.transact(2, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final Bundle requestBundle(int cmd, Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					data.writeInt(cmd);

					// Writes the presence flag then the bundle, mirroring what case 7 of
					// onTransact reads after the target.
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(7, data, reply, 0);

					reply.readException();
					Bundle bundle1 = null;

					if (reply.readInt() != 0) {
						bundle1 = Bundle.CREATOR.createFromParcel(reply);
					}
					return bundle1;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final Bundle[] requestBundles(int cmd, Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					data.writeInt(cmd);

					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(8, data, reply, 0);

					reply.readException();
					Bundle[] ret = reply.createTypedArray(Bundle.CREATOR);

					return ret;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void dispatchBundle(Bundle bundle)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(3, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public final boolean checkPermission(String packagename)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.brisato.lib.utils.IBrisatoCmdService");

					// The package name is the only argument; the answer comes back as an int in
					// the reply.
					data.writeString(packagename);
					this.remote.transact(4, data, reply, 0);
					reply.readException();

					boolean ret = false;
					if (reply.readInt() != 0)
						ret = true;
					return ret;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}

}
