/*
 * Stand-in for the vendor's com.samsung.android.fingerprint.IFingerprintClient: the callback of a
 * fingerprint identification.
 */
package com.samsung.android.fingerprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerprintClient extends IInterface {

    void onFingerprintEvent(FingerprintEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IFingerprintClient {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
