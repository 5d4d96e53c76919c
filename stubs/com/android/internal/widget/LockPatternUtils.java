/*
 * Stand-in for the vendor's private-mode additions to com.android.internal.widget.LockPatternUtils.
 * Only the members below that android-all lacks are merged into it at build time.
 *
 * The Settings app keeps each private-mode credential of a user in Settings.Secure under
 * "private_mode_" and the kind (pin, pattern, password, backuppin, fingerprint_password); a pattern
 * is kept as this class's own pattern bytes. These methods check an entry against it.
 */
package com.android.internal.widget;

import android.content.Context;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

public class LockPatternUtils {

    /** In android-all; declared here only to compile. */
    private final Context mContext;

    /** Not merged: android-all's constructor stays. */
    public LockPatternUtils(Context context) {
        mContext = context;
    }

    /** In android-all; declared here only to compile. */
    public static byte[] patternToByteArray(List pattern) {
        throw new UnsupportedOperationException();
    }

    /** The kinds of private-mode credential. */
    public enum SecPrivateMode {
        PIN, Pattern, Password, BackupPin
    }

    /** Whether the entry (a password or PIN, or else a pattern) is the user's saved one of that kind. */
    public boolean checkPrivateModePassword(String password, List<?> pattern, SecPrivateMode mode,
            int userId) {
        String entry = pattern != null ? new String(patternToByteArray(pattern)) : password;
        String saved = getPrivateModeCredential(mode.name().toLowerCase(Locale.ROOT), userId);
        return saved != null && saved.equals(entry);
    }

    /** Whether the password is the user's saved fingerprint backup password. */
    public boolean checkFingerprintPassword(String password, int userId) {
        String saved = getPrivateModeCredential("fingerprint_password", userId);
        return saved != null && saved.equals(password);
    }

    public boolean savedPrivateModePasswordExists(SecPrivateMode mode, int userId) {
        return getPrivateModeCredential(mode.name().toLowerCase(Locale.ROOT), userId) != null;
    }

    public boolean isTactileFeedbackEnabled() {
        return Settings.System.getIntForUser(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1, mContext.getUserId()) != 0;
    }

    private String getPrivateModeCredential(String kind, int userId) {
        return Settings.Secure.getStringForUser(mContext.getContentResolver(),
                "private_mode_" + kind, userId);
    }
}
