/*
 * Binds a client to a remote reader service through Android Binder, with open, close and
 * readSecure calls. asInterface returns the local object when the binder lives in the same process
 * and otherwise wraps it in a proxy. The proxy writes each call into a Parcel, sends it with a
 * numeric code, and rethrows any exception the service reports. Both Parcels are recycled after
 * every call.
 */
package card.reader;

import callback.PosCallbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SecureReader extends IInterface {
    boolean close() throws RemoteException;

    void readSecure(byte[] bytes, PosCallbacks callbacks) throws RemoteException;

    boolean open() throws RemoteException;

    public static abstract class SecureReaderStub extends Binder implements SecureReader {
        /**
         * A null binder yields null rather than a proxy, so callers must check the result before
         * use.
         */
        public static SecureReader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null local result that is a SecureReader is used directly, which skips Parcel
            // marshalling for same-process callers.
            IInterface local = binder.queryLocalInterface("com.dralero.oversea.libposaidl.aidl.reader.AidlKisSecureReader");
            if (local == null || !(local instanceof SecureReader)) {
                return new SecureReaderProxy(binder);
            }
            return (SecureReader) local;
        }

        // Forwards calls to the remote reader over Binder (1 = open, 2 = close, 3 = readSecure).
        private static class SecureReaderProxy implements SecureReader {
            /**
             * Every call goes through this binder, and asBinder hands the same object back.
             */
            private IBinder remote;

            SecureReaderProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean close() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The service checks this descriptor token before reading the arguments, so it
                    // must match the string used in asInterface.
                    data.writeInterfaceToken("com.dralero.oversea.libposaidl.aidl.reader.AidlKisSecureReader");
                    // Flag 0 makes the call synchronous, so it blocks until the service has
                    // written its reply.
                    remote.transact(2, data, reply, 0);
                    // Rethrows any exception the service wrote, before the result int is read.
                    reply.readException();
                    // The service returns the boolean as an int, and any nonzero value means true.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    // Runs on success and on exception alike, so the Parcels go back to the pool
                    // even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void readSecure(byte[] bytes, PosCallbacks callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.oversea.libposaidl.aidl.reader.AidlKisSecureReader");
                    data.writeByteArray(bytes);
                    IBinder binder = null;
                    // A null callbacks object sends a null binder, so the service gets nothing to
                    // call back on.
                    if (callbacks != null) {
                        binder = callbacks.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    remote.transact(3, data, reply, 0);
                    // No result follows, so only a remote exception can signal failure here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public boolean open() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.oversea.libposaidl.aidl.reader.AidlKisSecureReader");
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
