/*
 * Stand-in for the vendor's com.samsung.android.privatemode.IPrivateModeClient: the callback through
 * which a move-to-private client hears the private storage's state.
 */
package com.samsung.android.privatemode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrivateModeClient extends IInterface {

    void onStateChange(int state, int extra) throws RemoteException;

    abstract class Stub extends Binder implements IPrivateModeClient {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
