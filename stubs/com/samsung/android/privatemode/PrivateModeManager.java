/*
 * Stand-in for the vendor's com.samsung.android.privatemode.PrivateModeManager: the mode that the
 * private mode service publishes in sys.samsung.personalpage.mode ("1" on, "2" move-to-private
 * active), and the private partition's mount state.
 */
package com.samsung.android.privatemode;

import android.content.Context;
import android.os.SystemProperties;

import com.sec.knox.container.util.PrivatePartitionManager;

public class PrivateModeManager {
    private static final String MODE_PROPERTY = "sys.samsung.personalpage.mode";

    public static boolean isPrivateMode() {
        return "1".equals(SystemProperties.get(MODE_PROPERTY));
    }

    public static boolean isM2PActivating() {
        return "2".equals(SystemProperties.get(MODE_PROPERTY));
    }

    public static boolean isPrivateStorageMounted(Context context) {
        return PrivatePartitionManager.getInstance(context).isMounted();
    }
}
