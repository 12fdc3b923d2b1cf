/*
 * Talks to a remote telephony service over Binder. asInterface wraps an IBinder: it returns the
 * local object when the service is in the same process, and otherwise a Proxy that marshals each
 * call. Each Proxy method writes the interface token, sends a fixed transaction code and checks
 * for a remote exception before reading its result.
 */
package com.telephony.call.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the phone's telephony service, as its AIDL would generate it, with the two
 * calls that PhoneUtil makes on older releases.
 */
public interface PhoneService extends IInterface {
    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    abstract class Stub extends android.os.Binder implements PhoneService {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";
        /**
         * transact dispatches on these codes, so each must match the code the remote interface
         * assigns to the method of the same name.
         */
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_answerRingingCall = IBinder.FIRST_CALL_TRANSACTION + 6;

        public static PhoneService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PhoneService) {
                return (PhoneService) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements PhoneService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * The request parcel is always recycled here, but the reply is returned still open:
             * the caller reads it and must recycle it. readException rethrows any exception the
             * remote side reported.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean endCall() throws RemoteException {
                Parcel reply = call(TRANSACTION_endCall);
                // The remote boolean arrives as an int, where nonzero means true.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void answerRingingCall() throws RemoteException {
                call(TRANSACTION_answerRingingCall).recycle();
            }
        }
    }
}
