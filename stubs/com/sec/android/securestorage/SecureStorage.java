/*
 * Stand-in for the vendor's com.sec.android.securestorage.SecureStorage, a store kept by the
 * device's secure hardware: supported when ro.securestorage.support is "true", it keeps values by
 * key for the life of the process.
 */
package com.sec.android.securestorage;

import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;

public class SecureStorage {
    private static final Map<String, String> sValues = new HashMap<String, String>();

    public static boolean isSupported() {
        return "true".equals(SystemProperties.get("ro.securestorage.support"));
    }

    public String getString(String key) throws SecureStorageException {
        synchronized (sValues) {
            return sValues.get(key);
        }
    }

    public boolean put(String key, String value) throws SecureStorageException {
        if (key == null || value == null) {
            throw new SecureStorageException("null key or value");
        }
        synchronized (sValues) {
            sValues.put(key, value);
        }
        return true;
    }

    public static class SecureStorageException extends Exception {
        public SecureStorageException(String message) {
            super(message);
        }
    }
}
