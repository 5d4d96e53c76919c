/*
 * Stand-in for the vendor's addition to android.view.WindowManager.LayoutParams. Only the members
 * below that android-all lacks are merged into it at build time.
 */
package android.view;

public interface WindowManager {

    class LayoutParams {
        /** The vendor's multi-window flags of a window; this host has no multi-window. */
        public int multiWindowFlags;
    }
}
