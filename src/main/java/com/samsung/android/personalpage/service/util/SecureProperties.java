/*
 * Stores string key/value pairs either through the platform SecureStorage API or in an XML
 * properties file under the app's data directory. The SecureProperties constructor picks the
 * backend: on non-ship builds it uses SecureStorage only when SecureStorage.isSupported() is true,
 * and on ship builds it always tries it. If the secure backend's singleton cannot be built, it
 * falls back to the file-backed one. Each backend is a lazily created, process-wide singleton
 * obtained through a synchronized getInstance, so instances choosing the same backend share one
 * object. setProperty and getProperty simply forward to the chosen backend.
 */
package com.samsung.android.personalpage.service.util;

import android.content.Context;
import android.os.Debug;

import com.sec.android.securestorage.SecureStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SecureProperties {
    private static final String TAG = "SecureProperties";
    /**
     * Static, so each constructor call overwrites it and isSupportSecureStorage reports the choice
     * made by the most recent construction; before any construction it reads true.
     */
    private static boolean SUPPORT_SECURE_STORAGE_FEATURE = true;

    private PropertiesImpl mImpl = null;

    public SecureProperties(Context context) {
        // Non-ship builds fall back to plain properties when secure storage is unavailable
        if (Debug.isProductShip() == 0) {
            SUPPORT_SECURE_STORAGE_FEATURE = false;
            if (SecureStorage.isSupported()) {
                SUPPORT_SECURE_STORAGE_FEATURE = true;
            }
        } else {
            PersonalPageLog.d(TAG, "SecureProperties: isProductShip");
            SUPPORT_SECURE_STORAGE_FEATURE = true;
        }
        // getInstance returns null when building the secure backend threw, which leaves mImpl null
        // so the file-backed fallback below is taken.
        if (SUPPORT_SECURE_STORAGE_FEATURE) {
            mImpl = SecureStorageProperties.getInstance(context);
        }
        // If this fallback's own construction failed too, mImpl stays null and the forwarding
        // methods would throw NullPointerException.
        if (mImpl == null) {
            mImpl = NonSecureProperties.getInstance(context);
        }
    }

    protected static boolean isSupportSecureStorage() {
        PersonalPageLog.d(TAG, "isSupportSecureStorage: SUPPORT_SECURE_STORAGE_FEATURE="
                + SUPPORT_SECURE_STORAGE_FEATURE);
        return SUPPORT_SECURE_STORAGE_FEATURE;
    }

    public boolean setProperty(String key, String value) {
        PersonalPageLog.d(TAG, "setProperty: key=" + key);
        return mImpl.setProperty(key, value);
    }

    public String getProperty(String key) {
        PersonalPageLog.d(TAG, "getProperty: key=" + key);
        return mImpl.getProperty(key);
    }

    private static abstract class PropertiesImpl {
        public abstract boolean setProperty(String key, String value);
        public abstract String getProperty(String key);
    }

    private static class NonSecureProperties extends PropertiesImpl {
        private static final String IMPL_TAG = "NonSecureProperties";

        private static NonSecureProperties sInstance = null;

        private final Properties mProperties = new Properties();
        private final String PROPERTIES_FILENAME;

        /**
         * Prefers the package manager's dataDir; any exception there, such as
         * NameNotFoundException, falls back to the parent of getFilesDir().
         */
        public static String getDataDir(Context context) {
            String dataDir;
            try {
                dataDir = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            } catch (Exception e) {
                dataDir = context.getFilesDir().getParent();
            }
            return dataDir;
        }

        private NonSecureProperties(Context context) {
            // The whole key set lives in one file, properties.xml, directly in the data directory.
            PROPERTIES_FILENAME = getDataDir(context) + File.separator + "properties.xml";
            InputStream fis = null;
            try {
                fis = new FileInputStream(PROPERTIES_FILENAME);
                // A missing or malformed file is only logged, leaving mProperties empty so every
                // getProperty returns null until the first successful setProperty.
                mProperties.loadFromXML(fis);
            } catch (Exception e) {
                PersonalPageLog.e(IMPL_TAG, "Cannot load stored properties : " + e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ee) {
                        // Do nothing
                    }
                }
            }
        }

        /**
         * A failed construction leaves sInstance null, so the next call tries again rather than
         * caching the failure.
         */
        public static synchronized PropertiesImpl getInstance(Context context) {
            if (sInstance == null) {
                try {
                    sInstance = new NonSecureProperties(context);
                } catch (ExceptionInInitializerError e) {
                    PersonalPageLog.e(IMPL_TAG, "Failed to create NonSecureProperties: " + e);
                    e.printStackTrace();
                }
            }
            return sInstance;
        }

        @Override
        public boolean setProperty(String key, String value) {
            if (mProperties != null) {
                OutputStream fos = null;
                try {
                    PersonalPageLog.d(IMPL_TAG, "setProperty: key=" + key);
                    // The value enters the in-memory map before the write, so if the write fails,
                    // the map keeps the new value while the file keeps the old one, and false is
                    // returned. Properties rejects a null key or value with NullPointerException,
                    // which is caught here and also yields false.
                    mProperties.put(key, value);
                    // Opening with FileOutputStream truncates the file, and storeToXML then
                    // rewrites every entry, so each call persists the full map.
                    fos = new FileOutputStream(PROPERTIES_FILENAME);
                    mProperties.storeToXML(fos, null, "UTF-8");
                    return true;
               } catch (Exception e) {
                   PersonalPageLog.e(IMPL_TAG, "setProperty: failed to setString for " + key);
                   e.printStackTrace();
               } finally {
                   if (fos != null) {
                       try {
                           fos.close();
                       } catch (Exception e) {
                           PersonalPageLog.e(IMPL_TAG, e.toString());
                       }
                   }
               }
            }
            return false;
        }

        @Override
        public String getProperty(String key) {
            return (mProperties != null) ? mProperties.getProperty(key) : null;
        }
    }

    private static class SecureStorageProperties extends PropertiesImpl {

        private static final String IMPL_TAG = "SecureStorageProperties";

        private final SecureStorage secureStorage;
        private static SecureStorageProperties sInstance = null;

        private SecureStorageProperties() {
            // When unsupported, secureStorage stays null and the methods below return null or
            // false without touching storage.
            secureStorage = SecureStorage.isSupported() ? new SecureStorage() : null;
        }

        /**
         * NoClassDefFoundError is caught as well, for devices where the SecureStorage class is
         * absent; any failure leaves sInstance null and the caller falls back.
         */
        public static synchronized PropertiesImpl getInstance(Context context) {
            if (sInstance == null) {
                try {
                    sInstance = new SecureStorageProperties();
                } catch (ExceptionInInitializerError e) {
                    PersonalPageLog.e(IMPL_TAG, "Failed to create SecureStorageProperties: " + e);
                } catch (NoClassDefFoundError e) {
                    PersonalPageLog.e(IMPL_TAG, "Failed to create SecureStorageProperties: " + e);
                } catch (Exception e) {
                    PersonalPageLog.e(IMPL_TAG, "Failed to create SecureStorageProperties: " + e);
                }
            }
            return sInstance;
        }

        @Override
        public String getProperty(String key) {
            if (secureStorage != null) {
                try {
                    // A SecureStorageException is logged and ends in null, the same result as an
                    // absent key.
                    return secureStorage.getString(key);
                } catch (SecureStorage.SecureStorageException e) {
                    PersonalPageLog.e(IMPL_TAG, "getProperty: failed to getString for " + key);
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public boolean setProperty(String key, String value) {
            if (secureStorage != null) {
                try {
                    PersonalPageLog.d(IMPL_TAG, "setProperty: key=" + key);
                    // The boolean comes straight from SecureStorage.put; an exception is turned
                    // into false below.
                    return secureStorage.put(key, value);
                } catch (SecureStorage.SecureStorageException e) {
                    PersonalPageLog.e(IMPL_TAG, "setProperty: failed to setString for " + key);
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
