/*
 * Stand-in for the vendor's addition to android.view.IWindowManager. Only the members below that
 * android-all lacks are merged into it at build time.
 */
package android.view;

import android.content.ComponentName;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManager extends IInterface {

    /** Asks for a system key to go to a component; this host has no key routing, so none goes. */
    default boolean requestSystemKeyEvent(int keyCode, ComponentName componentName,
            boolean request) throws RemoteException {
        return false;
    }
}
