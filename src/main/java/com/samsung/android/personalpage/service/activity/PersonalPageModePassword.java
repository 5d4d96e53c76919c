/*
 * Shows a password field for turning on the personal page mode and checks the entry against either
 * the fingerprint backup password or the private mode password, chosen by the FINGERPRINTPWD
 * intent extra. A correct entry turns the mode on through the inherited requestPrivateModeOn. A
 * wrong one counts an attempt and, when the inherited timeout is positive, stores an
 * elapsedRealtime deadline in default shared preferences and blocks input behind a CountDownTimer.
 * onResume re-reads that deadline, so a lockout survives leaving and reopening the screen, and
 * attaches the keyboard action that triggers verifyPassword.
 */
package com.samsung.android.personalpage.service.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.samsung.android.personalpage.service.R;
import com.samsung.android.personalpage.service.util.PersonalPageLog;

public class PersonalPageModePassword extends PersonalPageServiceActivity {
    public final static String TAG = "PersonalPageModePassword";
    /**
     * Same key that PersonalPageModeFingerprint reads for the password backup type, so its
     * onResume also sees this lockout.
     */
    private final String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline_passwd";

    private boolean isBackupPwd = false;

    private EditText mEtPassword;
    private TextView mPasswordText;
    private TextView mSubtextView;
    private Context mContext;
    private LockPatternUtils mLockPatternUtils;
    /**
     * At most one timer runs: handleAttemptLockout cancels the old one before starting another,
     * and onDestroy cancels it so no tick updates views after the activity is gone.
     */
    private CountDownTimer mCountdownTimer;

    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    private static final String PASSWORD_INPUT_TEXT = "password_input_text";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.private_mode_typingverify);

        // isBackupKey is inherited and read after super.onCreate; the backup subtext stays visible
        // only when it is true.
        if (!isBackupKey) {
            mSubtextView = (TextView) findViewById(R.id.backupkeySubText);
            mSubtextView.setVisibility(View.GONE);
        }

        isBackupPwd = getIntent().getBooleanExtra("FINGERPRINTPWD", false);

        mPasswordText = (TextView)findViewById(R.id.typingverifyTitleText);
        mPasswordText.setText(R.string.password_help_text);

        mEtPassword = (EditText)findViewById(R.id.typingverifyEditText);
        mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mEtPassword.requestFocus();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState){
        // Restores the saved entry and puts the cursor after its last character; mEtPassword is
        // already set because onCreate runs before this callback.
        mEtPassword.setText(savedState.getCharSequence(PASSWORD_INPUT_TEXT));
        mEtPassword.setSelection(mEtPassword.length());

        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence(PASSWORD_INPUT_TEXT, mEtPassword.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        PersonalPageLog.d(TAG, "destroy() : " + this);
        mLockPatternUtils = null;
        mContext = null;
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
        super.onDestroy();
    }

    protected void verifyPassword() {
        String entry = mEtPassword.getText().toString();

        // An empty entry is ignored and is not counted as an attempt.
        if (entry.length() == 0) {
            return;
        }

        mLockPatternUtils = new LockPatternUtils(mContext);
        // The fingerprint backup password and the private mode password are checked by different
        // LockPatternUtils calls, and both branches handle success and failure the same way.
        if (isBackupPwd) {
            if(mLockPatternUtils.checkFingerprintPassword(
                    entry, ActivityManager.getCurrentUser())){
                PersonalPageLog.i(TAG, "Verify password success");

                // When this screen was reached as a backup key, the broadcast goes out before the
                // mode is turned on.
                if (isBackupKey) {
                    sendBroadcastForPrivateFinger();
                }

                requestPrivateModeOn();
            } else {
                PersonalPageLog.i(TAG, "Verify password fail");
                // Example: with a timeout of 30000 ms at elapsedRealtime 50000, the deadline 80000
                // is stored and a 30-second countdown starts. With a timeout of 0, only the
                // try-again text appears and the field is cleared.
                mNumWrongConfirmAttempts++;
                if (getFailedAttemptTimeOutMS() > 0) {
                    long deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS();
                    setDeadline(deadline);
                    handleAttemptLockout(deadline);
                } else {
                    updateStage(Stage.NeedToUnlockWrong);
                }
            }
        } else {
            if (mLockPatternUtils.checkPrivateModePassword(entry, null,
                    LockPatternUtils.SecPrivateMode.Password, ActivityManager.getCurrentUser())) {
                PersonalPageLog.i(TAG, "Verify password success");

                if (isBackupKey) {
                    sendBroadcastForPrivateFinger();
                }

                requestPrivateModeOn();
            } else {
                PersonalPageLog.i(TAG, "Verify password fail");
                mNumWrongConfirmAttempts++;
                if (getFailedAttemptTimeOutMS() > 0) {
                    long deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS();
                    setDeadline(deadline);
                    handleAttemptLockout(deadline);
                } else {
                    updateStage(Stage.NeedToUnlockWrong);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the countdown for a lockout still in force, such as one set before the activity
        // was recreated.
        long deadline = getDeadline();
        if (deadline != 0 && deadline > SystemClock.elapsedRealtime()) {
            handleAttemptLockout(deadline);
        }

        if (mEtPassword != null) {
            // Set on every resume, replacing the previous listener. It returns true for every
            // action, so the keyboard never handles one itself. A done action, an Enter key event
            // or IME_NULL each trigger verifyPassword.
            mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    PersonalPageLog.i(TAG, "onEditorAction, actionID =" + actionId);
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        verifyPassword();
                    } else if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        verifyPassword();
                    } else if(actionId == EditorInfo.IME_NULL) {
                        verifyPassword();
                    }
                    return true;
                }
            });
        }
    }

    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        // Clears and blocks the field, then counts down to the deadline in one-second ticks,
        // writing the remaining time into mPasswordText.
        updateStage(Stage.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();

        mCountdownTimer = new CountDownTimer(
                elapsedRealtimeDeadline - elapsedRealtime,
                1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds are truncated: 1999 ms left shows as 1 second, and under 1000 ms nothing
                // is written. Example for the minute branch: 90 s gives 1 plus 1, so 2 minutes,
                // while 120 s gives exactly 2.
                int secondsCountdown = (int) (millisUntilFinished / 1000);

                if (secondsCountdown == 1) {
                    mPasswordText.setText(
                            getString(R.string.lockpattern_too_many_failed_confirmation_attempt_footer));

                } else if (secondsCountdown > 1 && secondsCountdown <= 60) {
                    mPasswordText.setText(getString(
                                    R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                                    secondsCountdown)
                    );
                } else if (secondsCountdown > 0 && secondsCountdown > 60) {
                    // remaining time shown in whole minutes, rounded up
                    mPasswordText.setText(getString(
                            R.string.lockpattern_too_many_failed_confirmation_attempts_footer_min,
                            secondsCountdown%60 == 0 ? secondsCountdown/60 : secondsCountdown/60 + 1)
                    );
                }
            }

            @Override
            public void onFinish() {
                 // Once the lockout is over, the title resets and the blocking filter is replaced
                 // by a 16-character limit; normalInputFilter is a static array, so this
                 // assignment is shared by every instance.
                 updateStage(Stage.NeedToUnlock);
                 normalInputFilter[0] = new InputFilter.LengthFilter(16);
                 mEtPassword.setFilters(normalInputFilter);
            }
        }.start();
    }

    /**
     * Returns an empty replacement for every edit, so nothing can be typed or pasted during a
     * lockout.
     */
    private static final InputFilter[] blockInputFilter = new InputFilter[] {
        new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                return "";
            }
        }
    };

    private static final InputFilter[] normalInputFilter = new InputFilter[1];

    /**
     * LockedOut leaves the title alone because the countdown's ticks overwrite it every second.
     */
    private void updateStage(Stage stage) {
        switch(stage) {
            case NeedToUnlock:
                mPasswordText.setText(R.string.password_help_text);
                break;
            case NeedToUnlockWrong:
                mPasswordText.setText(R.string.password_help_text_try_again);
                mEtPassword.setText("");
                break;
            case LockedOut:
                mEtPassword.setText("");
                mEtPassword.setFilters(blockInputFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Same correction as in PersonalPageModeFingerprint, but with getFailedAttemptTimeOutMS as the
     * threshold. A stored deadline more than one timeout ahead of now, as after a reboot resets
     * elapsedRealtime, becomes 0 if no wrong attempts are counted, or now plus the timeout
     * otherwise, and is written back.
     */
    private long getDeadline() {
        long deadline = 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        deadline = sharedPreferences.getLong(PREF_ATTEMPT_DEADLINE, 0);

        if (deadline > (SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS())) {
            PersonalPageLog.i(TAG, "Wrong PASSWORD deadline is detected.");
            if (mNumWrongConfirmAttempts == 0) {
                PersonalPageLog.i(TAG, "Deadline PASSWORD initialize");
                deadline = 0;
            } else {
                PersonalPageLog.i(TAG, "Assign new PASSWORD deadline");
                deadline = (SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS());
            }
            setDeadline(deadline);
        }

        return deadline;
    }

    private void setDeadline(long deadline) {
       SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
       sharedPreferences.edit().putLong(PREF_ATTEMPT_DEADLINE, deadline).apply();
    }

    /**
     * NeedToUnlock and NeedToUnlockWrong differ in the title text and in whether the field is
     * cleared; LockedOut clears the field and blocks input.
     */
    private enum Stage {
        NeedToUnlock,
        NeedToUnlockWrong,
        LockedOut
    }
}
