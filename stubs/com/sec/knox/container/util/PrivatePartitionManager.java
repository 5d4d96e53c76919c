/*
 * Stand-in for the vendor's com.sec.knox.container.util.PrivatePartitionManager: the encrypted
 * private partition that the platform mounts. Its key is fixed by its first mount: a later mount
 * with another key fails, and an unmount fails when nothing is mounted. Its key and mount state are
 * kept in the owner's data directory, where they outlive the process as on a device.
 */
package com.sec.knox.container.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PrivatePartitionManager {
    private final File mKeyFile;
    private final File mMountedFile;

    private PrivatePartitionManager(Context context) {
        File dir = context.getDir("private_partition", Context.MODE_PRIVATE);
        mKeyFile = new File(dir, "key");
        mMountedFile = new File(dir, "mounted");
    }

    public static PrivatePartitionManager getInstance(Context context) {
        return new PrivatePartitionManager(context);
    }

    public synchronized boolean mountPrivateMode(int id, String srcPath, String dstPath,
            String password) {
        if (password == null) {
            return false;
        }
        try {
            if (!mKeyFile.exists()) {
                Files.write(mKeyFile.toPath(), password.getBytes(StandardCharsets.UTF_8));
            } else if (!password.equals(new String(Files.readAllBytes(mKeyFile.toPath()),
                    StandardCharsets.UTF_8))) {
                return false;
            }
            Files.write(mMountedFile.toPath(), dstPath.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean unmountPrivateMode(int id, String dstPath) {
        return mMountedFile.delete();
    }

    public synchronized boolean isMounted() {
        return mMountedFile.exists();
    }
}
