// Stands in for Google Play's in-app billing (version 2) AIDL interface IMarketBillingService, which no
// registry serves: the one call the app makes, as a Binder interface written from its callers.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A Binder interface with one call: Stub.asInterface gives the local object or a Proxy, the Proxy
 * writes the interface token and the request as a presence flag (1 or 0) then the bundle, and
 * onTransact checks the token, reads that layout, calls sendBillingRequest and writes the answer
 * the same way.
 */
public interface IMarketBillingService extends IInterface {

    /** Sends one billing request (its "BILLING_REQUEST" names the call) and returns the synchronous answer. */
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        private static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the object itself when it lives in this process, else a proxy. */
        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMarketBillingService ? (IMarketBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_sendBillingRequest) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            Bundle response = sendBillingRequest(request);
            reply.writeNoException();
            writeBundle(reply, response);
            return true;
        }

        private static void writeBundle(Parcel parcel, Bundle bundle) {
            parcel.writeInt(bundle != null ? 1 : 0);
            if (bundle != null) {
                bundle.writeToParcel(parcel, 0);
            }
        }

        private static class Proxy implements IMarketBillingService {
            private final IBinder remote_;

            Proxy(IBinder remote) {
                remote_ = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote_;
            }

            @Override
            public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, request);
                    remote_.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
