/*
 * Shared constants for the personal page service: preference keys, settings database key names
 * with their private mode status values, lock type codes, verification strings, intent actions and
 * failed-attempt lockout durations in milliseconds. The class holds no state, and other classes
 * read these values directly; PersonalPageSurveyLog, for example, turns the lock type codes into
 * names for its survey events.
 */
package com.samsung.android.personalpage.service.util;

public class PersonalPageConfig {

    public static final String PACKAGE_NAME = "com.samsung.android.personalpage.service";

    public static final String PREF_DISCLAIMER_NOTI = "pref_pp_disclaimer_noti";
    public static final String PREF_DISCLAIMER_NOTI_NORMAL_ON = "pref_pp_normal_on_disclaimer_noti";
    public static final String PREF_DISCLAIMER_NOTI_NORMAL_OFF = "pref_pp_normal_off_disclaimer_noti";
    public static final String PREF_DISCLAIMER_NOTI_FOR_LOCK = "pref_pp_disclaimer_noti_for_lock";

    public static final String PREF_PM_FIRST_MOUNT = "pref_pm_first_mount";

    public static final String DB_NAME_PRIVATE_MODE_STATUS = "personal_mode_enabled";
    public static final String DB_NAME_PRIVATE_MODE_AUTO_DISABLE_SCREENOFF = "personal_mode_auto_disable_when_screen_off";
    public static final String DB_NAME_PERSONAL_MODE_LOCK_TYPE = "personal_mode_lock_type";
    public static final String DB_NAME_FINGER_RESET = "finger_reset_change";
    /**
     * These are the values stored under personal_mode_enabled: 0 and 1 for the settled OFF and ON
     * states, and 2 and 3 for OFF_ING and ON_ING, so code that reads the key must not treat every
     * nonzero value as ON.
     */
    public static final int DB_PRIVATE_MODE_OFF = 0;
    public static final int DB_PRIVATE_MODE_ON = 1;
    public static final int DB_PRIVATE_MODE_OFF_ING = 2;
    public static final int DB_PRIVATE_MODE_ON_ING = 3;

    /**
     * The values of personal_mode_lock_type. PersonalPageSurveyLog.lockTypeIdToString reports the
     * four fingerprint types, 5 to 8, as "Fingerprint".
     */
    public static final int LOCK_TYPE_NONE = 0;
    public static final int LOCK_TYPE_SIGNATURE = 1;
    public static final int LOCK_TYPE_PATTERN = 2;
    public static final int LOCK_TYPE_PIN = 3;
    public static final int LOCK_TYPE_PASSWORD = 4;
    public static final int LOCK_TYPE_FINGERPRINT = 5;
    public static final int LOCK_TYPE_FINGERPRINT_PATTERN = 6;
    public static final int LOCK_TYPE_FINGERPRINT_PIN = 7;
    public static final int LOCK_TYPE_FINGERPRINT_PASSWORD = 8;

    public static final String VERIFICATION_FINGERPRINT = "FINGERPRINT";
    public static final String VERIFICATION_FINGERPRINT_PASSWORD = "FINGERPRINTPWD";
    public static final String VERIFICATION_REQUEST_FROM_M2P = "M2P";
    public static final String VERIFICATION_FINGERPRINT_BACKUP = "personal_backup_lock_type";

    public static final String ACTION_CHECK_M2P_STATE = "com.samsung.android.personalpage.action.CHECK_M2P";
    public static final String ACTION_PRIVATE_FINGER_BACKUP_LAUNCH = "com.samsung.android.intent.action.PRIVATE_MODE_FINGER_BACKUP_LAUNCH";
    public static final String ACTION_SHOW_DISCLAIMER = "com.samsung.android.personalpage.action.ACTION_SHOW_DISCLAIMER";
    public static final String INTENT_PRIVATE_FINGER_RESET = "com.samsung.android.intent.action.PRIVATE_MODE_FINGER_RESET";
    public static final String ACTION_START_SERVICE = "com.samsung.android.personalpage.action.START_SERVICE";

    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L; // 30 sec

    /**
     * Each tiered timeout is minutes times 60000, so 5 min is 5 × 60000 = 300000 and 60 min is
     * 3600000; keep this scale if a tier is added.
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_1_MIN = 60000L; // 1 min
    public static final long FAILED_ATTEMPT_TIMEOUT_5_MIN = 300000L; // 5 min
    public static final long FAILED_ATTEMPT_TIMEOUT_10_MIN = 600000L; // 10 min
    public static final long FAILED_ATTEMPT_TIMEOUT_30_MIN = 1800000L; // 30 min
    public static final long FAILED_ATTEMPT_TIMEOUT_60_MIN = 3600000L; // 60 min
    public static final String LOCK_OUT_TIME = "lock_out_time";

    /**
     * Because this is a compile-time constant, any branch that tests it is fixed when the code is
     * built and cannot change at runtime.
     */
    public static final boolean CONFIG_ALERT_UNLOCK_TYPE = true;

    /**
     * Every other member is static, so an instance carries no state.
     */
    public PersonalPageConfig() {
        // noop
    }
}
