/*
 * Stand-in for the vendor's additions to android.os.storage.StorageManager. Only the members below
 * that android-all lacks are merged into it at build time.
 */
package android.os.storage;

import java.io.File;

public class StorageManager {

    /** In android-all; declared here only to compile. */
    public StorageVolume getStorageVolume(File file) {
        throw new UnsupportedOperationException();
    }

    /** The volume mounted at that path, or null. */
    public StorageVolume getVolume(String path) {
        return getStorageVolume(new File(path));
    }

    /** Tells the platform's volume daemon a volume's new state; this host has none to tell. */
    public void setVolumeState(String path, String state) {
    }
}
