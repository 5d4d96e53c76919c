/*
 * Stand-in for the vendor's addition to android.app.IActivityManager. Only the members below that
 * android-all lacks are merged into it at build time.
 */
package android.app;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityManager extends IInterface {

    /** Raises a process's scheduling; this host has no process scheduler, so nothing changes. */
    default void setProcessForeground(IBinder token, int pid, boolean isForeground)
            throws RemoteException {
    }
}
