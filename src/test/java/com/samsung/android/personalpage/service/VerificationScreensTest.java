/*
 * Robolectric tests of the private-mode verification screens: pattern, PIN, password, pattern
 * backup PIN and fingerprint. Each test saves a credential through the shared Host, opens the
 * disclaimer and launches the screen it leads to, feeds it entries, then checks whether the
 * private storage got mounted. Entries arrive through Host.type, through draw, which calls the
 * pattern view's listener directly, or through sense, which plays the sensor's side of the stub
 * FingerprintManager. Lockout state sits in the default SharedPreferences as the wrong-attempt
 * count and a per-screen-kind deadline in elapsed-realtime milliseconds. Tests set or read it
 * there, and advance the main looper's clock to let a lockout run out.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;
import com.samsung.android.personalpage.service.activity.PersonalPageModePassword;
import com.samsung.android.personalpage.service.activity.PersonalPageModePattern;
import com.samsung.android.personalpage.service.activity.PersonalPageModePatternBackupPin;
import com.samsung.android.personalpage.service.activity.PersonalPageModePin;

import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.personalpage.service.activity.PersonalPageModeFingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerificationScreensTest {
    /**
     * Cells are (row, column): the whole top row from left to right, then the centre cell. The
     * pattern tests save its bytes as the pattern credential and draw it back as the right entry.
     */
    private static final List<LockPatternView.Cell> PATTERN = Arrays.asList(LockPatternView.Cell.of(0, 0),
            LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 1));
    /**
     * JUnit builds a new test instance for every test method, so each test gets a Host of its own.
     */
    private final Host host = new Host();

    /**
     * Skips touch input. It takes the private mOnPatternListener registered on the secretPattern
     * view by reflection and hands it the whole cell list as a finished pattern, so the screen's
     * check runs as if a drag had just ended.
     */
    private static void draw(Activity screen, List<LockPatternView.Cell> pattern) {
        LockPatternView view = screen.findViewById(R.id.secretPattern);
        ReflectionHelpers.<LockPatternView.OnPatternListener>getField(view, "mOnPatternListener")
                .onPatternDetected(pattern);
    }

    /**
     * Text of a title TextView as a String, used to tell the help, try-again and lockout messages
     * apart.
     */
    private static String title(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theRightPatternTurnsThePrivateModeOn() {
        // Lock type 2 with a saved pattern opens the pattern screen, as the next assertion checks.
        host.saveCredential(2, "pattern", new String(LockPatternUtils.patternToByteArray(PATTERN)));
        host.showDisclaimer();
        Activity screen = host.launch();
        assertTrue(screen instanceof PersonalPageModePattern);
        draw(screen, PATTERN);
        host.idle();
        assertTrue(host.mounted());
        assertEquals(1, host.setting());
    }

    @Test
    public void theRightPasswordTurnsThePrivateModeOn() {
        host.saveCredential(4, "password", "secret");
        host.showDisclaimer();
        Activity screen = host.launch();
        assertTrue(screen instanceof PersonalPageModePassword);
        host.type(screen, "secret");
        assertTrue(host.mounted());
        assertEquals("1", Host.mode());
    }

    /**
     * Makes the fingerprint screen reachable. It declares the vendor fingerprint feature and makes
     * the shadow sensor report hardware and one enrolled fingerprint, which the stub
     * FingerprintManager reads in isSensorReady and getEnrolledFingers. It then stores the lock
     * type directly; types 5 to 8 all reach the fingerprint screen in these tests.
     */
    private Activity fingerprintScreen(int lockType) {
        shadowOf(host.app.getPackageManager()).setSystemFeature("com.sec.feature.fingerprint_manager_service", true);
        ShadowFingerprintManager sensor = Shadow.extract(host.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Settings.System.putInt(host.resolver, "personal_mode_lock_type", lockType);
        host.showDisclaimer();
        Activity screen = host.launch();
        assertTrue(screen instanceof PersonalPageModeFingerprint);
        return screen;
    }

    /**
     * Plays the sensor. onIdentifyResult hands an event with id 13 and the given result and status
     * to the client the screen passed to identifyWithDialog, then clears that client, so a screen
     * gets one result per dialog. With no dialog open, the event is dropped.
     */
    private void sense(int result, int status) throws Exception {
        com.samsung.android.fingerprint.FingerprintManager.onIdentifyResult(new FingerprintEvent(13, result, status));
        host.idle();
    }

    @Test
    public void aMatchingFingerTurnsThePrivateModeOn() throws Exception {
        fingerprintScreen(5);
        // Result 0 with status 0 is taken as a match: the storage is mounted and setting() reads
        // 1.
        sense(0, 0);
        assertTrue(host.mounted());
        assertEquals(1, host.setting());
    }

    @Test
    public void theFingerprintBackupPasswordTurnsThePrivateModeOn() throws Exception {
        // Saved as the fingerprint_password credential, the one
        // LockPatternUtils.checkFingerprintPassword compares against.
        host.saveCredential(5, "fingerprint_password", "backup");
        Activity fingerprint = fingerprintScreen(5);
        // The event (-1, 9) makes the fingerprint screen finish and ask for its backup screen,
        // which launch() then yields. That screen is a password screen with FINGERPRINTPWD set to
        // true, and it accepts "backup".
        sense(-1, 9);
        assertTrue(fingerprint.isFinishing());
        Activity screen = host.launch();
        assertTrue(screen instanceof PersonalPageModePassword);
        assertTrue(screen.getIntent().getBooleanExtra("FINGERPRINTPWD", false));
        host.type(screen, "backup");
        assertTrue(host.mounted());
    }

    /**
     * The stored lockout deadline in elapsed-realtime milliseconds, or 0 when the key is absent.
     */
    private long storedDeadline(String key) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getLong(key, 0);
    }

    /**
     * Milliseconds left of that lockout. For example, a deadline stored as 31000 read at
     * elapsedRealtime 1000 gives 30000. The result is negative when the key is absent or the
     * deadline has passed.
     */
    private long deadline(String key) {
        return storedDeadline(key) - SystemClock.elapsedRealtime();
    }

    @Test
    public void thePinScreenIgnoresEmptyEntriesAndLocksOnTheFifthWrongOneAcrossScreens() {
        host.saveCredential(3, "pin", "1357");
        host.showDisclaimer();
        Activity screen = host.launch();
        // An empty entry leaves the plain help text, so it is not counted as a wrong attempt.
        host.type(screen, "");
        assertEquals(host.app.getString(R.string.pin_help_text), title(screen, R.id.typingverifyTitleText));
        // Wrong entries one to four only switch the title to the try-again text.
        for (int i = 1; i <= 4; i++) {
            host.type(screen, "0000");
            assertEquals(host.app.getString(R.string.pin_help_text_try_again),
                    title(screen, R.id.typingverifyTitleText));
        }
        // No deadline is stored before the fifth wrong entry.
        assertEquals(0, storedDeadline("pref_attempt_deadline_pin"));
        host.type(screen, "0000");
        // The fifth wrong entry stores a deadline 30000 ms ahead. The 1000 ms delta absorbs clock
        // movement between storing and reading.
        assertEquals(30000, deadline("pref_attempt_deadline_pin"), 1000);
        assertEquals(host.app.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, 30),
                title(screen, R.id.typingverifyTitleText));

        // A fresh PIN screen picks up the stored deadline, so the lockout outlives the screen that
        // set it and even the right PIN is refused.
        screen.finish();
        host.showDisclaimer();
        screen = host.launch();
        host.type(screen, "1357");
        assertFalse(host.mounted());
        // Robolectric's idleFor advances the system clock as well as running due tasks.
        // elapsedRealtime therefore passes the 30 s deadline, and the screen returns to the plain
        // help text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(host.app.getString(R.string.pin_help_text), title(screen, R.id.typingverifyTitleText));
        host.type(screen, "1357");
        assertTrue(host.mounted());
    }

    /**
     * For each typing screen, one wrong entry starts a 30 s lockout and the countdown title is
     * read. The screen is then destroyed and 31 s pass, one second beyond the lockout. Its title
     * must still read as it did before destruction, so a countdown left running on a dead screen
     * fails the test. The class name is the assertion message, so a failure names the screen.
     */
    @Test
    public void aLockoutCountdownEndsWithItsScreen() {
        host.saveCredential(3, "pin", "1357");
        host.service();
        for (Class<? extends Activity> type : Arrays.asList(PersonalPageModePin.class,
                PersonalPageModePassword.class, PersonalPageModePatternBackupPin.class)) {
            // Reset to 4 before every screen so that each screen's single wrong entry is the
            // fifth.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("num_wrong_attempts", 4).apply();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent(host.app, type)).setup();
            // "0000" is wrong on all three screens: the saved PIN is 1357, and no password or
            // backup PIN is saved, so their checks find nothing to match.
            host.type(screen.get(), "0000");
            String countdown = title(screen.pause().resume().get(), R.id.typingverifyTitleText);
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(type.getSimpleName(), countdown, title(screen.get(), R.id.typingverifyTitleText));
        }
    }

    @Test
    public void thePasswordScreensKeepTheirOwnLockout() {
        host.saveCredential(4, "password", "secret");
        host.showDisclaimer();
        Activity screen = host.launch();
        host.type(screen, "wrong");
        assertEquals(host.app.getString(R.string.password_help_text_try_again),
                title(screen, R.id.typingverifyTitleText));
        // After one wrong entry on the plain password screen, the count is set to 4. The next
        // wrong entry is therefore the fifth.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("num_wrong_attempts", 4).apply();
        host.saveCredential(5, "fingerprint_password", "backup");
        screen = Robolectric.buildActivity(PersonalPageModePassword.class, new Intent(host.app,
                PersonalPageModePassword.class).putExtra("FINGERPRINTPWD", true)).setup().get();
        // A screen opened with FINGERPRINTPWD checks the saved fingerprint_password "backup", so
        // the regular password counts as wrong here. It locks out under
        // pref_attempt_deadline_passwd for 30 s and mounts nothing.
        host.type(screen, "secret");
        assertEquals(30000, deadline("pref_attempt_deadline_passwd"), 1000);
        assertFalse(host.mounted());
    }

    @Test
    public void lockoutsGrowWithTheWrongAttemptsKeptAcrossScreens() {
        host.saveCredential(3, "pin", "1357");
        // Each pair is the wrong attempts made before this round's entry and the expected lockout
        // in ms. Rows up to 4 rely on the count kept across screens: round one types twice (2),
        // the next two add one each (3, 4), and round four's entry is the fifth wrong one, giving
        // 30 s. Later rows store the count first: 9 gives 60 s, 10 five minutes, 11 ten, 12
        // thirty, and 13 and 20 both give an hour.
        long[][] lockouts = {{0, 0}, {2, 0}, {3, 0}, {4, 30000}, {9, 60000}, {10, 300000}, {11, 600000},
                {12, 1800000}, {13, 3600000}, {20, 3600000}};
        for (long[] lockout : lockouts) {
            if (lockout[0] > 4) {
                PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                        .putInt("num_wrong_attempts", (int) lockout[0]).apply();
            }
            host.showDisclaimer();
            Activity screen = host.launch();
            host.type(screen, "0000");
            // Round one enters twice so that the count is 2 when the second row's round begins.
            if (lockout[0] == 0) {
                host.type(screen, "0000");
            }
            assertEquals("after " + lockout[0] + " wrong", lockout[1],
                    Math.max(0, deadline("pref_attempt_deadline_pin")), 1000);
            // Removing the deadline lets the next round's screen take entries instead of starting
            // locked out. The wrong-attempt count is left in place.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove("pref_attempt_deadline_pin").apply();
            screen.finish();
            host.idle();
        }
    }

    @Test
    public void thePatternScreenLocksOutAndItsBackupPinClearsTheSharedDeadline() {
        // Lock type 2 with no pattern credential saved: the launched screen finishes at once.
        Settings.System.putInt(host.resolver, "personal_mode_lock_type", 2);
        host.showDisclaimer();
        assertTrue("no saved pattern", host.launch().isFinishing());

        host.saveCredential(2, "pattern", new String(LockPatternUtils.patternToByteArray(PATTERN)));
        host.saveCredential(2, "backuppin", "2468");
        host.showDisclaimer();
        Activity screen = host.launch();
        LockPatternView view = screen.findViewById(R.id.secretPattern);
        List<LockPatternView.Cell> wrong = Arrays.asList(LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1),
                LockPatternView.Cell.of(2, 0), LockPatternView.Cell.of(1, 0));
        // The first three cells of PATTERN, a prefix of the right pattern, count as wrong attempt
        // one. The loop therefore covers attempts two to four, and each of them leaves the view
        // enabled with the try-again text.
        draw(screen, PATTERN.subList(0, 3));
        for (int i = 2; i <= 4; i++) {
            draw(screen, wrong);
            assertEquals(host.app.getString(R.string.pattern_help_text_try_again), title(screen, R.id.patternTitleText));
            assertTrue(view.isEnabled());
        }
        // The fifth wrong pattern disables the view and stores a 30 s deadline under
        // pref_attempt_deadline, a key apart from the PIN and password ones.
        draw(screen, wrong);
        host.idle();
        assertFalse(view.isEnabled());
        assertEquals(30000, deadline("pref_attempt_deadline"), 1000);
        assertEquals(host.app.getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, 30),
                title(screen, R.id.patternTitleText));

        // The backup button opens the backup PIN screen, which honours the same
        // pref_attempt_deadline. The right backup PIN is refused until the clock passes the
        // deadline. It then mounts, and the stored deadline reads 0 afterwards.
        screen.findViewById(R.id.patternimageButtonPW).performClick();
        host.idle();
        Activity backup = host.launch();
        assertTrue(backup instanceof PersonalPageModePatternBackupPin);
        host.type(backup, "2468");
        assertFalse("locked out", host.mounted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.type(backup, "2468");
        assertTrue(host.mounted());
        assertEquals(0, storedDeadline("pref_attempt_deadline"));
    }

    @Test
    public void theFingerprintScreenOpensTheBackupScreenOfItsLockType() throws Exception {
        // Indexed by lockType - 6: lock types 6, 7 and 8 hand over to the pattern, PIN and
        // password screens after the (-1, 9) event.
        Class<?>[] backups = {PersonalPageModePattern.class, PersonalPageModePin.class, PersonalPageModePassword.class};
        for (int lockType = 6; lockType <= 8; lockType++) {
            fingerprintScreen(lockType);
            sense(-1, 9);
            assertEquals(backups[lockType - 6], host.launch().getClass());
        }
        // A PIN lockout 20 s from now makes a type-7 fingerprint screen finish at once, with no
        // sensor event. It opens the PIN screen with the FINGERPRINT extra set.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putLong("pref_attempt_deadline_pin", SystemClock.elapsedRealtime() + 20000).apply();
        assertTrue("running lockout", fingerprintScreen(7).isFinishing());
        Activity backup = host.launch();
        assertTrue(backup instanceof PersonalPageModePin);
        assertTrue(backup.getIntent().getBooleanExtra("FINGERPRINT", false));
    }

    @Test
    public void aBackupKeyAfterTheFingersChangedSendsTheFingerReset() {
        // With finger_reset_change set to 2, the type-7 PIN screen shows backupkeySubText. The
        // right PIN then mounts and sends PRIVATE_MODE_FINGER_RESET as a sticky broadcast.
        Settings.Secure.putInt(host.resolver, "finger_reset_change", 2);
        host.saveCredential(7, "pin", "1357");
        host.showDisclaimer();
        Activity screen = host.launch();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backupkeySubText).getVisibility());
        host.type(screen, "1357");
        assertTrue(host.mounted());
        // registerReceiver with a null receiver only returns the current sticky intent matching
        // the filter. A non-null result therefore shows that the broadcast was sent sticky.
        assertNotNull(host.app.registerReceiver(null,
                new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_FINGER_RESET")));
    }
}
