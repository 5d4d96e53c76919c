/*
 * Runs the fingerprint step for turning on the personal page mode. onCreate reads the backup lock
 * type from the launching intent, gets a FingerprintManager and queues an identify request on its
 * own handler, which then opens the fingerprint dialog. Events from the dialog's binder callback
 * come back through the same handler and either turn the mode on, hand off to a backup pattern,
 * PIN or password screen, or close the activity. Before that, onResume checks a failed-attempt
 * deadline kept in default shared preferences and, while it is still running, skips the
 * fingerprint step and goes straight to the backup screen.
 */
package com.samsung.android.personalpage.service.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;
import com.samsung.android.personalpage.service.R;
import com.samsung.android.personalpage.service.util.PersonalPageConfig;
import com.samsung.android.personalpage.service.util.PersonalPageLog;

public class PersonalPageModeFingerprint extends PersonalPageServiceActivity {

	private static final String TAG = "PersonalPageModeFingerprint";

	private Context mContext = null;
    private FingerprintManager mFingerprintManager = null;
    private Dialog mFingerprintDialog = null;
    /**
     * Backup lock type from the intent extra personal_backup_lock_type, or -1 when the extra is
     * absent; with -1, handleIdentify sets no backup button label.
     */
    private int backupLockType = -1;

    /**
     * Created with the activity, so its messages run on the thread that constructed the activity;
     * binder callbacks are routed through it before they touch activity state.
     */
    final H mH = new H();

    // persistence
    private final String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline";
    /**
     * Same key that PersonalPageModePassword writes its lockout deadline under, so a lockout from
     * that screen is seen here.
     */
    private final String PREF_ATTEMPT_DEADLINE_PWD = "pref_attempt_deadline_passwd";
    private final String PREF_ATTEMPT_DEADLINE_PIN = "pref_attempt_deadline_pin";
    /**
     * Used only as the threshold in getDeadline for spotting a stored deadline that lies too far
     * ahead; the replacement deadline itself comes from getFailedAttemptTimeOutMS.
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        backupLockType = getIntent().getIntExtra("personal_backup_lock_type", -1);

        // The identify request is only queued here, so the dialog opens after onCreate returns and
        // the handler's looper reaches the message.
        initFingerprintManager();
        requestIdentify();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PersonalPageLog.d(TAG, "onResume");

        // A deadline of 0 means no lockout; a future deadline means the backup screen's countdown
        // is still running, so the dialog is bypassed and this activity finishes inside
        // launchBackupKey.
        long deadline = getDeadline();
        if (deadline != 0 && deadline > SystemClock.elapsedRealtime()) {
            launchBackupKey();
        }
    }

    private void initFingerprintManager() {
        if (mFingerprintManager == null) {
            // Created once per activity; later calls reuse the same manager.
            mFingerprintManager = FingerprintManager.getInstance(mContext, 1);
        }
    }

    private void verifySuccess() {
        PersonalPageLog.d(TAG, "verifySuccess");

        requestPrivateModeOn();
    }

    /**
     * Dispatches by message code both the fingerprint events forwarded from the IFingerprintClient
     * callback and the queued identify requests, so both run on the handler's thread.
     */
    private class H extends Handler {
        private static final int EVT_FINGERPRINT_EVENT = 1024;
        private static final int EVT_IDENTIFY = 1025;
        private final SparseArray<String> mMsgCodes = new SparseArray<String>();
        public H() {
            mMsgCodes.put(EVT_FINGERPRINT_EVENT, "EVT_FINGERPRINT_EVENT");
            mMsgCodes.put(EVT_IDENTIFY, "EVT_IDENTIFY");
        }

        /**
         * Used only for logging; a code that was never registered yields null.
         */
        private String codeToString(int msg) {
            return mMsgCodes.get(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalPageLog.i(TAG, "handleMessage: " + codeToString(msg.what));
            switch(msg.what) {
                case EVT_FINGERPRINT_EVENT:
                    handleFingerprintEvent((FingerprintEvent) msg.obj);
                    break;
                case EVT_IDENTIFY:
                    handleIdentify();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Called from the binder callback; wrapping the event in a message defers
     * handleFingerprintEvent to the handler's thread.
     */
    private void requestFingerprintEvent(FingerprintEvent evt) {
        Message msg = mH.obtainMessage(H.EVT_FINGERPRINT_EVENT, evt);
        msg.sendToTarget();
    }

    /**
     * Only event id 13 is acted on. Result 0 turns the mode on; result -1 with status 9 sets the
     * inherited destroyByDoubleVerification flag and switches to the backup screen; result -1 with
     * any other status closes the activity. Other ids and results are ignored.
     */
    private void handleFingerprintEvent(FingerprintEvent evt) {
        switch(evt.eventId) {
            case 13:
                PersonalPageLog.d(TAG, "FingerprintEvent: "+evt.eventResult);
                if(evt.eventResult == 0) {
                    verifySuccess();
                }else if(evt.eventResult == -1) {
                    if (evt.eventStatus == 9) {
                        destroyByDoubleVerification = true;
                        launchBackupKey();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * The fingerprint-only type gets the password screen with FINGERPRINTPWD set, which makes that
     * screen check the fingerprint backup password; the pattern, PIN and password variants open
     * their own screens.
     */
    private void launchBackupKey() {
       Intent pwIntent = new Intent();
        // 5: fingerprint backup password, 6: pattern, 7: PIN, 8: password
        switch(backupLockType) {
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT:
                pwIntent.setClass(mContext, PersonalPageModePassword.class);
                pwIntent.putExtra("FINGERPRINTPWD", true);
                break;
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PATTERN:
                pwIntent.setClass(mContext, PersonalPageModePattern.class);
                break;
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PIN:
                pwIntent.setClass(mContext, PersonalPageModePin.class);
                break;
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD:
                pwIntent.setClass(mContext, PersonalPageModePassword.class);
                break;
            default:
                PersonalPageLog.e(TAG, "Not supported backup locktype : " + backupLockType);
                break;
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target screen instead of
        // stacking a second one; the FINGERPRINT extra marks the launch as coming from the
        // fingerprint step.
        pwIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pwIntent.putExtra("FINGERPRINT", true);

        startActivity(pwIntent);

        // Finishing leaves only the backup screen in place of this activity.
        finish();
    }

    private void requestIdentify() {
        // Removing any pending identify message first keeps at most one queued, so the dialog is
        // not requested twice.
        mH.removeMessages(H.EVT_IDENTIFY);
        mH.sendEmptyMessage(H.EVT_IDENTIFY);
    }

    private void handleIdentify() {
        if (mFingerprintManager != null) {
            // With no enrolled fingers on a ready sensor there is nothing to identify, so the
            // activity closes without opening the dialog.
            if (mFingerprintManager.getEnrolledFingers() == 0 && mFingerprintManager.isSensorReady()) {
                finish();
            } else {
                Bundle attribute = new Bundle();

                // This range excludes LOCK_TYPE_FINGERPRINT itself and runs up to
                // LOCK_TYPE_FINGERPRINT_PASSWORD. Each type in it fills the shared button template
                // with its own lock word, upper-cased. The fingerprint-only type instead gets the
                // fixed backup password label.
                if (backupLockType > PersonalPageConfig.LOCK_TYPE_FINGERPRINT
                        && backupLockType <= PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD) {
                    switch(backupLockType) {
                        case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD:
                            attribute.putString("button_name", String.format(getResources().getString(R.string.private_mode_bakcupkey_bt_ppp_text),
                                    getResources().getString(R.string.private_mode_bakcupkey_bt_password_text)).toUpperCase());
                            break;
                        case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PATTERN:
                            attribute.putString("button_name", String.format(getResources().getString(R.string.private_mode_bakcupkey_bt_ppp_text),
                                    getResources().getString(R.string.private_mode_bakcupkey_bt_pattern_text)).toUpperCase());
                            break;
                        case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PIN:
                            attribute.putString("button_name", String.format(getResources().getString(R.string.private_mode_bakcupkey_bt_ppp_text),
                                    getResources().getString(R.string.private_mode_bakcupkey_bt_pin_text)).toUpperCase());
                            break;
                        default:
                            PersonalPageLog.e(TAG, "Not supported backup locktype : " + backupLockType);
                            break;
                    }
                } else if (backupLockType == PersonalPageConfig.LOCK_TYPE_FINGERPRINT) {
                    attribute.putString("button_name", getString(R.string.private_mode_bakcuppwd_bt_text).toUpperCase());
                }

                // The callback only forwards each event to the handler; the attribute bundle
                // carries the optional button_name label for the dialog.
                mFingerprintManager.identifyWithDialog(this, new IFingerprintClient.Stub() {

                    @Override
                    public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
                        requestFingerprintEvent(event);
                    }
                },attribute);
            }
        }
    }

    /**
     * Picks the preference key from the personal mode lock type stored in system settings for the
     * owner user. Types up to LOCK_TYPE_FINGERPRINT return 0 without reading preferences.
     */
    private long getDeadline() {
        long deadline = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String key = null;

        int lockType = Settings.System.getIntForUser(getContentResolver(),
                        "personal_mode_lock_type", 0, UserHandle.USER_OWNER);

        if (lockType > PersonalPageConfig.LOCK_TYPE_FINGERPRINT) {
            switch(lockType) {
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PATTERN:
                    key = PREF_ATTEMPT_DEADLINE;
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PIN:
                    key = PREF_ATTEMPT_DEADLINE_PIN;
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD:
                    key = PREF_ATTEMPT_DEADLINE_PWD;
                    break;
                default:
                    PersonalPageLog.d(TAG,"Not Supported locktype");
                    break;
            }

            deadline = sharedPreferences.getLong(key, 0);

            // elapsedRealtime counts from boot, so a deadline saved before a reboot can lie far
            // ahead. Example: now is 100000 ms and the stored 200000 exceeds 130000, so it becomes
            // 0 when no wrong attempts are counted, or otherwise now plus
            // getFailedAttemptTimeOutMS, and is written back.
            if (deadline > (SystemClock.elapsedRealtime() + FAILED_ATTEMPT_TIMEOUT_MS)) {
                PersonalPageLog.i(TAG, "Wrong deadline is detected.");
                if (mNumWrongConfirmAttempts == 0) {
                    PersonalPageLog.i(TAG, "Deadline PIN initialize");
                    deadline = 0;
                } else {
                    PersonalPageLog.i(TAG, "Assign new deadline");
                    deadline = (SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS());
                }
                setDeadline(key, deadline);
            }
        }

        return deadline;
    }

    private void setDeadline(String key, long deadline) {
       SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
       // apply writes to disk asynchronously, but the next read in this process already sees the
       // new value.
       sharedPreferences.edit().putLong(key, deadline).apply();
   }
}
