/*
 * Runs the PIN entry screen for private mode: it checks the typed digits against the stored
 * private-mode PIN through LockPatternUtils and, on a match, asks the base activity to turn
 * private mode on. Each mismatch raises the inherited mNumWrongConfirmAttempts counter. When
 * getFailedAttemptTimeOutMS returns a nonzero lockout for the new count, a deadline on the
 * elapsedRealtime clock is saved in the default SharedPreferences, and a CountDownTimer blocks
 * input until that deadline passes. onResume reloads that deadline so a lockout carries on after
 * the screen is recreated, and it attaches the keyboard listener that starts verification.
 * updateStage switches the header text and input filters between the normal, wrong-entry and
 * locked-out states.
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

public class PersonalPageModePin extends PersonalPageServiceActivity {

    public static final String TAG = "PersonalPageModePin";
    /**
     * Preference key for the lockout deadline, in elapsedRealtime milliseconds; 0 means no lockout
     * is pending.
     */
    private final String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline_pin";

    /**
     * Bundle key that keeps the typed digits across recreation, for example on rotation.
     */
    private static final String PIN_INPUT_TEXT = "pin_input_text";
    /**
     * When this and mHeaderWrongText are null, updateStage falls back to the pin_help_text and
     * pin_help_text_try_again resources.
     */
    private CharSequence mHeaderText;
    private CharSequence mHeaderWrongText;
    private EditText mEtPassword;
    private TextView mPasswordText;
    private TextView mSubtextView;    
    private Context mContext;
    private LockPatternUtils mLockPatternUtils;

    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;
    private CountDownTimer mCountdownTimer;

    /**
     * Returns an empty replacement for every insertion, so no character can be typed; updateStage
     * installs it for the LockedOut stage.
     */
    private static final InputFilter[] blockInputFilter = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                        int end, Spanned dest, int dstart, int dend) {
                    return "";
                }
            }
    };

    /**
     * Single static slot that onFinish refills with a 16-character length filter, replacing the
     * blocking filter when a lockout ends.
     */
    private final static InputFilter[] normalInputFilter = new InputFilter[1];

    private static enum Stage {
        NeedToUnlock, NeedToUnlockWrong, LockedOut
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PersonalPageLog.d(TAG, "==onCreate==");
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.private_mode_pin);        

        // isBackupKey is set in super.onCreate, so the superclass call must come first; the
        // backup-key subtext is hidden unless the screen was opened for a fingerprint reset.
        if (!isBackupKey) {
            mSubtextView = (TextView) findViewById(R.id.backupkeySubText);
            mSubtextView.setVisibility(View.GONE);
        }

        mPasswordText = (TextView) findViewById(R.id.typingverifyTitleText);
        mPasswordText.setText(R.string.pin_help_text);
        mEtPassword = (EditText) findViewById(R.id.typingverifyEditText);
        // The number class with the password variation gives a numeric keypad, and the
        // transformation method masks the digits as they are typed.
        mEtPassword.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mEtPassword.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        mEtPassword.requestFocus();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // onCreate has already created mEtPassword by this point; the cursor is moved to the end
        // of the restored text so that typing continues from there.
        mEtPassword.setText(savedState.getCharSequence(PIN_INPUT_TEXT));
        mEtPassword.setSelection(mEtPassword.length());
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence(PIN_INPUT_TEXT, mEtPassword.getText());
        PersonalPageLog.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        PersonalPageLog.i(TAG, "destroy() : " + this);
        mLockPatternUtils = null;
        mContext = null;
        // Cancelling stops the pending ticks and onFinish from updating the views of a destroyed
        // activity.
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
        super.onDestroy();
    }
    
    /**
     * Ignores empty input. A match may broadcast the fingerprint-reset intent, then calls
     * requestPrivateModeOn, which also resets the counter. A mismatch either starts a lockout or
     * shows the try-again text, depending on the new count.
     */
    protected void verifyPinAndMountSecretBox() {
        String pin = mEtPassword.getText().toString();
        if (pin.length() != 0) {
            mLockPatternUtils = new LockPatternUtils(mContext);
            if (mLockPatternUtils.checkPrivateModePassword(pin, null,
                            LockPatternUtils.SecPrivateMode.PIN,
                            ActivityManager.getCurrentUser())) {
                PersonalPageLog.i(TAG, "Verify PIN success");
                if (isBackupKey) {
                    sendBroadcastForPrivateFinger();
                }
                requestPrivateModeOn();
            } else {
                PersonalPageLog.i(TAG, "Verify PIN fail");
                // The counter must rise before the timeout lookup, which keys off the new value:
                // the fifth failure makes the count 5, which maps to a nonzero timeout and locks;
                // the sixth makes it 6, which maps to 0 and only shows the try-again text.
                mNumWrongConfirmAttempts++;
                if (getFailedAttemptTimeOutMS() > 0) {
                    // The deadline uses time since boot, so changes to the wall clock do not
                    // shorten or extend the lockout.
                    long deadline = SystemClock.elapsedRealtime()
                            + getFailedAttemptTimeOutMS();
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
        PersonalPageLog.i(TAG, "onResume");

        // Resumes a lockout whose saved deadline is still in the future, for example when the
        // screen returns before the countdown ended.
        long deadline = getDeadline();
        if (deadline != 0 && deadline > SystemClock.elapsedRealtime()) {
            handleAttemptLockout(deadline);
        }

        if (mEtPassword != null) {
            // A new listener replaces the old one on every resume. A Done action, an Enter key
            // event or IME_NULL each start verification, and every editor action is reported as
            // handled.
            mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    PersonalPageLog.i(TAG, "onEditorAction, actionID =" + actionId);
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        verifyPinAndMountSecretBox();
                    } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        verifyPinAndMountSecretBox();
                    } else if (actionId == EditorInfo.IME_NULL) {
                        verifyPinAndMountSecretBox();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Moves to LockedOut, which clears and blocks the field, then replaces any running timer with
     * one that lasts the remaining milliseconds and ticks every second.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        updateStage(Stage.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
        mCountdownTimer = new CountDownTimer(
                elapsedRealtimeDeadline - elapsedRealtime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Footer text: exactly 1 second uses the singular string; 2 to 60 seconds show the
                // count; above 60 the count is rounded up to minutes, for example 61 s gives 1
                // plus a remainder, so 2 min, while 120 s gives exactly 2 min. A final tick under
                // one second leaves the text unchanged.
                int secondsCountdown = (int) (millisUntilFinished / 1000);
                if (secondsCountdown == 1) {
                    mPasswordText
                            .setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempt_footer));
                } else if (secondsCountdown > 1 && secondsCountdown <= 60) {
                    mPasswordText
                            .setText(getString(
                                    R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                                    secondsCountdown));
                } else if (secondsCountdown > 0 && secondsCountdown > 60) {
                    int minCountdown = (secondsCountdown % 60 == 0) ? secondsCountdown / 60
                            : (secondsCountdown / 60) + 1;
                    mPasswordText
                            .setText(getString(
                                    R.string.lockpattern_too_many_failed_confirmation_attempts_footer_min,
                                    minCountdown));
                }
            }

            @Override
            public void onFinish() {
                // The timer is finished, so we reset back to our
                // last good state.
                updateStage(Stage.NeedToUnlock);
                normalInputFilter[0] = new InputFilter.LengthFilter(16);
                mEtPassword.setFilters(normalInputFilter);
            }
        }.start();
    }    

    /**
     * NeedToUnlockWrong also clears the field. LockedOut clears and blocks the field but leaves
     * the header alone, because the countdown writes its own text.
     */
    private void updateStage(Stage stage) {        
        switch (stage) {
            case NeedToUnlock:
                if (mHeaderText != null) {
                    mPasswordText.setText(mHeaderText);
                } else {
                    mPasswordText.setText(R.string.pin_help_text);
                }
                break;
            case NeedToUnlockWrong:
                if (mHeaderWrongText != null) {
                    mPasswordText.setText(mHeaderWrongText);
                } else {
                    mPasswordText.setText(R.string.pin_help_text_try_again);
                }
                mEtPassword.setText("");
                break;
            case LockedOut:
                mEtPassword.setText("");
                mEtPassword.setFilters(blockInputFilter);
                break;
        }
    }

    /**
     * A saved deadline farther away than the current count allows, such as one kept from before
     * the boot clock restarted, is replaced: it is cleared when the count is 0, and otherwise
     * reset to a full timeout starting now. In both cases the replacement is saved again.
     */
    private long getDeadline() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        long deadline = sharedPreferences.getLong(PREF_ATTEMPT_DEADLINE, 0L);
        if (deadline > SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS()) {
            PersonalPageLog.i(TAG, "Wrong PIN deadline is detected.");
            if (mNumWrongConfirmAttempts == 0) {
                PersonalPageLog.i(TAG, "Deadline PIN initialize");
                deadline = 0L;
            } else {
                PersonalPageLog.i(TAG, "Assign new PIN deadline");
                deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS();
            }
            setDeadline(deadline);
        }

        return deadline;
    }

    /**
     * apply writes the value asynchronously, so the caller does not wait for storage.
     */
    private void setDeadline(long deadline) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPreferences.edit().putLong(PREF_ATTEMPT_DEADLINE, deadline)
                .apply();
    }
}
