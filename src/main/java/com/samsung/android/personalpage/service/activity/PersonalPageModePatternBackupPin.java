/*
 * Asks for a numeric backup PIN instead of the pattern and enforces the same lockout. The PIN is
 * checked when the keyboard reports Done or Enter; a correct PIN calls requestPrivateModeOn and
 * clears the stored deadline, a wrong one starts a lockout or shows the try-again stage. The
 * deadline uses the same preference key as the pattern screen, so a lockout set on either screen
 * is kept by the other, and onResume restarts the countdown from it. While locked out an input
 * filter that rejects all text is installed, and the countdown's onFinish swaps in a 16-character
 * length filter.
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

public class PersonalPageModePatternBackupPin extends PersonalPageServiceActivity{

	public static final String TAG = "PersonalPageModePatternBackupPin";
	/**
	 * Bundle key that keeps the typed PIN across recreation.
	 */
	private final String BACKPIN_INPUT_TEXT = "backpin_input_text";

	/**
	 * Same key as the pattern screen, holding an elapsedRealtime deadline in milliseconds, or 0
	 * when there is no lockout.
	 */
	final private String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline";

	public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

	private enum Stage {
	    NeedToUnlock, NeedToUnlockWrong, LockedOut
	}

	private Context mContext;
	private CharSequence mHeaderText, mHeaderWrongText;
	private TextView mPasswordText;
	private TextView mSubtextView;

	private EditText mEtPassword;

	private LockPatternUtils mLockPatternUtils;

	private CountDownTimer mCountdownTimer;

    @Override
	public void onCreate(Bundle savedInstanceStates){
    	super.onCreate( savedInstanceStates);

    	mContext = this;

		setContentView(R.layout.private_mode_pin);
		if( !isBackupKey ) {
		    mSubtextView = (TextView)findViewById(R.id.backupkeySubText);
		    mSubtextView.setVisibility(View.GONE);
		}

		mPasswordText = (TextView) findViewById(R.id.typingverifyTitleText);
		mPasswordText.setText(R.string.pattern_backuppin);

		mEtPassword = (EditText) findViewById(R.id.typingverifyEditText);
		// Numeric password input with masked characters.
		mEtPassword.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
		mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mEtPassword.requestFocus();

    	getIntent();
    }


	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Restores the typed PIN and puts the cursor after its last character.
		mEtPassword.setText(savedState.getCharSequence(BACKPIN_INPUT_TEXT));
		mEtPassword.setSelection(mEtPassword.length());
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putCharSequence(BACKPIN_INPUT_TEXT,mEtPassword.getText());
		PersonalPageLog.i(TAG,"onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy(){
		PersonalPageLog.i(TAG, "destroy() : " + this);

	    mLockPatternUtils = null;
		mContext = null;
		// Cancels the countdown so its ticks no longer touch this screen's views after it is
		// destroyed.
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();

		super.onDestroy();
	}

	/**
	 * An empty field is ignored, with no check and no wrong-attempt count.
	 */
	protected void verifyBackupPinAndMountSecretBox() {
		String pin = mEtPassword.getText().toString();

		if(pin.length() != 0) {

			mLockPatternUtils = new LockPatternUtils(mContext);

			// The PIN is passed with a null pattern and the BackupPin mode, checked against the
			// current user.
			if (mLockPatternUtils.checkPrivateModePassword(pin, null, LockPatternUtils.SecPrivateMode.BackupPin, ActivityManager.getCurrentUser())) {

				PersonalPageLog.i(TAG, "Verify Backup PIN success");
				if(isBackupKey)
				{
					sendBroadcastForPrivateFinger();
				}
				requestPrivateModeOn();

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Writing 0 to the shared key ends any lockout, on the pattern screen as well.
				sharedPreferences.edit().putLong(PREF_ATTEMPT_DEADLINE, 0L).apply(); //clear deadline
			} else {
				PersonalPageLog.i(TAG, "Verify Backup PIN fail");
				mNumWrongConfirmAttempts++;

				// With a positive timeout every wrong PIN starts a lockout; otherwise the field is
				// cleared and the try-again text shown.
				if(getFailedAttemptTimeOutMS() > 0) {
				    final long deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS();
				    setDeadline(deadline);
				    handleAttemptLockout(deadline);
				} else {
                    updateStage(Stage.NeedToUnlockWrong);
				}
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		final long deadline = getDeadline();
		// A stored deadline still in the future brings back the lockout with only the time left.
		if( deadline != 0 && deadline > SystemClock.elapsedRealtime()) {
		    handleAttemptLockout(deadline);
		}

	    if(mEtPassword != null) {
	    	// Done from the soft keyboard and a hardware Enter key both submit the PIN; returning
	    	// true consumes every editor action.
	    	mEtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    	@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

	    			PersonalPageLog.i(TAG, "onEditorAction, actionID =" + actionId);

		    		if (actionId == EditorInfo.IME_ACTION_DONE) {
		    			verifyBackupPinAndMountSecretBox();
					}
		    		else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		    			verifyBackupPinAndMountSecretBox();
		            }
		    		return true;
		        }
		    });
	    }
	}


	  private void handleAttemptLockout(long elapsedRealtimeDeadline) {
          updateStage(Stage.LockedOut);
          long elapsedRealtime = SystemClock.elapsedRealtime();
          // Cancelling first keeps one countdown at a time, so two timers never write the title
          // text.
          if (mCountdownTimer != null)
              mCountdownTimer.cancel();
          mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {

              @Override
              public void onTick(long millisUntilFinished) {
                  // Same text as on the pattern screen, e.g. 125 s left shows 3 minutes, 45 s
                  // shows 45 seconds, and 0 s leaves the text as it is.
                  final int secondsCountdown = (int) (millisUntilFinished / 1000);
                  if (secondsCountdown == 1) {
                      mPasswordText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempt_footer));
                  } else if (secondsCountdown > 1 && secondsCountdown <= 60) {
                      mPasswordText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsCountdown));
                  } else if (secondsCountdown > 0 && secondsCountdown > 60) {
                      mPasswordText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer_min, secondsCountdown % 60 == 0 ? secondsCountdown / 60 : secondsCountdown / 60 + 1));
                  }
              }

              @Override
              public void onFinish() {
                  updateStage(Stage.NeedToUnlock);
                  // Replaces the blocking filter with a 16-character limit so input works again.
                  normalInputFilter[0] = new InputFilter.LengthFilter(16);
                  mEtPassword.setFilters(normalInputFilter);
              }
          }.start();
      }


      private static final InputFilter[] normalInputFilter = new InputFilter[1];
      // Rejects every input while locked out.
      private static final InputFilter[] blockInputFilter = { new InputFilter() {
          @Override
          public CharSequence filter(CharSequence source, int start,
                  int end, Spanned dest, int dstart, int dend) {
              // Returning an empty string for every change rejects all typed or pasted text.
              return "";
          }
      }};

      /**
       * Sets the title text for each stage; on NeedToUnlock the input filter is left unchanged,
       * since onFinish restores it.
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
                  // Clearing the text first and then installing the blocking filter leaves the
                  // field empty for the whole lockout.
                  mEtPassword.setFilters(blockInputFilter);
                  break;
          }
      }

      /**
       * Same check as on the pattern screen: a stored deadline more than one timeout ahead becomes
       * 0 when no PIN was wrong here, else now plus one timeout, and is written back.
       */
      private long getDeadline() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long deadline = sharedPreferences.getLong(PREF_ATTEMPT_DEADLINE, 0L);

        // Is deadline in wrong range?
        if(deadline > SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS()) {
            PersonalPageLog.i(TAG, "Wrong PIN deadline is detected.");

            if(mNumWrongConfirmAttempts == 0) {
                PersonalPageLog.i(TAG, "Deadline PIN initialize");
                deadline = 0L;    //initialize
            } else {
                PersonalPageLog.i(TAG, "Assign new PIN deadline");
                deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS(); //assign new one
            }
            setDeadline(deadline);
        }

        return deadline;
      }

      private void setDeadline(long deadline) {
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
          sharedPreferences.edit().putLong(PREF_ATTEMPT_DEADLINE, deadline).apply();
      }
}
