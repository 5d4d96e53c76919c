/*
 * Shows a pattern grid that unlocks private mode and enforces a timed lockout after wrong entries.
 * onCreate builds the views and the backup PIN button, then initPatternView attaches
 * mSecretLockPatternListener to the grid, so each finished pattern is checked through
 * LockPatternUtils for the current user. A correct pattern calls requestPrivateModeOn; a wrong one
 * either shows the wrong stage and clears the grid after a delay, or stores a lockout deadline and
 * starts handleAttemptLockout. The deadline is kept in default shared preferences as an
 * elapsedRealtime value, so onResume can restart the countdown that onPause cancels, and
 * updateStage sets the header text and whether the grid takes input for each Stage.
 */
package com.samsung.android.personalpage.service.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.GeneralUtil;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;
import com.samsung.android.personalpage.service.R;
import com.samsung.android.personalpage.service.util.PersonalPageLog;

import java.util.List;

public class PersonalPageModePattern extends PersonalPageServiceActivity {

    public static final String PACKAGE = "com.samsung.android.personalpage.service";
    public static final String HEADER_TEXT = PACKAGE + ".SecretModePattern.header";
    public static final String HEADER_WRONG_TEXT = PACKAGE + ".SecretModePattern.header_wrong";
    public static final String FOOTER_TEXT = PACKAGE + ".SecretModePattern.footer";
    public static final String FOOTER_WRONG_TEXT = PACKAGE + ".SecretModePattern.footer_wrong";

    private static final String TAG = "PersonalPageModePattern";

    private static final String EXTRA_KEY_PASSWORD = "password";

    private Context mContext;

    private int isPatternimage = 0;

    // How long a wrong pattern stays on screen before it is cleared.
      private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

      /**
       * Preference key for the lockout deadline, in SystemClock.elapsedRealtime milliseconds, with
       * 0 meaning no lockout; the backup PIN screen reads and writes the same key in the same
       * default preferences, so a lockout set on one screen holds on the other.
       */
      final private String PREF_ATTEMPT_DEADLINE = "pref_attempt_deadline";

      // Pattern input button left/right side spacing adjusting
      private static final int RIGHT_MARGIN_WITH_BACKUP_PIN = 86;
      private static final int RIGHT_MARGIN_WITHOUT_BACKUP_PIN = 14;

      /**
       * Screen states handled by updateStage: normal entry, entry after a wrong pattern, and
       * locked out with the grid disabled.
       */
      private enum Stage {
          NeedToUnlock, NeedToUnlockWrong, LockedOut
      }

      private ImageButton imgbtn;
      private TextView subtextView;
      private LockPatternUtils mLockPatternUtils;
      private LockPatternView mLockPatternView;
      private CountDownTimer mCountdownTimer;
      private TextView mInfoTextView;

      private CharSequence mHeaderText, mHeaderWrongText;

      boolean mIsVerificationMode = false;
      private boolean isTablet = false;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          mContext = this;

          isTablet = GeneralUtil.isTablet();

          super.setTheme(R.style.PatternUnlockTheme);

          setContentView(R.layout.private_mode_pattern);
          isTablet = GeneralUtil.isTablet();
          imgbtn = (ImageButton)findViewById(R.id.patternimageButtonPW);

          // Without a backup key the sub text is removed from the layout, so it takes no space.
          if( !isBackupKey ) {
              subtextView = (TextView) findViewById(R.id.backupkeySubText);
              subtextView.setVisibility(View.GONE);
          }

          if(imgbtn != null) {
              // The button switches to the backup PIN screen, passing the current deadline so the
              // PIN screen knows the lockout, and then closes this screen.
              imgbtn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(final View v) {
                      Intent intent = new Intent();
                      intent.setClass(mContext, PersonalPageModePatternBackupPin.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_ACTIVITY_SINGLE_TOP
                              | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                      intent.putExtra("M2P", isM2P);
                      intent.putExtra("lock_out_time", getDeadline());
                      intent.putExtra("FINGERPRINT", isBackupKey);

                      startActivity(intent);
                      isM2P = false;

                      finish();
                  }
              });

              // The button stays hidden until handleAttemptLockout shows it during a lockout.
              imgbtn.setVisibility(View.GONE);
          }

          mLockPatternUtils = new LockPatternUtils(this);

          Intent intent = getIntent();
          if(intent != null) {
              mIsVerificationMode = true;
          }

          // initPatternView needs mLockPatternUtils, so it must run after the line that creates
          // it.
          initPatternView(savedInstanceState);

          if(imgbtn != null) {
              imgbtn.setVisibility(View.GONE);
          }
      }

      @Override
      public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);
      }

      @Override
      public void onPause() {
          super.onPause();

          if (mCountdownTimer != null)
              mCountdownTimer.cancel();
      }

      @Override
      public void onResume() {
          super.onResume();

          final long deadline = getDeadline();
          // A stored deadline still in the future means a lockout was running when the screen was
          // paused or left, so the countdown is rebuilt for the time left.
          if (deadline != 0 && deadline > SystemClock.elapsedRealtime()) {
              handleAttemptLockout(deadline);
          }else if (mLockPatternView != null && !mLockPatternView.isEnabled()){
              mNumWrongConfirmAttempts = 0;
              updateStage(Stage.NeedToUnlock);
              mLockPatternView.clearPattern();
          }
      }

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
          return true;
      }

      private void initPatternView(Bundle savedInstanceState)
      {
          PersonalPageLog.i(TAG, "initPatternView()");

          mLockPatternView = (LockPatternView) findViewById(R.id.secretPattern);
          mInfoTextView = (TextView) findViewById(R.id.patternTitleText);

          Intent intent = getIntent();
          if (intent != null) {
              // Header texts passed as extras replace the default help strings in updateStage; if
              // an extra is absent the field is null and the default is used.
              mHeaderText = intent.getCharSequenceExtra(HEADER_TEXT);
              mHeaderWrongText = intent.getCharSequenceExtra(HEADER_WRONG_TEXT);
          }

          mLockPatternView.setTactileFeedbackEnabled(mLockPatternUtils.isTactileFeedbackEnabled());
          mLockPatternView.setOnPatternListener(mSecretLockPatternListener);
          updateStage(Stage.NeedToUnlock);

          // When no private mode pattern is saved for the current user there is nothing to check,
          // so the screen closes at once with RESULT_OK; on a recreate with saved state this check
          // is skipped.
          if (savedInstanceState == null && !mLockPatternUtils.savedPrivateModePasswordExists(LockPatternUtils.SecPrivateMode.Pattern, ActivityManager.getCurrentUser())) {
              setResult(Activity.RESULT_OK);
              finish();
          }
      }

      /**
       * Check if current layout direction is RTL.
       */
      private boolean isRTL() {
          Configuration config = getResources().getConfiguration();
          return (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
      }

      private LockPatternView.OnPatternListener mSecretLockPatternListener = new LockPatternView.OnPatternListener() {

          @Override
          public void onPatternStart() {
              // A new stroke cancels any pending delayed clear, so the new pattern is not wiped
              // while it is being drawn.
              mLockPatternView.removeCallbacks(mClearPatternRunnable);
          }

          @Override
          public void onPatternCleared() {
              mLockPatternView.removeCallbacks(mClearPatternRunnable);
          }

          @Override
          public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

          }

          @Override
          public void onPatternDetected(List<LockPatternView.Cell> pattern)
          {
              // The pattern is passed with a null password and the Pattern mode, checked against
              // the current user.
              if (mLockPatternUtils.checkPrivateModePassword(null, pattern, LockPatternUtils.SecPrivateMode.Pattern, ActivityManager.getCurrentUser())) {
                  if(isBackupKey)
                  {
                      sendBroadcastForPrivateFinger();
                  }
                  try
                  {
                      PersonalPageLog.i(TAG, "pattern verification is successful");
                      requestPrivateModeOn();
                  }
                  catch (Exception e)
                  {
                      // A failure while switching modes is only logged; the screen stays open.
                      PersonalPageLog.d(TAG, "Exception, mode change is fail" + e);
                  }
              } else {
                  mNumWrongConfirmAttempts++;

                  // Too short a pattern, or a timeout of 0 or less, only marks the entry wrong;
                  // otherwise a single wrong pattern starts a lockout lasting
                  // getFailedAttemptTimeOutMS from now.
                  if (pattern.size() < LockPatternUtils.MIN_LOCK_PATTERN_SIZE || getFailedAttemptTimeOutMS() <= 0) {
                      updateStage(Stage.NeedToUnlockWrong);
                      postClearPatternRunnable();
                  } else { //update deadline
                      // The deadline is stored before the countdown starts, so getDeadline in
                      // onResume can restore it.
                      final long deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS();
                      setDeadline(deadline);
                      handleAttemptLockout(deadline);
                  }
              }
          }
      };

      private Runnable mClearPatternRunnable = new Runnable() {
          @Override
          public void run() {
              mLockPatternView.clearPattern();
          }
      };

      /**
       * Clear the pattern after a short delay.
       */
      private void postClearPatternRunnable() {
          // Removing first means at most one clear is pending, and the delay restarts from the
          // latest wrong pattern.
          mLockPatternView.removeCallbacks(mClearPatternRunnable);
          mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
      }

      /**
       * Shows the backup PIN button if supported, disables the grid, and counts down once per
       * second to the deadline, then returns to normal entry.
       */
      private void handleAttemptLockout(long elapsedRealtimeDeadline) {
          imgbtn = (ImageButton) findViewById(R.id.patternimageButtonPW);
          if(isSupportPatternBackupPin()) {
              imgbtn.setVisibility(View.VISIBLE);
          }
          updateStage(Stage.LockedOut);
          long elapsedRealtime = SystemClock.elapsedRealtime();
          // The length is measured from now, so a deadline restored in onResume gives only the
          // time that is left.
          mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {

              @Override
              public void onTick(long millisUntilFinished) {
                  // Seconds are truncated, e.g. 125000 ms left gives 125.
                  final int secondsCountdown = (int) (millisUntilFinished / 1000);
                  if (secondsCountdown == 1) {
                      mInfoTextView.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempt_footer));
                  } else if (secondsCountdown > 1 && secondsCountdown <= 60) {
                      mInfoTextView.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsCountdown));
                  } else if (secondsCountdown > 0 && secondsCountdown > 60) {
                      // Above 60 seconds the text shows minutes rounded up: 125 s gives 125 % 60 =
                      // 5, so 125 / 60 + 1 = 3 minutes, while 120 s gives exactly 2; when 0 s
                      // remain no branch matches and the text is left as it is.
                      mInfoTextView.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer_min, secondsCountdown % 60 == 0 ? secondsCountdown / 60 : secondsCountdown / 60 + 1));
                  }
              }

              @Override
              public void onFinish() {
                  updateStage(Stage.NeedToUnlock);
                  // Hides the button that the lockout showed, since input is allowed again.
                  imgbtn.setVisibility(View.GONE);
              }
          }.start();
      }

      private void updateStage(Stage stage) {
          // Header text comes from the intent extra when one was given, else from the default
          // string.
          switch (stage) {
              case NeedToUnlock:
                  if (mHeaderText != null) {
                      mInfoTextView.setText(mHeaderText);
                  } else {
                      mInfoTextView.setText(R.string.pattern_help_text);
                  }
                  mLockPatternView.setEnabled(true);
                  mLockPatternView.enableInput();
                  break;

              case NeedToUnlockWrong:
                  if (mHeaderWrongText != null) {
                      mInfoTextView.setText(mHeaderWrongText);
                  } else {
                      mInfoTextView.setText(R.string.pattern_help_text_try_again);
                  }
                  // Marks the drawn pattern as wrong while keeping input on, so the user can try
                  // again at once.
                  mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                  mLockPatternView.setEnabled(true);
                  mLockPatternView.enableInput();
                  break;

              case LockedOut:
                  mLockPatternView.clearPattern();
                  // enabled = false means: disable input, and have the
                  // appearance of being disabled.
                  mLockPatternView.setEnabled(false);
                  break;
          }
      }

      /**
       * Reads the stored deadline and repairs it when it lies further ahead than one full timeout,
       * which a deadline saved before a reboot can do because elapsedRealtime starts again from
       * boot.
       */
      private long getDeadline() {
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
          long deadline = sharedPreferences.getLong(PREF_ATTEMPT_DEADLINE, 0L);

          // Is deadline in wrong range?
          if(deadline > SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS()) {
              PersonalPageLog.i(TAG, "Wrong deadline is detected.");

              // Example with a 30000 ms timeout and now at 10000: a stored 500000 exceeds 40000,
              // so it becomes 0 if there were no wrong attempts in this screen, else 40000.
              if(mNumWrongConfirmAttempts == 0) {
                  PersonalPageLog.i(TAG, "Deadline initialize");
                  deadline = 0L;    //initialize
              } else {
                  PersonalPageLog.i(TAG, "Assign new deadline");
                  deadline = SystemClock.elapsedRealtime() + getFailedAttemptTimeOutMS(); //assign new one
              }
              // The repaired value is written back, so later reads see it.
              setDeadline(deadline);
          }

          return deadline;
      }

      private void setDeadline(long deadline) {
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
          // apply writes asynchronously; the value is visible in the in-memory preferences at
          // once.
          sharedPreferences.edit().putLong(PREF_ATTEMPT_DEADLINE, deadline).apply();
      }
}
