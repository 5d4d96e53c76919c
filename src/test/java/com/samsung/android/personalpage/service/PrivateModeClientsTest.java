/*
 * Drives the bound manager interface through Host.Client: registering opens a turn-on dialog,
 * confirming and typing the PIN mounts the storage and sends state 1, and unregistering opens a
 * turn-off dialog. The other cases cover refusals (null client, missing permission, mode "2"
 * already set), the launcher path at feature level 3, cancelling either dialog or the PIN screen
 * (state 3), and dump, including a register that runs in the middle of a dump.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivateModeClientsTest {
    private final Host host = new Host();

    /**
     * Registers the feature with the given version, so the service sees that level.
     */
    private void level(int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.sec.feature.secretmode_service";
        feature.version = version;
        shadowOf(host.app.getPackageManager()).addSystemAvailableFeature(feature);
    }

    @Test
    public void aClientGetsThePrivateStorageMountedAfterVerificationUntilItLeaves() throws Exception {
        host.saveCredential(3, "pin", "1357");
        Host.Client client = host.new Client();
        IBinder token = client.register("com.example.files");
        // With the turn-on dialog up, the setting already reads 3 and is not yet 1.
        assertEquals(3, host.setting());
        host.press(DialogInterface.BUTTON_POSITIVE);
        Activity screen = host.launch();
        assertTrue(screen.getIntent().getBooleanExtra("M2P", false));
        host.type(screen, "1357");

        assertTrue(host.mounted());
        // Exactly one callback arrives, with state 1, after the PIN is accepted.
        assertEquals(List.of(1), client.states);
        assertEquals(1, host.setting());
        // A client's turn-on leaves the property at "2" instead of the "1" that a plain turn-on
        // sets.
        assertEquals("2", Host.mode());
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Mounting for a client schedules the CHECK_M2P alarm that ServiceLifeTest fires.
        assertEquals("com.samsung.android.personalpage.action.CHECK_M2P",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Unregistering returns true for a known token, and the idle brings up the turn-off dialog
        // that the positive button confirms.
        assertTrue(client.manager.unregisterClient(token));
        host.idle();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.mounted());
        assertEquals(0, host.setting());
        assertEquals("0", Host.mode());
    }

    @Test
    public void registeringNeedsAClientThePermissionAndNoM2PUnderWay() throws Exception {
        Host.Client client = host.new Client();
        // A null client is refused with a null token and no exception.
        assertNull(client.manager.registerClient(null, new Bundle()));
        shadowOf(host.app).denyPermissions(Manifest.permission.LAUNCH_PERSONAL_PAGE_SERVICE);
        assertThrows(SecurityException.class, () -> client.register("com.example.files"));
        // With the property already at "2", registering returns null and shows the toast.
        SystemProperties.set("sys.samsung.personalpage.mode", "2");
        assertNull(client.register("com.example.files"));
        assertEquals(host.app.getString(R.string.private_mode_toast_ism2p), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atLevelThreeTheLauncherLeavesWithNoDialog() throws Exception {
        level(3);
        Host.Client client = host.new Client();
        IBinder token = client.mount("com.sec.android.app.launcher");
        // The first dialog shown is the turn-on dialog, titled with the platform's alert title.
        Dialog turnOn = ShadowDialog.getShownDialogs().get(0);
        assertEquals(host.app.getString(android.R.string.dialog_alert_title),
                shadowOf(turnOn).getTitle().toString());
        // An unknown token is refused; the real token is accepted with true as the second
        // argument.
        assertFalse(client.manager.unRegisterClient(new Binder(), true));
        assertTrue(client.manager.unRegisterClient(token, true));
        host.idle();
        // At this level unregistering shows no turn-off dialog, yet the storage is unmounted and
        // the setting reset.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(host.mounted());
        assertEquals(0, host.setting());
    }

    @Test
    public void cancellingTheTurnOffDialogKeepsThePrivateMode() throws Exception {
        Host.Client client = host.new Client();
        IBinder token = client.mount("com.example.files");
        assertTrue(client.manager.unregisterClient(token));
        host.idle();
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.mounted());
        assertEquals(1, host.setting());
        // Cancelling the turn-off keeps the storage, and the property moves from "2" to "1".
        assertEquals("1", Host.mode());
    }

    @Test
    public void cancellingTheTurnOnDialogOrTheScreenTellsTheClientsCancelled() throws Exception {
        host.saveCredential(3, "pin", "1357");
        Host.Client client = host.new Client();
        client.register("com.example.files");
        // Cancelling the turn-on dialog sends state 3 and leaves the setting at 0.
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertEquals(List.of(3), client.states);
        assertEquals(0, host.setting());

        client.register("com.example.files");
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Finishing the PIN screen without typing sends a second 3, and nothing is mounted.
        host.launch().finish();
        host.idle();
        assertEquals(List.of(3, 3), client.states);
        assertFalse(host.mounted());
    }

    @Test
    public void dumpListsTheClientsToCallersAllowedToDump() throws Exception {
        Host.Client client = host.new Client();
        client.register("com.example.files");
        PrivateModeManagerService manager = (PrivateModeManagerService) client.manager;
        StringWriter denied = new StringWriter();
        // Without DUMP, the output begins with the denial text and lists no clients.
        manager.dump(null, new PrintWriter(denied), new String[0]);
        assertTrue(denied.toString().startsWith("Permission Denial"));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.DUMP);
        StringWriter dump = new StringWriter();
        manager.dump(null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("Client #0: ClientRecord {"));
        assertTrue(dump.toString().contains("Name=com.example.files"));
    }

    @Test
    public void aRegisterDuringADumpWaitsForTheDumpToEnd() throws Exception {
        Host.Client first = host.new Client(), second = host.new Client();
        first.register("com.example.files");
        shadowOf(host.app).grantPermissions(android.Manifest.permission.DUMP);
        // Registers the second client on another thread, so it can contend with a dump that holds
        // the client list.
        Thread register = new Thread(() -> {
            try {
                second.manager.registerClient(second, new Bundle());
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        StringWriter dump = new StringWriter();
        ((PrivateModeManagerService) first.manager).dump(null, new PrintWriter(dump) {
            @Override
            public void println(Object client) {
                // Only the first println starts the thread, then waits up to 500 ms, giving a
                // register that is not blocked time to land before the dump prints its next line.
                if (register.getState() == Thread.State.NEW) {
                    register.start();
                    try {
                        register.join(500);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                super.println(client);
            }
        }, new String[0]);
        // The register must still finish once the dump returns, and the dump must never show it as
        // Client #1.
        register.join();
        assertTrue(dump.toString().contains("Client #0"));
        assertFalse(dump.toString().contains("Client #1"));
    }
}
