/*
 * Mounts and unmounts a private storage area between a fixed source and destination path through
 * PrivatePartitionManager, and announces the change to the rest of the system. Both public change
 * methods choose mount or unmount from a boolean. The mount paths read a primary key from
 * SecureProperties, fall back to a backup key when the mount fails, and then copy whichever key
 * worked into the other slot. A missing primary key is generated on demand from random bytes
 * hashed with SHA-1. onPersonalPageModeChanged is called separately and updates the volume state
 * and sends the media broadcasts.
 */
package com.samsung.android.personalpage.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;

import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.personalpage.service.util.SecureProperties;
import com.samsung.android.privatemode.IPrivateModeManager;
import com.sec.knox.container.util.PrivatePartitionManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class PersonalPageStorageManager {
    private static final String TAG = "PersonalPageStorageManager";

    /**
     * The source directory is handed to the partition manager. The destination is where the
     * mounted view appears, and it is also the path used for unmount and for the volume
     * broadcasts.
     */
    private static final String PERSONAL_PAGE_SRC_PATH = "/mnt/shell/privatemode";
    private static final String PERSONAL_PAGE_DST_PATH = "/storage/Private";
    /**
     * Upper bound on unmount attempts; unmount stops at the first success.
     */
    private static final int MAX_UNMOUNT_TRY_COUNT = 3;

    /**
     * SecureProperties keys for the current mount password and for a copy of a password that has
     * mounted successfully.
     */
    private static final String PRIVATE_FS_KEY = "private_fs_key";
    private static final String PRIVATE_FS_KEY_BACKUP = "private_fs_key_backup";
    /**
     * Generated keys are cut to this many characters. A SHA-1 hex string is 40 characters, so
     * every generated key ends up exactly 24 characters long.
     */
    private static final int PRIVATE_FS_PASSWORD_MAX_LENGTH = 24;

    /**
     * Passed as the first argument of every mount and unmount call in this class.
     */
    private static final int PRIVATE_MODE_EPM_ID = 1000;

    private Context mContext = null;
    private PrivatePartitionManager mPpManager = null;
    private SecureProperties mSecureProperties;

    /**
     * Constructor
     * @param context
     */
    public PersonalPageStorageManager(Context context) {
        mContext = context;
        // A failure here is only printed. If getInstance throws, mPpManager stays null and every
        // mount and unmount reports false.
        try {
            mPpManager = PrivatePartitionManager.getInstance(mContext);
            mSecureProperties = new SecureProperties(this.mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * changePrivateModeStorage
     * @param personalPageMode
     * @return Boolean
     */
    public boolean changePrivateModeStorage(boolean personalPageMode) {
        PersonalPageLog.d(TAG, "changePrivateModeStorage[BEGIN]: Mode = " + personalPageMode);
        boolean result;
        // true mounts the private storage and false unmounts it. The volume state and broadcasts
        // are not touched here; onPersonalPageModeChanged handles them.
        if (personalPageMode) {
            result = mount();
        } else {
            result = unmount();
        }
        PersonalPageLog.d(TAG, "changePrivateModeStorage[FINISH]: Result = " + result);
        return result;
    }

    private boolean mount() {
        boolean result = false;

        if (mPpManager != null) {
            // The primary key is tried first. A null key means no key could be read or created, so
            // nothing is mounted.
            String password = getPrivateFsKey();

            if (password == null) {
                PersonalPageLog.e(TAG, "Password is null");
                return result;
            }

            result = mPpManager.mountPrivateMode(PRIVATE_MODE_EPM_ID, PERSONAL_PAGE_SRC_PATH, PERSONAL_PAGE_DST_PATH, password);
            // If the primary key fails, the backup key is tried. A backup that mounts becomes the
            // new primary, so the next mount succeeds on the first try.
            if (!result) {
                password = getPrivateFsKeyBackup();

                if (password == null) {
                    PersonalPageLog.e(TAG, "Backup Password is null");
                    return result;
                }

                result = mPpManager.mountPrivateMode(PRIVATE_MODE_EPM_ID, PERSONAL_PAGE_SRC_PATH, PERSONAL_PAGE_DST_PATH, password);
                if (result) {
                    setPrivateFsKey(password);
                }
            } else {
                // After a mount with the primary key, the same key is copied to the backup slot,
                // so the backup holds a key that is known to mount.
                setPrivateFsKeyBackup(password);
            }
        }

        return result;
    }

    private boolean unmount() {
        boolean result = false;
        if (mPpManager != null) {
            // Up to three attempts are made and the result of the last one is returned, so three
            // failures give false. Each failure is logged with its zero-based attempt index.
            for (int i=0; i<MAX_UNMOUNT_TRY_COUNT; ++i) {
                result = mPpManager.unmountPrivateMode(PRIVATE_MODE_EPM_ID, PERSONAL_PAGE_DST_PATH);
                if (result) {
                    break;
                } else {
                    PersonalPageLog.e(TAG, "Failed to unmount, retry cnt:" + i);
                }
            }
        }
        return result;
    }

    /**
     * changeNormalPrivateModeStorage
     * @param personalPageMode
     * @param pmManagerService
     * @return Boolean
     */
    public boolean changeNormalPrivateModeStorage(boolean personalPageMode, IPrivateModeManager.Stub pmManagerService) {
        // pmManagerService must be a PrivateModeManagerService, because a successful mount casts
        // it to notify clients.
        PersonalPageLog.d(TAG, "changeNormalPrivateModeStorage[BEGIN]: Mode = " + personalPageMode);
        boolean result;
        if (personalPageMode) {
            result = mountNormal(pmManagerService);
        } else {
            result = unmount();
        }
        PersonalPageLog.d(TAG, "changeNormalPrivateModeStorage[FINISH]: Result = " + result);
        return result;
    }

    /**
     * Uses the same key order and key copying as mount. After a successful mount it also tells the
     * client service with event 1, before the key slots are updated.
     */
    private boolean mountNormal(IPrivateModeManager.Stub pmManagerService) {
        boolean result = false;

        if (mPpManager != null) {
            String password = getPrivateFsKey();

            if (password == null) {
                PersonalPageLog.e(TAG, "mountNormal : Password is null");
                return result;
            }

            result = mPpManager.mountPrivateMode(PRIVATE_MODE_EPM_ID, PERSONAL_PAGE_SRC_PATH, PERSONAL_PAGE_DST_PATH, password);
            if (!result) {
                password = getPrivateFsKeyBackup();

                if (password == null) {
                    PersonalPageLog.e(TAG, "mountNormal : Backup Password is null");
                    return result;
                }

                result = mPpManager.mountPrivateMode(PRIVATE_MODE_EPM_ID, PERSONAL_PAGE_SRC_PATH, PERSONAL_PAGE_DST_PATH, password);
                if (result) {
                    ((PrivateModeManagerService) pmManagerService).notifyEventToClient(1);
                    setPrivateFsKey(password);
                }
            } else {
                ((PrivateModeManagerService) pmManagerService).notifyEventToClient(1);
                setPrivateFsKeyBackup(password);
            }
        }

        return result;
    }

    /**
     * onPersonalPageModeChanged
     * @param personalPageMode
     */
    public void onPersonalPageModeChanged(boolean personalPageMode) {
        // The volume state is set before the broadcasts go out, so a receiver that checks the
        // volume sees the new state.
        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            if (personalPageMode) {
                storageManager.setVolumeState(PERSONAL_PAGE_DST_PATH, Environment.MEDIA_MOUNTED);
            } else {
                storageManager.setVolumeState(PERSONAL_PAGE_DST_PATH, Environment.MEDIA_UNMOUNTED);
            }
            // The volume is looked up after the state change and attached as the storage_volume
            // extra. If no volume is found, no broadcast is sent at all.
            StorageVolume volume = storageManager.getVolume(PERSONAL_PAGE_DST_PATH);
            if (volume != null) {
                Intent intent = new Intent(
                        (personalPageMode) ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED,
                        Uri.parse("file://" + PERSONAL_PAGE_DST_PATH));
                intent.putExtra("storage_volume", volume);
                mContext.sendBroadcast(intent);

                // Unmounting sends MEDIA_UNMOUNTED followed by MEDIA_EJECT, both with the same
                // path URI and volume. Mounting sends only MEDIA_MOUNTED.
                if (!personalPageMode) {
                    Intent intentForEject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file://" + PERSONAL_PAGE_DST_PATH));
                    intentForEject.putExtra("storage_volume", volume);
                    mContext.sendBroadcast(intentForEject);
                }
            } else {
                PersonalPageLog.e(TAG, "onPersonalPageModeChanged: StorageVolume is null");
            }
        } else {
            PersonalPageLog.e(TAG, "onPersonalPageModeChanged: StorageManage is null");
        }
    }

    /**
     * Returns whether SecureProperties stored the value. The mount paths ignore this result, while
     * getPrivateFsKey acts on it.
     */
    private boolean setPrivateFsKey(String pwd) {
        return this.mSecureProperties.setProperty(PRIVATE_FS_KEY, pwd);
    }

    private boolean setPrivateFsKeyBackup(String pwd) {
        return this.mSecureProperties.setProperty(PRIVATE_FS_KEY_BACKUP, pwd);
    }

    private String getPrivateFsKey() {
        String fskey = null;

        // Once the pref_pm_first_mount preference is true, the stored key is only read and never
        // replaced, so a missing key yields null.
        boolean isPersonalPageGenerated = PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean("pref_pm_first_mount", false);
        if (isPersonalPageGenerated == true) {
            fskey = this.mSecureProperties.getProperty(PRIVATE_FS_KEY);
            if (fskey == null) {
                PersonalPageLog.e(TAG, "getPrivateFsKey: Failed to get key value from SecureProperties");
            }
        } else if ((fskey = this.mSecureProperties.getProperty(PRIVATE_FS_KEY)) == null) {
            fskey = generatePrivateFsKey(this);

            if (fskey != null) {
                if (setPrivateFsKey(fskey) == false) {
                    PersonalPageLog.e(TAG, "getPrivateFsKey: Failed to set PrivateFsKey, so return null");
                    return null;
                }
            } else {
                PersonalPageLog.e(TAG, "getPrivateFsKey: Failed to generate password");
            }
        }

        PersonalPageLog.d(TAG, "getPrivateFsKey: " + (fskey != null ? "found" : "null"));
        return fskey;
    }

    /**
     * Only reads the backup slot. Unlike the primary key, a missing backup is never generated.
     */
    private String getPrivateFsKeyBackup() {
        String fskey = this.mSecureProperties.getProperty(PRIVATE_FS_KEY_BACKUP);

        if (fskey == null) {
            PersonalPageLog.e(TAG, "getPrivateFsKeyBackup: Failed to get key value from SecureProperties");
            return fskey;
        }

        return fskey;
    }

    /**
     * The salt's toString text is joined with the bracketed list of 20 random bytes and hashed.
     * The 40-character hex result is then cut to its first 24 characters. A null hash from a
     * failed digest is returned as null.
     */
    private String generatePrivateFsKey(Object salt) {
        // random bytes keep the key from being derivable from the object identity alone
        byte[] random = new byte[20];
        new SecureRandom().nextBytes(random);
        String h = generateSha1Hash(salt + Arrays.toString(random));
        if (h != null && h.length() >= PRIVATE_FS_PASSWORD_MAX_LENGTH) {
            h = h.substring(0, PRIVATE_FS_PASSWORD_MAX_LENGTH);
        }

        return h;
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes as upper-case hex, so 20 digest bytes give 40
     * characters. If the algorithm or encoding is unavailable, the exception is printed and null
     * is returned, which generatePrivateFsKey passes on.
     */
    private String generateSha1Hash(String s) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = s.getBytes("UTF-8");

            md.update(bytes, 0, bytes.length);
            bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02X prints a byte as unsigned: -1 gives "FF" and 10 gives "0A", so every byte
                // becomes exactly two characters.
                sb.append(String.format("%02X", b));
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }
}
