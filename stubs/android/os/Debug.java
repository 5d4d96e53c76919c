/*
 * Stand-in for the vendor's addition to android.os.Debug. Only the members below that android-all
 * lacks are merged into it at build time.
 */
package android.os;

public final class Debug {

    /** 1 on a ship (user) build, which the device marks with ro.product_ship=true, else 0. */
    public static int isProductShip() {
        return "true".equals(SystemProperties.get("ro.product_ship")) ? 1 : 0;
    }
}
