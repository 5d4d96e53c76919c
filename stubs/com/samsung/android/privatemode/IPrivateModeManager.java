/*
 * Stand-in for the vendor's com.samsung.android.privatemode.IPrivateModeManager: the binder interface
 * that move-to-private clients call. Clients in this host live in the same process and call the
 * Stub directly.
 */
package com.samsung.android.privatemode;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrivateModeManager extends IInterface {

    IBinder registerClient(IPrivateModeClient client, Bundle clientInfo) throws RemoteException;

    boolean unregisterClient(IBinder token) throws RemoteException;

    boolean unRegisterClient(IBinder token, boolean isSuccess) throws RemoteException;

    abstract class Stub extends Binder implements IPrivateModeManager {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
