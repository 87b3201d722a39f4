/*
 * Binder interface through which the service pushes connection-state changes and received bytes to
 * client processes. Stub is the receiving side: onTransact decodes each transaction code and calls
 * the matching method on the implementation. Proxy is the sending side: it writes the interface
 * token and arguments into a Parcel in the exact order Stub reads them, so the two must change
 * together. asInterface hands back the local object when it lives in the same process, which skips
 * parceling. When a remote transact returns false, Proxy falls back to a process-wide default set
 * once through setDefaultImpl.
 */
package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEzVSPCallback extends IInterface {
    void onConnectionChangedEx(KDCDevice device, int state) throws RemoteException;

    void onHandleReceivedData(byte[] data, int count) throws RemoteException;

    public static abstract class Stub extends Binder implements IEzVSPCallback {

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }


        public static IEzVSPCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local binder is used directly, so calls skip Parcel marshalling.
            if (((iin != null) && (iin instanceof IEzVSPCallback))) {
                return ((IEzVSPCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query so callers can check which interface this
                // binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionChangedEx: {
                    // enforceInterface throws SecurityException when the parcel's token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    KDCDevice _arg0;
                    // A leading int flags presence: 0 means a null device, and any other value
                    // means a KDCDevice parcel follows.
                    if ((0 != data.readInt())) {
                        _arg0 = KDCDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onConnectionChangedEx(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHandleReceivedData: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    // The array's length is stored in the parcel ahead of its bytes, so the
                    // receiver gets the whole sent array, not only the first count bytes.
                    _arg0 = data.createByteArray();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onHandleReceivedData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this stub does not know go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy and Stub must use the same code for each method.
         */
        static final int TRANSACTION_onConnectionChangedEx = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onHandleReceivedData = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPCallback";

        /**
         * Throws once a default is set. A null argument is ignored and returns false.
         */
        public static boolean setDefaultImpl(IEzVSPCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IEzVSPCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IEzVSPCallback {
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConnectionChangedEx(KDCDevice device, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag goes before the device so Stub can tell a null device apart.
                    if ((device != null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    // Flags 0 makes this a blocking call that returns after the remote method
                    // finishes; the service's callback thread waits here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onConnectionChangedEx, _data, _reply, 0);
                    // A false result means the remote did not handle the code, so the default
                    // implementation is used when one is set.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onConnectionChangedEx(device, state);
                        return;
                    }
                    // Rethrows any exception the remote side recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onHandleReceivedData(byte[] data, int arg1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The whole array is written. For the service that is its 3072-byte buffer,
                    // even when arg1 counts fewer valid bytes.
                    _data.writeByteArray(data);
                    _data.writeInt(arg1);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onHandleReceivedData, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onHandleReceivedData(data, arg1);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private IBinder mRemote;

            public static IEzVSPCallback sDefaultImpl;
        }
    }

    /**
     * Implementation whose methods do nothing and whose asBinder returns null.
     */
    public static class Default implements IEzVSPCallback {
        @Override
        public void onConnectionChangedEx(KDCDevice device, int state) throws RemoteException {
        }

        @Override
        public void onHandleReceivedData(byte[] data, int arg1) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
