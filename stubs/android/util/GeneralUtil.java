/*
 * Stand-in for the vendor's android.util.GeneralUtil.
 */
package android.util;

import android.os.SystemProperties;

public class GeneralUtil {

    /** Whether the device is a tablet, as its build characteristics say. */
    public static boolean isTablet() {
        return SystemProperties.get("ro.build.characteristics").contains("tablet");
    }
}
