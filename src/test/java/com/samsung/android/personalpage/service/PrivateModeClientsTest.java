package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;

import com.samsung.android.privatemode.IPrivateModeClient;
import com.samsung.android.privatemode.IPrivateModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivateModeClientsTest {
    private final Host host = new Host();
    private final List<Integer> states = new ArrayList<>();
    private final IPrivateModeClient client = new IPrivateModeClient.Stub() {
        @Override
        public void onStateChange(int state, int extra) {
            states.add(state);
        }
    };

    private IPrivateModeManager manager() {
        // the calling app holds the permission, as the system grants it to the apps it trusts
        shadowOf(host.app).grantPermissions(Manifest.permission.LAUNCH_PERSONAL_PAGE_SERVICE);
        return (IPrivateModeManager) host.bind(new Intent("com.example.files.MOVE_TO_PRIVATE"));
    }

    private IBinder register(IPrivateModeManager manager) throws Exception {
        return register(manager, "com.example.files");
    }

    private IBinder register(IPrivateModeManager manager, String packageName) throws Exception {
        Bundle info = new Bundle();
        info.putString("package_name", packageName);
        IBinder token = manager.registerClient(client, info);
        host.idle();
        return token;
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    @Test
    public void aClientGetsThePrivateStorageMountedAfterVerificationUntilItLeaves() throws Exception {
        host.saveCredential(3, "pin", "1357");
        IPrivateModeManager manager = manager();
        IBinder token = register(manager);
        assertEquals(3, host.setting());
        press(DialogInterface.BUTTON_POSITIVE);
        Activity screen = host.launch();
        assertTrue(screen.getIntent().getBooleanExtra("M2P", false));
        host.type(screen, "1357");

        assertTrue(host.mounted());
        assertEquals(List.of(1), states);
        assertEquals(1, host.setting());
        assertEquals("2", Host.mode());
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        assertEquals("com.samsung.android.personalpage.action.CHECK_M2P",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        assertTrue(manager.unregisterClient(token));
        host.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.mounted());
        assertEquals(0, host.setting());
        assertEquals("0", Host.mode());
    }

    private IBinder mountFor(IPrivateModeManager manager, String packageName) throws Exception {
        host.saveCredential(3, "pin", "1357");
        IBinder token = register(manager, packageName);
        press(DialogInterface.BUTTON_POSITIVE);
        host.type(host.launch(), "1357");
        assertTrue(host.mounted());
        return token;
    }

    private void level(int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.sec.feature.secretmode_service";
        feature.version = version;
        shadowOf(host.app.getPackageManager()).addSystemAvailableFeature(feature);
    }

    @Test
    public void registeringNeedsAClientThePermissionAndNoM2PUnderWay() throws Exception {
        IPrivateModeManager manager = manager();
        assertNull(manager.registerClient(null, new Bundle()));
        shadowOf(host.app).denyPermissions(Manifest.permission.LAUNCH_PERSONAL_PAGE_SERVICE);
        assertThrows(SecurityException.class, () -> register(manager));
        SystemProperties.set("sys.samsung.personalpage.mode", "2");
        assertNull(register(manager));
        assertEquals(host.app.getString(R.string.private_mode_toast_ism2p), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atLevelThreeTheLauncherLeavesWithNoDialog() throws Exception {
        level(3);
        IPrivateModeManager manager = manager();
        IBinder token = mountFor(manager, "com.sec.android.app.launcher");
        Dialog turnOn = ShadowDialog.getShownDialogs().get(0);
        assertEquals(host.app.getString(android.R.string.dialog_alert_title),
                shadowOf(turnOn).getTitle().toString());
        assertFalse(manager.unRegisterClient(new Binder(), true));
        assertTrue(manager.unRegisterClient(token, true));
        host.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(host.mounted());
        assertEquals(0, host.setting());
    }

    @Test
    public void cancellingTheTurnOffDialogKeepsThePrivateMode() throws Exception {
        IPrivateModeManager manager = manager();
        IBinder token = mountFor(manager, "com.example.files");
        assertTrue(manager.unregisterClient(token));
        host.idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.mounted());
        assertEquals(1, host.setting());
        assertEquals("1", Host.mode());
    }

    @Test
    public void cancellingTheTurnOnDialogOrTheScreenTellsTheClientsCancelled() throws Exception {
        host.saveCredential(3, "pin", "1357");
        IPrivateModeManager manager = manager();
        register(manager);
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertEquals(List.of(3), states);
        assertEquals(0, host.setting());

        register(manager);
        press(DialogInterface.BUTTON_POSITIVE);
        host.launch().finish();
        host.idle();
        assertEquals(List.of(3, 3), states);
        assertFalse(host.mounted());
    }

    @Test
    public void dumpListsTheClientsToCallersAllowedToDump() throws Exception {
        PrivateModeManagerService manager = (PrivateModeManagerService) manager();
        register(manager);
        StringWriter denied = new StringWriter();
        manager.dump(null, new PrintWriter(denied), new String[0]);
        assertTrue(denied.toString().startsWith("Permission Denial"));
        shadowOf(host.app).grantPermissions(android.Manifest.permission.DUMP);
        StringWriter dump = new StringWriter();
        manager.dump(null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("Client #0: ClientRecord {"));
        assertTrue(dump.toString().contains("Name=com.example.files"));
    }
}
