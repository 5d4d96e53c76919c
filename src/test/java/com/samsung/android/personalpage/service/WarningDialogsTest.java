/*
 * Robolectric tests of the dialogs the service raises when private mode is turned on without
 * verification: the screen-lock warning, the fingerprint migration prompt, and how
 * ACTION_CLOSE_SYSTEM_DIALOGS treats a shown dialog. Each test sets the case through the Host
 * (screenLockSecure, system settings, system properties), calls turnOn, then reads the result from
 * ShadowDialog. Buttons are pressed through host.press.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WarningDialogsTest {
    private final Host host = new Host();

    /**
     * Starts the service with the disclaimer action and without_verify set to true, the path on
     * which these dialogs appear.
     */
    private void turnOn() {
        host.start(new Intent(Host.ACTION_SHOW_DISCLAIMER).putExtra("without_verify", true));
    }

    private void belowM() {
        // below M the service leaves the preference unset on create
        PreferenceManager.getDefaultSharedPreferences(host.service()).edit()
                .remove("pref_pp_disclaimer_noti_for_lock").apply();
    }

    @Test
    public void turningOnWithNoSecureScreenLockWarnsUntilToldNotTo() {
        belowM();
        host.screenLockSecure = true;
        turnOn();
        // With a secure screen lock, no dialog is shown.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        host.showDisclaimer();

        host.screenLockSecure = false;
        turnOn();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(host.app.getString(R.string.private_mode_popup_screen_lock_title),
                shadowOf(warning).getTitle().toString());
        // Ticks the service's own do-not-show checkbox before the press. The preference read at
        // the end is then true.
        host.service().mDoNotShowCheck.setChecked(true);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(warning.isShowing());
        // The positive button dismisses the warning and starts the system's set-new-password
        // activity.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                shadowOf(host.app).getNextStartedActivity().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getBoolean("pref_pp_disclaimer_noti_for_lock", false));
    }

    @Test
    public void turningOnWithFingerprintOnOtherSensorsAsksToMigrate() {
        Settings.System.putInt(host.resolver, "personal_mode_lock_type", 5);
        // Same system property the stub FingerprintManager.getSensorType reads. Under lock type 5,
        // value 1 brings no dialog, while value 2 brings the migration prompt.
        SystemProperties.set("ro.fingerprint.sensor_type", "1");
        turnOn();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        host.showDisclaimer();
        SystemProperties.set("ro.fingerprint.sensor_type", "2");
        turnOn();
        AlertDialog migration = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.private_mode_migration_next_button),
                migration.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled with the migration next text, sends
        // PRIVATE_MODE_FINGER_BACKUP_LAUNCH as a sticky broadcast, which registerReceiver with a
        // null receiver returns.
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.app.registerReceiver(null,
                new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_FINGER_BACKUP_LAUNCH")));
    }

    @Test
    public void closingTheSystemDialogsCancelsTheWarningOnlyWhileTurningOff() {
        belowM();
        turnOn();
        host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        host.idle();
        // The broadcast leaves the dialog up while personal_mode_enabled is unset.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With personal_mode_enabled set to 2, the same broadcast dismisses the dialog.
        Settings.System.putInt(host.resolver, "personal_mode_enabled", 2);
        host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
