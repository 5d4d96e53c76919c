/*
 * Runs the private mode toggle: it mounts or unmounts private storage, verifies the user first
 * when a lock type is set, and reports each change through a system setting, a system property, a
 * sticky broadcast, a notification and a toast. Requests arrive through onStartCommand, the
 * broadcast receiver and callers holding the binder, and are queued as messages to the handler H.
 * H runs the synchronized handle methods one at a time on the main thread. The
 * personal_mode_enabled setting and the fields mIsSkipTurnOffToast, mIsVerificationForNormal and
 * mActivity carry state between these paths. Turning private mode off always ends by queuing a
 * stop of the service.
 */
package com.samsung.android.personalpage.service;

import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IActivityManager;
import android.app.Service;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.feature.FloatingFeature;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.personalpage.service.activity.PersonalPageModeFingerprint;
import com.samsung.android.personalpage.service.activity.PersonalPageModePassword;
import com.samsung.android.personalpage.service.activity.PersonalPageModePattern;
import com.samsung.android.personalpage.service.activity.PersonalPageModePin;
import com.samsung.android.personalpage.service.activity.PersonalPageServiceActivity;
import com.samsung.android.personalpage.service.util.PersonalPageConfig;
import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.personalpage.service.util.PersonalPageNotiManager;
import com.samsung.android.personalpage.service.util.PersonalPageSurveyLog;
import com.samsung.android.privatemode.IPrivateModeManager;
import com.samsung.android.privatemode.PrivateModeManager;

/**
 * Bound and started service; intents with no action get the in-process LocalBinder, and intents
 * with an action get the manager stub.
 */
public class PersonalPageService extends Service {
    private static final String TAG = "PersonalPageService";

    private final String ENABLE_SURVEY_MODE = FloatingFeature.getInstance().getString(
            "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
    private final int currentapiVersion = Build.VERSION.SDK_INT;
    /**
     * Wall-clock time in ms when private mode was last turned on, used by sendPrivateModeSurvey to
     * measure how long it stayed on; it stays 0 until the first successful turn-on in this
     * instance.
     */
    private long onTime = 0;

    CheckBox mDoNotShowCheck = null;
    private Context mContext = null;
    private PersonalPageStorageManager mPpStorageMgr;
    private PersonalPageServiceActivity mActivity = null;
    /**
     * Static, so it survives across service instances; handleVerifyUser sets it just before
     * launching a verification screen, and onFinishUserVerification reads it to choose between
     * notifying the manager service and turning private mode on.
     */
    private static boolean mIsVerificationForNormal = false;
    AlertDialog mPrivateModeDialog;
    private static boolean isWhiteTheme = false;

    /**
     * Created on the thread that constructs the service, so every queued request is handled on
     * that thread in arrival order.
     */
    final H mH = new H();
    /**
     * Token that identifies this process to the activity manager in setProcessForeground.
     */
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();
    SharedPreferences mSharedPreferences;
    StatusBarManager mStatusBarMgr;
    int mLockType = 0;
    private boolean mIsSkipEnableLockScreen = false;
    /**
     * Set to true by the screen-off path so that the automatic turn-off shows no toast;
     * handleChangePrivateMode clears it on every run, and handleUserSwitch clears it when nothing
     * is mounted.
     */
    private boolean mIsSkipTurnOffToast = false;
    private static final String PRIVATE_MODE_STATUSBAR_SLOT = "private_mode";
    /**
     * Stays -1 until onCreate reads the secretmode_service feature level; onCreate compares it
     * with 3.
     */
    private int levelPrivatemode = -1;
    /**
     * Together with isSystemFeatureEnabled, caches the fingerprint feature check so the package
     * manager is asked at most once per instance.
     */
    private boolean isSystemFeatureQueried = false;
    private boolean isSystemFeatureEnabled = false;
    private static final String FINGERPRINT_MANAGER_SERVICE = "com.sec.feature.fingerprint_manager_service";
    private static String mSalesCode = SystemProperties.get("ro.csc.sales_code");
    /**
     * Manager stub shared with binder clients; code throughout this file casts it to
     * PrivateModeManagerService to reach its clients and dialogs.
     */
    private IPrivateModeManager.Stub mPmManagerService = PrivateModeManagerService
            .getInstance(this);


    private final IBinder mBinder = new LocalBinder();
    /**
     * Returned by onBind when the binding intent has no action, giving in-process callers the
     * service object itself.
     */
    public class LocalBinder extends Binder {
        public PersonalPageService getService() {
            return PersonalPageService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        PersonalPageLog.d(TAG, "onCreate");
        // Static and rewritten on each onCreate; getIsWhiteTheme exposes it, and the theme is
        // applied to the service context before any dialog is built.
        isWhiteTheme = SystemProperties.get("ro.build.scafe.cream").equals("white");
        mContext = this;
        if (isWhiteTheme) {
            mContext.setTheme(R.style.PrivateModeDefaultTheme);
        }
        // Preferences must be loaded before the disclaimer check below and before any dialog reads
        // the do-not-show flags.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        PersonalPageNotiManager.initializePrivateModeNoti(mContext);
        mPpStorageMgr = new PersonalPageStorageManager(mContext);
        mStatusBarMgr = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        registerPersonalPageReceiver();
        levelPrivatemode = mContext.getPackageManager().getSystemFeatureLevel(
                "com.sec.feature.secretmode_service");
        PersonalPageLog.d(TAG, "onCreate - currentapiVersion : " + currentapiVersion
                + ", levelPrivatemode : " + levelPrivatemode);
        // On a feature level above 3 or on API 23 and later, both disclaimer flags are forced
        // true. Because handlePrivateModeOn and handlePrivateModeKeepOn only show the screen-lock
        // dialog when pref_pp_disclaimer_noti_for_lock is false, that dialog never appears on such
        // devices.
        if (levelPrivatemode > 3 || currentapiVersion >= Build.VERSION_CODES.M) {
            if (!mSharedPreferences.getBoolean("pref_pp_disclaimer_noti", false) ||
                !mSharedPreferences.getBoolean("pref_pp_disclaimer_noti_for_lock", false)) {
                   SharedPreferences.Editor editor = mSharedPreferences.edit();
                   editor.putBoolean("pref_pp_disclaimer_noti", true);
                   editor.putBoolean("pref_pp_disclaimer_noti_for_lock", true);
                   editor.apply();
               }
           }
        // Runs after the storage manager and receiver exist, because it may change storage state
        // and queue a service stop.
        restorePrivatemodeState();
        setServiceForeGround(true);
    }
    @Override
    public void onDestroy() {
        PersonalPageLog.d(TAG, "onDestroy");
        cleanUp();
        super.onDestroy();
    }
    /**
     * Called from onCreate, onBind, onStartCommand and every successful mode change, always with
     * the same receiver object.
     */
    protected void registerPersonalPageReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_USER_SWITCHED);
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        filter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        filter.addAction("android.intent.action.DREAMING_STARTED");
        mContext.registerReceiver(mPersonalPageReceiver, filter);
    }
    /**
     * Unregisters the receiver only when the setting is not DB_PRIVATE_MODE_ON, so screen-off and
     * user-switch events are still heard while private mode is on. A missing setting throws
     * SettingNotFoundException, which the catch absorbs, so the receiver then stays registered.
     */
    private void cleanUp() {
        try {
            int modeStatus = Settings.System.getInt(mContext.getContentResolver(),
                    "personal_mode_enabled");
            if (PersonalPageConfig.DB_PRIVATE_MODE_ON != modeStatus) {
                unregisterReceiver(mPersonalPageReceiver);
            } else {
                PersonalPageLog.d(TAG, "skip cleanUp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public boolean onUnbind(Intent argIntent) {
        return super.onUnbind(argIntent);
    }

    /**
     * Static intents shared by every broadcast; the same objects are used to remove and to send
     * the sticky broadcast.
     */
    private static final Intent INTENT_PRIVATE_MODE_ON
            = new Intent("com.samsung.android.intent.action.PRIVATE_MODE_ON");
    private static final Intent INTENT_PRIVATE_MODE_OFF
            = new Intent("com.samsung.android.intent.action.PRIVATE_MODE_OFF");

    /**
     * Removes the sticky broadcast for the opposite state before sending the new one, so only the
     * current state stays sticky. For example, currentMode true removes PRIVATE_MODE_OFF and sends
     * PRIVATE_MODE_ON.
     */
    private void sendBroadcastForPrivateMode(boolean currentMode) {
        PersonalPageLog.i(TAG, "sendBroadcastForPrivateMode: BEGIN - PrivateMode = " + currentMode);
        Intent prevIntent = currentMode ? INTENT_PRIVATE_MODE_OFF : INTENT_PRIVATE_MODE_ON;
        Intent intent = currentMode ? INTENT_PRIVATE_MODE_ON : INTENT_PRIVATE_MODE_OFF;

        mContext.removeStickyBroadcast(prevIntent);
        mContext.sendStickyBroadcast(intent); // inform that the mode has changed
        PersonalPageLog.i(TAG, "sendBroadcastForPrivateMode: FINISH");
    }

    // {{ Begin of message handler

    private class H extends Handler {
        /**
         * Message codes for H; EVT_CHECK_USER_ID has a name but no case in handleMessage, so such
         * a message is only logged.
         */
        private static final int EVT_VERIFY_USER = 1025;
        private static final int EVT_LOCALE_CHANGED = 1026;
        private static final int EVT_USER_SWITCHED = 1027;
        private static final int EVT_CHECK_USER_ID = 1028;
        private static final int EVT_PRIVATE_MODE_OFF = 1029;
        private static final int EVT_PRIVATE_MODE_ON = 1030;
        private static final int EVT_SERVICE_STOP = 1024;
        private static final int EVT_PRIVATE_KEEP_ON = 1031;

        /**
         * Names used only for logging; a code not in the map logs as null.
         */
        private final SparseArray<String> mMsgCodes = new SparseArray<String>();
        public H() {
            mMsgCodes.put(EVT_VERIFY_USER, "EVT_VERIFY_USER");
            mMsgCodes.put(EVT_LOCALE_CHANGED, "EVT_LOCALE_CHANGED");
            mMsgCodes.put(EVT_USER_SWITCHED, "EVT_USER_SWITCHED");
            mMsgCodes.put(EVT_CHECK_USER_ID, "EVT_CHECK_USER_ID");
            mMsgCodes.put(EVT_PRIVATE_MODE_OFF, "EVT_PRIVATE_MODE_OFF");
            mMsgCodes.put(EVT_PRIVATE_MODE_ON, "EVT_PRIVATE_MODE_ON");
            mMsgCodes.put(EVT_SERVICE_STOP, "EVT_SERVICE_STOP");
            mMsgCodes.put(EVT_PRIVATE_KEEP_ON, "EVT_PRIVATE_KEEP_ON");
        }
        private String codeToString(int msg) {
            return mMsgCodes.get(msg);
        }
        @Override
        public void handleMessage(Message msg) {
            PersonalPageLog.d(TAG, "handleMessage: " + codeToString(msg.what));
            switch (msg.what) {

            // cleanUp runs before stopSelf so the receiver is released while the service still
            // exists, unless the setting says private mode is on.
            case EVT_SERVICE_STOP:
                PersonalPageService.this.cleanUp();
                PersonalPageService.this.stopSelf();
                break;

            case EVT_VERIFY_USER:
                handleVerifyUser(false);
                break;

            case EVT_LOCALE_CHANGED:
                handleUpdateLocale();
                break;

            case EVT_USER_SWITCHED:
                handleUserSwitch();
                break;
            case EVT_PRIVATE_MODE_ON:
                handlePrivateModeOn();
                break;

            case EVT_PRIVATE_MODE_OFF:
                handlePrivateModeOff();
                break;
            case EVT_PRIVATE_KEEP_ON:
                handlePrivateModeKeepOn();
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    }
    // }} End of message handler
    // {{ Begin of service handle

    private void requestServiceStop() {
        // Removing the pending message first collapses repeated requests into a single queued
        // stop; each request method below follows the same pattern.
        mH.removeMessages(H.EVT_SERVICE_STOP);
        mH.sendEmptyMessage(H.EVT_SERVICE_STOP);
    }
    private void requestUserSwitch() {
        mH.removeMessages(H.EVT_USER_SWITCHED);
        mH.sendEmptyMessage(H.EVT_USER_SWITCHED);
    }
    /**
     * Turns private mode off when storage is mounted or an M2P activation is in progress;
     * otherwise there is nothing to unmount, so it only clears the toast-suppression flag that the
     * screen-off path may have set.
     */
    private synchronized void handleUserSwitch() {  // change u0's mode into normal mode
        if (PrivateModeManager.isPrivateStorageMounted(mContext) || isPrivateStorageAtLeastMounted()) {
            handleChangePrivateMode(false);  // [M mode -> N mode]
        }else {
            mIsSkipTurnOffToast = false;
        }
    }

    private void requestUpdateLocale() {
        mH.removeMessages(H.EVT_LOCALE_CHANGED);
        mH.sendEmptyMessage(H.EVT_LOCALE_CHANGED);
    }
    /**
     * Issues the private mode notification again after a locale change, but only while storage is
     * mounted or M2P is activating.
     */
    private void handleUpdateLocale() {
        if (isPrivateStorageAtLeastMounted()) {
            PersonalPageNotiManager.setPrivateModeNotification(true);
        }
    }

    /**
     * The dialog flag travels as arg1 of the message, 1 for true and 0 for false.
     */
    public void requestPersonalPageOff(boolean isDialog) {
        mH.removeMessages(H.EVT_PRIVATE_MODE_OFF);
        mH.obtainMessage(H.EVT_PRIVATE_MODE_OFF, isDialog ? 1 : 0, 0).sendToTarget();
    }
    private synchronized void handlePrivateModeOff() {
        handleChangePrivateMode(false);
    }

    /**
     * When verification was requested from normal mode, it finishes the verification activity and
     * notifies the manager service. Otherwise it finishes the activity and queues the turn-on.
     * mActivity is not cleared here.
     */
    public void onFinishUserVerification() {
        PersonalPageLog.i(TAG, "handleChangePrivateMode: InNormal=" + mIsVerificationForNormal);
        if (mIsVerificationForNormal) {
            if (mActivity != null) {
                mActivity.finish();
            }
            ((PrivateModeManagerService) mPmManagerService).onVerifiedUser();
        } else {
            if (mActivity != null) {
                mActivity.finish();
            }
            requestPrivateModeOn();
        }
    }

    public void requestPrivateModeOn() {
        mH.removeMessages(H.EVT_PRIVATE_MODE_ON);
        mH.sendEmptyMessage(H.EVT_PRIVATE_MODE_ON);
    }

    /**
     * Acts only in the owner user. The screen-lock dialog appears when the disclaimer has not been
     * dismissed, the owner has no secure lock, and auto-disable on screen off is 0. The dialog
     * does not block: storage is switched on right after it is shown.
     */
    private synchronized void handlePrivateModeOn() {  // change u0's mode into private mode
        int userId = UserHandle.myUserId();
        if (userId == UserHandle.USER_OWNER) {
           if (!mIsSkipEnableLockScreen && !mSharedPreferences
                   .getBoolean("pref_pp_disclaimer_noti_for_lock", false)) {
               if (!(new LockPatternUtils(mContext).isSecure(UserHandle.USER_OWNER)) &&
                       Settings.System.getInt(getContentResolver(),
                       "personal_mode_auto_disable_when_screen_off", 0) == 0) {
                   showPrivateModeDialog(true);
               }
           }
           handleChangePrivateMode(true); // [M program mode -> M mode]
        }
    }

    public static boolean getIsWhiteTheme() {
        return isWhiteTheme;
    }
    PersonalPageStorageManager getPrivateModeStorageManager() {
        return mPpStorageMgr;
    }

    /**
     * Order matters. When turning off, the broadcast and the OFF setting come before the property
     * and notification changes, and the service stop is queued last, so it runs after this
     * message. When turning on, the ON setting and broadcast follow the toast. On failure, the
     * setting is rewritten from the actual mount state, so an ON_ING or OFF_ING value never stays
     * behind.
     */
    private synchronized void handleChangePrivateMode(boolean privateMode) {
        PersonalPageLog.i(TAG, "handleChangePrivateMode: " + privateMode + ", mIsSkipTurnOffToast: "
                + mIsSkipTurnOffToast);
        if (mPpStorageMgr.changePrivateModeStorage(privateMode)) {
            if (!privateMode) {
                sendBroadcastForPrivateMode(privateMode);
                updateSettingDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF);
                // Clears the manager service's normal-mode M2P state after every successful
                // turn-off.
                clearVariables();
            }
            SystemProperties.set("sys.samsung.personalpage.mode", privateMode ? "1" : "0");
            PersonalPageNotiManager.setPrivateModeNotification(privateMode);
            registerPersonalPageReceiver();
            if (!mIsSkipTurnOffToast) {
                PersonalPageNotiManager.showToastMessageForMode(privateMode); // showing Toast popup
            }
            if (privateMode) {
                updateSettingDB(PersonalPageConfig.DB_PRIVATE_MODE_ON);
                sendBroadcastForPrivateMode(privateMode);
                // Records the first successful mount; afterwards the flag stays true.
                if (!mSharedPreferences.getBoolean("pref_pm_first_mount", false)) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("pref_pm_first_mount", true);
                    editor.apply();
                }
            }
            mPpStorageMgr.onPersonalPageModeChanged(privateMode);
            if (!privateMode) {
                requestServiceStop();
            }

            // The migration dialog appears only when turning on with the plain fingerprint lock
            // type and a sensor type other than 1.
            int sensorType = FingerprintManager.getSensorType();
            if ((Settings.System.getIntForUser(getContentResolver(),
                    "personal_mode_lock_type", 0, UserHandle.USER_OWNER)
                    == PersonalPageConfig.LOCK_TYPE_FINGERPRINT) && (privateMode == true) &&
                    !(sensorType == 1)) {
                showMigrationDialog();
            }
            sendPrivateModeSurvey(privateMode);
        } else {
            PersonalPageLog.e(TAG, "handleChangePrivateMode: Failed ");
            updateSettingDB(isPrivateStorageAtLeastMounted() ? PersonalPageConfig.DB_PRIVATE_MODE_ON
                    : PersonalPageConfig.DB_PRIVATE_MODE_OFF); // restore OLD setting value
            PersonalPageNotiManager.showToastMessage(privateMode ?
                    R.string.failed_to_mount : R.string.failed_to_unmount);
        }
        // Reset on both success and failure, so a suppressed toast affects only one change.
        mIsSkipTurnOffToast = false;
    }
    /**
     * Uses a system dialog window type so the dialog can be shown from the service context. It
     * cannot be cancelled and has only a positive button, which sends the backup-launch sticky
     * broadcast.
     */
    private void showMigrationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getString(R.string.private_mode_migration_body_text));
        builder.setPositiveButton(R.string.private_mode_migration_next_button,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* To Change BackupMode */
                Intent intent = new Intent(
                        "com.samsung.android.intent.action.PRIVATE_MODE_FINGER_BACKUP_LAUNCH");
                mContext.sendStickyBroadcast(intent);

            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialog.show();
    }

    /**
     * Queues a keep-on; the privateMode argument is not forwarded.
     */
    protected void handleM2pKeepMode(boolean privateMode) {
        mH.removeMessages(H.EVT_PRIVATE_KEEP_ON);
        mH.sendEmptyMessage(H.EVT_PRIVATE_KEEP_ON);
    }

    /**
     * Marks private mode as on in the setting, property and broadcast, and tells the storage
     * manager, without calling changePrivateModeStorage. It shows no toast and does not update
     * onTime.
     */
    private synchronized void handlePrivateModeKeepOn() {
        updateSettingDB(PersonalPageConfig.DB_PRIVATE_MODE_ON);
        SystemProperties.set("sys.samsung.personalpage.mode", "1");
        // Shows the status bar icon when the sales code matches or the API level is above
        // KITKAT_WATCH (20); on API 23, for example, the icon is always shown. It is skipped if
        // collapseStatusBarPanels has cleared mStatusBarMgr after an error.
        if ("VZW".equals(mSalesCode) || currentapiVersion > Build.VERSION_CODES.KITKAT_WATCH) {
            PersonalPageNotiManager.setPrivateModeIndicator(false);
            if (mStatusBarMgr != null) {
                mStatusBarMgr.setIcon(PRIVATE_MODE_STATUSBAR_SLOT,
                        R.drawable.stat_sys_private_mode, 0, null);
                mStatusBarMgr.setIconVisibility(PRIVATE_MODE_STATUSBAR_SLOT, true);
            }

        }
        sendBroadcastForPrivateMode(true);
        mPpStorageMgr.onPersonalPageModeChanged(true);
        // Same conditions as in handlePrivateModeOn, except that mIsSkipEnableLockScreen is not
        // checked here.
        if (!(new LockPatternUtils(mContext).isSecure(UserHandle.USER_OWNER)) &&
                Settings.System.getInt(getContentResolver(),
                "personal_mode_auto_disable_when_screen_off", 0) == 0) {
            if (!mSharedPreferences.getBoolean("pref_pp_disclaimer_noti_for_lock",
                    false)) {
                showPrivateModeDialog(true);
            }
        }

    }

    /**
     * The 250 ms delay restarts with every call because the pending message is removed first, so a
     * burst of calls opens only one verification screen.
     */
    public void requestVerifyUser() {
        mH.removeMessages(H.EVT_VERIFY_USER);
        mH.sendEmptyMessageDelayed(H.EVT_VERIFY_USER, 250);
    }

    public void setPersonalPageServiceActivity(PersonalPageServiceActivity argActivity) {
        mActivity = argActivity;
    }

    /**
     * Opens the system lock-setup screen with a minimum quality of PASSWORD_QUALITY_SOMETHING; any
     * launch failure is only logged.
     */
    private void requestLockScreenUnlock() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        int quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        intent.putExtra("minimum_quality", quality);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            PersonalPageLog.e(TAG, "handleVerifyUser" + e);
        }
    }

    /**
     * With no lock type set, a normal-mode request does nothing. Otherwise the setting is
     * rewritten from the real mode, replacing ON_ING, and Settings opens so the user can pick a
     * lock type. With a lock type set, any live verification activity is finished first. A
     * verification activity is then chosen and started, with M2P carrying bInNormal.
     */
    synchronized void handleVerifyUser(boolean bInNormal) {
        Intent pwIntent = new Intent();
        int lock_type = Settings.System.getIntForUser(mContext.getContentResolver(),
                "personal_mode_lock_type", 0, UserHandle.USER_OWNER);

        PersonalPageLog.d(TAG, "handleVerifyUser, lock_type : " + lock_type + ", In Normal=" + bInNormal);
        if (lock_type == PersonalPageConfig.LOCK_TYPE_NONE) {
            if (bInNormal)
                return;
            updateSettingDB(PrivateModeManager.isPrivateMode() ? PersonalPageConfig.DB_PRIVATE_MODE_ON
                    : PersonalPageConfig.DB_PRIVATE_MODE_OFF);
            requestSelectLockType();
        } else {
            if (mActivity != null &&
                    !(mActivity.isDestroyed() || mActivity.isFinishing())) {
                mActivity.finish();
                mActivity = null;
            }
            // Only the plain fingerprint type can be rejected here, when the fingerprint manager
            // feature is absent.
            if (!isSupportedLockType(lock_type)) {
                PersonalPageLog.e(TAG, "isSupportedLockType is Fail");
            }
            else {
                boolean isFingerReset = false;
              // This Log for Dubugging FingerPrint Verificaton Hardware Status
                if (Settings.Secure.getInt(mContext.getContentResolver(),
                        "finger_reset_change",0) == 2) {
                    isFingerReset = true;
                }
                PersonalPageLog.e(TAG, "isFingerReset : " + isFingerReset);
                // The first range includes LOCK_TYPE_FINGERPRINT and only logs hardware presence.
                // The second range excludes it, so hasEnrolledFinger is read only for the combined
                // fingerprint-plus-backup types. Both depend on those types lying numerically
                // between LOCK_TYPE_FINGERPRINT and LOCK_TYPE_FINGERPRINT_PASSWORD.
                if (lock_type >= PersonalPageConfig.LOCK_TYPE_FINGERPRINT
                        && lock_type <= PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD) {
                    android.hardware.fingerprint.FingerprintManager fingerprintManager =
                            getSystemService(android.hardware.fingerprint.FingerprintManager.class);
                    PersonalPageLog.e(TAG, "isFingerHardware : " + fingerprintManager.isHardwareDetected());
                }
                boolean hasEnrolledFinger = false;
                if (lock_type > PersonalPageConfig.LOCK_TYPE_FINGERPRINT
                        && lock_type <= PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD) {
                    hasEnrolledFinger = getSystemService(android.hardware.fingerprint.FingerprintManager.class)
                            .hasEnrolledFingerprints();
                    pwIntent.putExtra("personal_backup_lock_type",lock_type);
                }
                switch (lock_type) {
                case PersonalPageConfig.LOCK_TYPE_PATTERN:
                    pwIntent.setClass(mContext, PersonalPageModePattern.class);
                    break;
                case PersonalPageConfig.LOCK_TYPE_PIN:
                    pwIntent.setClass(mContext, PersonalPageModePin.class);
                    break;
                case PersonalPageConfig.LOCK_TYPE_PASSWORD:
                    pwIntent.setClass(mContext, PersonalPageModePassword.class);
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT:
                    pwIntent.setClass(mContext, PersonalPageModeFingerprint.class);
                    pwIntent.putExtra("personal_backup_lock_type",lock_type);
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PATTERN:
                    // A combined type falls back to its backup screen, marked with
                    // FINGERPRINT=true, when finger_reset_change is 2 or no finger is enrolled.
                    // For example, FINGERPRINT_PIN with no enrolled finger opens
                    // PersonalPageModePin.
                    if (isFingerReset || !hasEnrolledFinger) {
                        pwIntent.setClass(mContext, PersonalPageModePattern.class);
                        pwIntent.putExtra("FINGERPRINT",true);
                    } else {
                        pwIntent.setClass(mContext, PersonalPageModeFingerprint.class);
                    }
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PIN:
                    if (isFingerReset || !hasEnrolledFinger) {
                        pwIntent.setClass(mContext, PersonalPageModePin.class);
                        pwIntent.putExtra("FINGERPRINT",true);
                    } else {
                        pwIntent.setClass(mContext, PersonalPageModeFingerprint.class);
                    }
                    break;
                case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD:
                    if (isFingerReset || !hasEnrolledFinger) {
                        pwIntent.setClass(mContext, PersonalPageModePassword.class);
                        pwIntent.putExtra("FINGERPRINT",true);
                    } else {
                        pwIntent.setClass(mContext, PersonalPageModeFingerprint.class);
                    }
                    break;

                default:
                    PersonalPageLog.e(TAG, "Unknown Lock Type");
                    break;
                }
                pwIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Set before startActivity so that onFinishUserVerification, triggered by the
                    // launched screen, sees the right mode.
                    mIsVerificationForNormal = bInNormal;
                    pwIntent.putExtra("M2P", bInNormal);
                    startActivity(pwIntent);
                } catch (ActivityNotFoundException e) {
                    PersonalPageLog.e(TAG, "handleVerifyUser" + e);
                }
            }
        }
    }
    /**
     * Any exception drops the status bar manager, so later collapses and the keep-on icon update
     * are skipped for the rest of this instance.
     */
    private void collapseStatusBarPanels() { // collapse the notification panel
        try {
            if (mStatusBarMgr != null) {
                mStatusBarMgr.collapsePanels();
            }
        } catch (Exception e) {
            mStatusBarMgr = null;
        }
    }

    /**
     * Only the plain fingerprint type depends on the system feature; every other value, including
     * unknown ones, counts as supported.
     */
    private boolean isSupportedLockType(int lockType) {
       if (!isSystemFeatureQueried) {
           isSystemFeatureEnabled =
                   mContext.getPackageManager().hasSystemFeature(FINGERPRINT_MANAGER_SERVICE);
           isSystemFeatureQueried = true;
       }
       boolean retVal;
        switch (lockType) {
        case PersonalPageConfig.LOCK_TYPE_FINGERPRINT:
            retVal = isSystemFeatureEnabled;
            break;
        default:
            retVal = true;
            break;
        }
        return retVal;
    }



    /**
     * Both buttons save the checkbox state as pref_pp_disclaimer_noti_for_lock, so ticking it
     * suppresses future dialogs whichever button is pressed. Only the positive button opens lock
     * setup. The dialog is kept in mPrivateModeDialog so the receiver can cancel it.
     */
    private void showPrivateModeDialog(boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.private_mode_popup_screen_lock_title);
        builder.setMessage(R.string.private_mode_popup_screen_lock_msg);
        mDoNotShowCheck = new CheckBox(mContext);
        mDoNotShowCheck.setText(R.string.do_not_show_again);
        builder.setView(mDoNotShowCheck);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPreferences("pref_pp_disclaimer_noti_for_lock", mDoNotShowCheck.isChecked());
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestLockScreenUnlock();
                }
            }
        };
        builder.setPositiveButton(R.string.message_settings, listener);
        builder.setNegativeButton(R.string.private_mode_popup_btn_skip, listener);
        mPrivateModeDialog = builder.create();
        mPrivateModeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        mPrivateModeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mPrivateModeDialog.show();
    }



    /**
     * Opens the Settings private mode screen in a cleared new task, with a flag asking it to go
     * straight to lock-type selection; a missing activity is only logged.
     */
    private void requestSelectLockType() {
        PersonalPageLog.i(TAG, "requestSelectLockType()");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings",
                "com.android.settings.personalpage.PersonalPageSettings");
        intent.putExtra("to_select_unlock_type", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            PersonalPageLog.e(TAG, "requestSelectLockType:" + e);
        }
    }
    // }} End of service handle
    // {{ Begin of overrides

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it; then only the
        // receiver is registered again.
        if (intent != null) {
            String action = intent.getAction();
            PersonalPageLog.d(TAG, "onStartCommand: " + action);
            if ("com.samsung.android.personalpage.action.START_SERVICE".equals(action)) {
                PersonalPageLog.d(TAG, "started personal page service");
            } else if ("com.samsung.android.personalpage.action.ACTION_SHOW_DISCLAIMER".equals(action)) {

                // While an M2P activation is in progress, toggle requests are ignored.
                if (PrivateModeManager.isM2PActivating()) {
                    PersonalPageLog.d(TAG, "onStartCommand: M2P Activating");
                } else {
                    collapseStatusBarPanels();
                    boolean bWithoutVerify = intent.getBooleanExtra("without_verify", false);
                    // Each request toggles the mode. When private mode is on, the setting becomes
                    // OFF_ING and a turn-off is queued. Otherwise the setting becomes ON_ING, and
                    // the mode is turned on directly when without_verify is set, or only after
                    // verification.
                    if (PrivateModeManager.isPrivateMode()) { // [M mode -> unmount]
                        updateSettingDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF_ING);
                        requestPersonalPageOff(true);
                    } else {
                        registerPersonalPageReceiver();
                        updateSettingDB(PersonalPageConfig.DB_PRIVATE_MODE_ON_ING);
                        if (bWithoutVerify) {
                            requestPrivateModeOn(); // program mode && verification done mode
                        } else {
                            requestVerifyUser(); // [U mode -> M mode]
                        }
                    }
                }
            } else if ("com.samsung.android.personalpage.action.CHECK_M2P".equals(action)) {
                PersonalPageLog.i(TAG, "started personal page CHECK_M2P");
                // Queues a stop; cleanUp still keeps the receiver if the setting says private mode
                // is on.
                requestServiceStop();
            }
        } else {
            PersonalPageLog.d(TAG, "onStartCommand: registerPersonalPageReceiver");
            registerPersonalPageReceiver();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public IBinder onBind(Intent intent) {
        PersonalPageLog.i(TAG, "onBind: intent=" + intent);
        registerPersonalPageReceiver();

        // Chooses the binder by whether the intent has an action, so the same service serves both
        // in-process and manager clients.
        return intent.getAction() == null ? mBinder : mPmManagerService;
    }
    // }} End of overrides

    public void setPreferences(String key, boolean value) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getPreferenceBoolean(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    /**
     * Always writes the owner's setting, whichever user this runs as.
     */
    void updateSettingDB(int mode) {
        PersonalPageLog.d(TAG, "updatePrivateModeDB: " + mode);
        Settings.System.putIntForUser(mContext.getContentResolver(),
                "personal_mode_enabled", mode, UserHandle.USER_OWNER);
    }

    public boolean isPrivateStorageAtLeastMounted() {
        return PrivateModeManager.isPrivateMode() || PrivateModeManager.isM2PActivating();
    }

    /**
     * Returns true only when manager clients were registered and have been killed; the screen-off
     * path then skips the user-switch turn-off.
     */
    public boolean cancelVerifyByUser() {
        if (mPmManagerService != null && ((PrivateModeManagerService) mPmManagerService)
                .getNumOfRegisteredClient() > 0) {
            ((PrivateModeManagerService) mPmManagerService).killAllClients();
            return true;
        } else {
            return false;
        }
    }

    private void clearVariables() {
        ((PrivateModeManagerService) mPmManagerService).clearNormalM2P();
    }

    private BroadcastReceiver mPersonalPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PersonalPageLog.d(TAG, "onReceive: " + action);
            // The receiver runs on the main thread, so every branch only queues work or touches
            // dialogs.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                requestUpdateLocale();
            } else if (Intent.ACTION_USER_SWITCHED.equals(action) ||
                    "android.intent.action.MANAGED_PROFILE_ADDED".equals(action)) {
                requestUserSwitch(); // [M mode -> N mode] when user switched
            } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                // The private mode dialog is cancelled only while the setting reads OFF_ING; the
                // manager's normal-mode dialog is cancelled whenever it is showing.
                if (mPrivateModeDialog != null && mPrivateModeDialog.isShowing()) {
                    try {
                        if (PersonalPageConfig.DB_PRIVATE_MODE_OFF_ING == Settings.System.getInt(
                                        mContext.getContentResolver(),
                                        "personal_mode_enabled")) {
                            mPrivateModeDialog.cancel();
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog != null
                        && ((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog.isShowing()) {
                    ((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog.cancel();
                }
            } else if ("com.samsung.intent.action.EMERGENCY_STATE_CHANGED".equals(action)) {
                int reason = intent.getIntExtra("reason", 0);
                PersonalPageLog.d(TAG, "EMERGENCY_STATE_CHANGED resaon:" + reason);
                // Only reason value 3 turns private mode off.
                if (reason == 3) {
                    requestUserSwitch();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)
                    || "android.intent.action.DREAMING_STARTED".equals(action)) {
                // Auto-disable is on whenever the setting is nonzero. The flag is set after the
                // switch is queued, but both run on the main thread, so it is already true when
                // handleUserSwitch runs and the turn-off toast is suppressed.
                if (Settings.System.getInt(getContentResolver(),
                        "personal_mode_auto_disable_when_screen_off", 0) != 0) {
                    PersonalPageLog.d(TAG, "ACTION_SCREEN_OFF going to turn off");
                    if (!cancelVerifyByUser()) {
                        requestUserSwitch(); // [M mode -> N mode]
                        mIsSkipTurnOffToast = true;
                    }
                    if (mPrivateModeDialog != null && mPrivateModeDialog.isShowing()) {
                        mPrivateModeDialog.cancel();
                    }

                    if (((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog != null
                            && ((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog.isShowing()) {
                        ((PrivateModeManagerService) mPmManagerService).mPrivateModeNormalDialog.cancel();
                    }

                }
                // Runs on every screen-off or dream start, whether or not auto-disable is on: a
                // live verification activity is told it lost focus, and the reference is dropped.
                if (mActivity != null &&
                        !(mActivity.isDestroyed() || mActivity.isFinishing())) {
                    mActivity.onWindowFocusChanged(false);
                    mActivity = null;
                }
            }
        }
    };

    // survey mode

    protected void sendPrivateModeSurvey(boolean privateMode) {
        // Turning on records onTime and logs the lock type. Turning off logs the elapsed time
        // instead: on at 1,000,000 ms and off at 1,060,000 ms gives 60,000.
        if (privateMode) { // UM2
            onTime = System.currentTimeMillis();
            ContentResolver contentResolver=mContext.getContentResolver();
            PersonalPageSurveyLog personalPageSurveyLog =
                    new PersonalPageSurveyLog(mContext,
                            PersonalPageSurveyLog.OPTION_PVMD,
                            Settings.System.getIntForUser(contentResolver,
                                    "personal_mode_lock_type", 0, UserHandle.USER_OWNER),
                            null);
            personalPageSurveyLog.sendSurveyLog();

        }
        else{ // M2U

            long currentTime = System.currentTimeMillis();
            long aliveTime = currentTime - onTime;
            PersonalPageLog.d("TAG","currentTime : " + currentTime + ", onTime : "+ onTime +",  aliveTime : " + aliveTime);
            PersonalPageSurveyLog personalPageSurveyLog =
                    new PersonalPageSurveyLog(mContext,
                            PersonalPageSurveyLog.OPTION_PVDU,
                            aliveTime,
                            null);
            personalPageSurveyLog.sendSurveyLog();
        }
    }

	public int getLevelPrivatemode(){
		return levelPrivatemode;
	}

	/**
	 * Marks this process as foreground with the activity manager under mForegroundToken; a
	 * RemoteException is only printed.
	 */
	private void setServiceForeGround(boolean isForeground) {
        try {
            mAm.setProcessForeground(mForegroundToken, android.os.Process.myPid(), isForeground);
            PersonalPageLog.d(TAG, "setServiceForeGround: " + isForeground);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

/**
 * pmode stays 0 if the setting is missing. State is reset to off and a stop is queued in two
 * cases. In the first, the setting says off but storage is still mounted. In the second, an M2P
 * activation is in progress but no manager client is registered.
 */
private synchronized void restorePrivatemodeState() {
       int pmode = 0;
       boolean isMounted  = PrivateModeManager.isPrivateStorageMounted(mContext);

       try {
           pmode = Settings.System.getInt(mContext.getContentResolver(),
                  "personal_mode_enabled");
       } catch (Settings.SettingNotFoundException e) {
           e.printStackTrace();
       }

       PersonalPageLog.i(TAG,			  "restorePrivatemodeState : private mode :" + pmode
            + " ,isPrivateStorageMounted : " + isMounted
            + ", isM2PActivating: " + PrivateModeManager.isM2PActivating()
            + ", clientNum: "
            + ((PrivateModeManagerService) mPmManagerService).getNumOfRegisteredClient());
       if ((pmode == PersonalPageConfig.DB_PRIVATE_MODE_OFF && isMounted) || (((PrivateModeManagerService) mPmManagerService)
               .getNumOfRegisteredClient() == 0 && PrivateModeManager.isM2PActivating())) {
           SystemProperties.set("sys.samsung.personalpage.mode", "0");
           PersonalPageNotiManager.setPrivateModeNotification(false);
           mPpStorageMgr.onPersonalPageModeChanged(false);
           requestServiceStop();
           PersonalPageLog.i(TAG, "restorePrivatemodeState : Restored");
       }
   }

}
