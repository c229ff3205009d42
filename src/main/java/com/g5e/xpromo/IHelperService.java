/*
 * A Binder interface with two calls: one fetches a JSON string and one sends a report.
 * Stub.asInterface returns the local object when it lives in the same process, and otherwise wraps
 * the binder in a Proxy. Proxy writes the interface token and the arguments into a Parcel and
 * transacts with a fixed code. Stub.onTransact reads them back in the same order, calls the
 * implementation, and writes a no-exception marker followed by the result. Both ends must agree on
 * the descriptor, the codes and the argument order.
 */
package com.g5e.xpromo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperService extends IInterface
{
	/**
	 * The proxy writes this as the interface token and the stub checks it, so both ends must use
	 * the same string.
	 */
	public static final String DESCRIPTOR = "com.g5e.xpromo.IHelperService";
	public String getPlaygroundJson() throws RemoteException;
	public boolean sendReport(String url, String json) throws RemoteException;
	
	/** Default implementation for IHelperService. */
	public static class Default implements IHelperService {
		public IBinder asBinder() { return null; }
		public String getPlaygroundJson() throws RemoteException { return null; }
		public boolean sendReport(String url, String json) throws RemoteException { return false; }
	}
	
	/** Local-side IPC implementation stub class. */
	static abstract class Stub extends Binder implements IHelperService {
		/** Construct the stub and attach it to the interface. */
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		/** Cast an IBinder object into an IHelperService interface, generating a proxy if needed. */
		public static IHelperService asInterface(IBinder obj) {
			if ((obj==null)) {
				return null;
			}
			// Returns the object attached in Stub's constructor when it is in this process, so
			// calls skip marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin!=null) && (iin instanceof IHelperService)) {
				return (IHelperService)iin;
			}
			return new Proxy(obj);
		}
		@Override public IBinder asBinder() { return this; }
		
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user transaction codes carry the interface token; system codes such as
			// INTERFACE_TRANSACTION do not, so the check is limited to this range.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getPlaygroundJson:
				{
					String _result = this.getPlaygroundJson();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_sendReport:
				{
					String url = data.readString();
					String json = data.readString();
					boolean res = this.sendReport(url, json);
					reply.writeNoException();
					// The boolean travels as an int, 1 or 0; the proxy treats any nonzero value as
					// true.
					reply.writeInt(res ? 1 : 0);
					return true;
				}
			}
			// Codes not handled above fall back to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/** Renumbering breaks peers built with the old values. */
		static final int TRANSACTION_getPlaygroundJson = (FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_sendReport = (FIRST_CALL_TRANSACTION + 1);
		
		/** IHelperService implementation. */
		private static class Proxy implements IHelperService {
			/** Construct the proxy with the remote binder object. */
			Proxy(IBinder remote) { mRemote = remote; }
			
			/** Return the remote binder. */
			@Override public IBinder asBinder() { return mRemote; }
			
			public String getInterfaceDescriptor() { return DESCRIPTOR; }
			
			public String getPlaygroundJson() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come first, because the stub's enforceInterface reads it
					// before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPlaygroundJson, _data, _reply, 0);
					// Rethrows an exception reported by the remote side. It must run before the
					// result is read, because the stub writes the no-exception marker first.
					_reply.readException();
					String _result = _reply.readString();
					return _result;
				} finally {
					// Parcels come from a pool and are returned in finally, even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public boolean sendReport(String url, String json) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					// The order must match the stub's reads: url first, then json.
					_data.writeString(json);
					mRemote.transact(Stub.TRANSACTION_sendReport, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			private IBinder mRemote;
		}
	}
}
