/*
 * Serves as the base activity for the private-mode verification screens. onCreate picks the theme
 * and window flags, shows the screen over the keyguard, binds to PersonalPageService, reads the
 * M2P and FINGERPRINT intent extras, and restores the wrong-attempt counter from saved state or
 * preferences. Once the service connection completes, subclasses report a successful check through
 * requestPrivateModeOn. The counter is saved on pause and in saved state, and
 * getFailedAttemptTimeOutMS maps it to a lockout length. Losing focus finishes the screen, and
 * onDestroy writes the personal_mode_enabled setting from the service's mount state and may cancel
 * verification or restart the service.
 */
package com.samsung.android.personalpage.service.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.personalpage.service.PersonalPageService;
import com.samsung.android.personalpage.service.R;
import com.samsung.android.personalpage.service.util.PersonalPageConfig;
import com.samsung.android.personalpage.service.util.PersonalPageLog;

public class PersonalPageServiceActivity extends Activity {

    private static final String TAG = "PersonalPageServiceActivity";
    /**
     * Records that bindService was issued, so that doUnbindService unbinds at most once per bind.
     */
    private boolean mIsBoundService = false;

    protected PersonalPageService mPersonalPageService;
    /**
     * Read in onDestroy to decide between cancelling the verification and restarting the service.
     */
    protected boolean isVerifySuccess = false;
    protected boolean isM2P = false;
    protected boolean isBackupKey = false;
    protected boolean destroyByDoubleVerification = false;
    protected boolean isWhiteTheme = false;
    /**
     * Feature level reported by the package manager in onCreate; it stays -1 until then.
     */
    protected int levelPrivatemode=-1;
    private boolean isFocusChanged = false;

    protected static final String KEY_NUM_WRONG_ATTEMPTS = "num_wrong_attempts";

    private int rotateState;
    private int isDefault = -1;

    /**
     * Shared with the subclasses and stored both in the Bundle and in preferences, so the count
     * survives both recreation and a fresh launch.
     */
    protected int mNumWrongConfirmAttempts = 0;

    /**
     * With BIND_AUTO_CREATE the service is created if it is not running; mPersonalPageService
     * stays null until onServiceConnected arrives asynchronously.
     */
    protected void doBindService() {
        bindService(new Intent(this, PersonalPageService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBoundService = true;
    }

    protected void doUnbindService() {
        if (mIsBoundService) {
            unbindService(mServiceConnection);
            mIsBoundService = false;
        }
    }

    /**
     * On connect, the binder is cast to LocalBinder and this activity is registered with the
     * service. On disconnect, the reference is cleared so that requestPrivateModeOn logs an error
     * instead of calling the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            PersonalPageLog.d(TAG, "PersonalPageService disconnected");
            mPersonalPageService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            PersonalPageLog.d(TAG, "PersonalPageService connected");
            mPersonalPageService = ((PersonalPageService.LocalBinder) service)
                    .getService();
            mPersonalPageService.setPersonalPageServiceActivity(PersonalPageServiceActivity.this);
        }
    };

    /**
     * The success flag and the counter reset happen only while the service is bound; the reset
     * means the next onPause stores 0. The keypad is hidden in either case.
     */
    protected void requestPrivateModeOn() {
        if (mPersonalPageService != null) {
            isVerifySuccess = true;
            mNumWrongConfirmAttempts = 0;
            mPersonalPageService.onFinishUserVerification();
        } else {
            PersonalPageLog.e(TAG, "PersonalPageService is null");
        }
        hideVirtualKeypad();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersonalPageLog.i(TAG, "==onCreate()==");

        KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		Window win = getWindow();
        levelPrivatemode = getPackageManager().getSystemFeatureLevel("com.sec.feature.secretmode_service");
        isWhiteTheme = PersonalPageService.getIsWhiteTheme();
        // setTheme and requestWindowFeature must run before the subclass calls setContentView
        // after super.onCreate. In portrait the window draws behind a transparent status bar; in
        // landscape it goes full screen.
        if(isWhiteTheme){
           super.setTheme(R.style.PrivateModeActivityThemeWhite);
           requestWindowFeature(Window.FEATURE_NO_TITLE);
           if(isPortrait()){
           win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // for drawing status bar
           win.setStatusBarColor(Color.TRANSPARENT); // for drawing status bar
           win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
             }else{

           win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
             }

        }else{
           super.setTheme(R.style.PrivateModeActivityTheme);
        }
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.multiWindowFlags |= 0x40;
        win.setAttributes(lp);
        // While the keyguard is locked, these flags show the screen over it and dismiss it, so
        // verification can be reached from the lock screen.
        if (kgm != null && kgm.isKeyguardLocked()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        doBindService();

        isM2P = getIntent().getBooleanExtra("M2P", false);
        int isFingerReset = Settings.Secure.getInt(getApplicationContext(
                ).getContentResolver(), "finger_reset_change", 0);
        // Both conditions must hold: a FINGERPRINT extra of true with finger_reset_change at 0
        // still gives false.
        isBackupKey = getIntent().getBooleanExtra("FINGERPRINT", false) &&
                isFingerReset == 2;

        rotateState = getScreenOrientation();

        // Asks the window manager to deliver the app-switch key to this component while it is in
        // the foreground.
        disableSystemKey();
        isDefault = 0;

        // A saved Bundle is read first, because it belongs to this screen's own recreation;
        // otherwise the preference value is used, defaulting to 0.
        if (savedInstanceState != null) {
            mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
            PersonalPageLog.i(TAG, "onCreate: mNumWrongConfirmAttempts - savedInstanceStates ," + mNumWrongConfirmAttempts);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            mNumWrongConfirmAttempts = sharedPreferences.getInt(KEY_NUM_WRONG_ATTEMPTS, 0);
            PersonalPageLog.i(TAG, "onCreate: mNumWrongConfirmAttempts " +
                    mNumWrongConfirmAttempts);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PersonalPageLog.i(TAG, "==onPause()==");

        // Saving here lets a later launch with no Bundle pick up the same count.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPreferences.edit().putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts)
                .apply();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
        PersonalPageLog.i(TAG, "==onSaveInstanceState== mNumWrongConfirmAttempts :" + mNumWrongConfirmAttempts);
    }

    protected int getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    protected boolean isPortrait() {
        return Configuration.ORIENTATION_PORTRAIT == getScreenOrientation();
    }

    @Override
    protected void onDestroy() {
        PersonalPageLog.e(TAG, "==onDestroy()==");
        // In M2P mode without success, the verification is cancelled unless this destroy comes
        // from a rotation in a non-fingerprint subclass or destroyByDoubleVerification is set; &&
        // binds tighter than ||. For example, rotating an M2P PIN screen skips the cancel, while
        // leaving it in the same orientation cancels.
        if (isM2P && !isVerifySuccess && mPersonalPageService != null) {
            if (rotateState != getScreenOrientation()
                    && !(PersonalPageServiceActivity.this instanceof PersonalPageModeFingerprint)
                    || destroyByDoubleVerification == true) {
                PersonalPageLog.d(TAG, "onDestroy_Skip_cancelVerfiyUser");
            } else { // Cancel only M2P case.
                mPersonalPageService.cancelVerifyByUser();
            }
        }

       // Runs before doUnbindService because it needs the bound service; it records for the owner
       // user whether private storage is at least mounted.
       if (mPersonalPageService != null) {
            Settings.System.putIntForUser(getContentResolver(), 
                "personal_mode_enabled", 
                    mPersonalPageService.isPrivateStorageAtLeastMounted()
                        ? PersonalPageConfig.DB_PRIVATE_MODE_ON : PersonalPageConfig.DB_PRIVATE_MODE_OFF,
                    UserHandle.USER_OWNER);
        }

        doUnbindService();
        super.onDestroy();

        // After a successful non-M2P verification, the service is started by explicit component
        // once the activity has torn down.
        if (isVerifySuccess && !isM2P) {
            Intent intent = new Intent("com.samsung.android.personalpage.action.START_SERVICE");
            intent.setClassName("com.samsung.android.personalpage.service",
                    "com.samsung.android.personalpage.service.PersonalPageService");
            startService(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        PersonalPageLog.e(TAG, "==onWindowFocusChanged== : " + hasFocus);
        isFocusChanged = hasFocus;
        if (!(this instanceof PersonalPageModeFingerprint)) {
            if (mPersonalPageService != null) {
                Settings.System.putIntForUser(getContentResolver(), 
                    "personal_mode_enabled", 
                        mPersonalPageService.isPrivateStorageAtLeastMounted()
                            ? PersonalPageConfig.DB_PRIVATE_MODE_ON : PersonalPageConfig.DB_PRIVATE_MODE_OFF,
                        UserHandle.USER_OWNER);
            }

            // Except in PersonalPageModeFingerprint, any loss of focus, for example to another
            // window, hides the keypad and finishes the screen, abandoning the verification.
            if (hasFocus == false) {
                hideVirtualKeypad();
                finish();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        PersonalPageLog.e(TAG, "==onStop==");


        super.onStop();
    }

    /**
     * Does nothing when no view has focus or the input method service is unavailable.
     */
    protected void hideVirtualKeypad() {
        InputMethodManager immi = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();

        if (view != null && immi != null) {
            immi.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks the window manager whether it will route the key to this component; a RemoteException
     * is logged and reported as false.
     */
    private boolean requestSystemKeyEvent(int keyCode, boolean isInForeground) {

        IWindowManager windowmanager = IWindowManager.Stub.asInterface(ServiceManager
                .getService("window"));
        try {
            return windowmanager.requestSystemKeyEvent(keyCode, getComponentName(),
                    isInForeground);
        } catch (RemoteException e) {
            PersonalPageLog.d(TAG, "requestSystemKeyEvent - " + e);
        }
        return false;
    }

    /**
     * The broadcast is sticky, so receivers registered later still get it.
     */
    protected void sendBroadcastForPrivateFinger() {
        PersonalPageLog.i(TAG, "sendBroadcastForPrivateFinger");
        
        Intent intent = new Intent("com.samsung.android.intent.action.PRIVATE_MODE_FINGER_RESET");
        getApplicationContext().sendStickyBroadcast(intent);
    }

    private void disableSystemKey() {
        requestSystemKeyEvent(KeyEvent.KEYCODE_APP_SWITCH, true);
    }

    protected boolean isSupportPatternBackupPin() {
        return false;
    }

    /**
     * Lockouts happen only at exact counts: 5 uses FAILED_ATTEMPT_TIMEOUT_MS, 10 to 13 step
     * through the 1, 5, 10 and 30 minute values, and 14 or more use the 60 minute value. Every
     * other count, for example 7, returns 0, which means no lockout. From 10 on, each failure
     * locks again.
     */
    protected long getFailedAttemptTimeOutMS() {
        long timeout_ms = 0;

        if (mNumWrongConfirmAttempts == 5) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_MS;
        } else if (mNumWrongConfirmAttempts == 10) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_1_MIN;
        } else if (mNumWrongConfirmAttempts == 11) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_5_MIN;
        } else if (mNumWrongConfirmAttempts == 12) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_10_MIN;
        } else if (mNumWrongConfirmAttempts == 13) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_30_MIN;
        } else if (mNumWrongConfirmAttempts >= 14) {
            timeout_ms = PersonalPageConfig.FAILED_ATTEMPT_TIMEOUT_60_MIN;
        }

       PersonalPageLog.d(TAG, "isBlockAttemps -mNumWrongConfirmAttempts : " +
                mNumWrongConfirmAttempts + ", timeout_sec : " + timeout_ms / 1000);

        return timeout_ms;
    }
}
