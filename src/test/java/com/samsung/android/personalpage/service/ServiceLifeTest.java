/*
 * Covers the service's life outside bound clients: toggling with the disclaimer action, a failed
 * unmount, the missing lock type, and the broadcasts that turn the mode off (screen off or
 * dreaming with auto-disable, user switch, managed profile, some emergency reasons). It also
 * covers the locale refresh, closing the system dialogs, the CHECK_M2P watchdog alarm, and the
 * reset that onCreate performs on state left behind. Most cases turn the mode on with
 * without_verify, which skips the PIN screen.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sec.knox.container.util.PrivatePartitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {
    private final Host host = new Host();

    private PersonalPageService turnOnWithoutVerify() {
        // The without_verify extra mounts at once, so a second call with the same action turns the
        // mode off.
        return host.start(new Intent(Host.ACTION_SHOW_DISCLAIMER).putExtra("without_verify", true));
    }

    private void broadcast(Intent intent) {
        // Delivers the broadcast and then idles, so the receivers and anything they post or start
        // have run.
        host.app.sendBroadcast(intent);
        host.idle();
    }

    private boolean sent(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())
                && "file:///storage/Private".equals(i.getDataString()));
    }

    @Test
    public void withoutVerifyItTurnsOnWithNoScreen() {
        host.saveCredential(3, "pin", "1357");
        turnOnWithoutVerify();
        assertTrue(host.mounted());
        assertEquals("1", Host.mode());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void theSameActionTurnsItOffAndTheServiceStops() {
        turnOnWithoutVerify();
        // The same action again turns the mode off, and the service then stops itself.
        PersonalPageService service = host.showDisclaimer();
        assertFalse(host.mounted());
        assertEquals(0, host.setting());
        assertEquals("0", Host.mode());
        // A non-null result means PRIVATE_MODE_OFF was sent as sticky.
        assertNotNull(host.app.registerReceiver(null, new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_OFF")));
        assertTrue(sent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertFalse(host.statusIcons.containsKey("private_mode"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedUnmountKeepsTheModeOn() {
        turnOnWithoutVerify();
        // Unmounting behind the service's back makes its own unmount fail: it shows the toast,
        // keeps the setting at 1 and sends no OFF broadcast.
        PrivatePartitionManager.getInstance(host.app).unmountPrivateMode(1000, "/storage/Private");
        host.showDisclaimer();
        assertEquals(host.app.getString(R.string.failed_to_unmount), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.setting());
        assertNull(host.app.registerReceiver(null, new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_OFF")));
    }

    @Test
    public void withNoLockTypeTheSettingsScreenOpensToChooseOne() {
        // With no lock type saved, the action opens the settings package with
        // to_select_unlock_type and leaves the setting at 0.
        host.showDisclaimer();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.settings", settings.getComponent().getPackageName());
        assertTrue(settings.getBooleanExtra("to_select_unlock_type", false));
        assertEquals(0, host.setting());
    }

    @Test
    public void whileM2PIsUnderWayTheActionDoesNothing() throws Exception {
        host.new Client().mount("com.example.files");
        // While a client's turn-on holds the property at "2", the action changes nothing and opens
        // no screen.
        host.showDisclaimer();
        assertEquals(1, host.setting());
        assertEquals("2", Host.mode());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void screenOffOrDreamingWithAutoDisableTurnsItOffWithNoToast() {
        Settings.System.putInt(host.resolver, "personal_mode_auto_disable_when_screen_off", 1);
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, "android.intent.action.DREAMING_STARTED"}) {
            turnOnWithoutVerify();
            // The toast count is taken before the broadcast, so an unchanged count shows the
            // turn-off was silent.
            int toasts = ShadowToast.shownToastCount();
            broadcast(new Intent(action));
            assertFalse(action, host.mounted());
            assertEquals(action, "0", Host.mode());
            assertEquals(action, toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void screenOffWithClientsTellsThemCancelledInstead() throws Exception {
        Settings.System.putInt(host.resolver, "personal_mode_auto_disable_when_screen_off", 1);
        Host.Client client = host.new Client();
        client.mount("com.example.files");
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With a client present, screen off sends it state 3 but leaves the storage mounted and
        // the property at "2".
        assertEquals(3, (int) client.states.get(client.states.size() - 1));
        assertTrue(host.mounted());
        assertEquals("2", Host.mode());
    }

    @Test
    public void userSwitchManagedProfileAndEmergencyTurnItOff() {
        Intent[] events = {new Intent(Intent.ACTION_USER_SWITCHED),
                new Intent("android.intent.action.MANAGED_PROFILE_ADDED"),
                new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 3)};
        for (Intent event : events) {
            turnOnWithoutVerify();
            broadcast(event);
            assertFalse(event.getAction(), host.mounted());
            assertEquals(event.getAction(), 0, host.setting());
        }
        turnOnWithoutVerify();
        // Reason 3 turns the mode off, while reason 2 leaves it mounted.
        broadcast(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 2));
        assertTrue(host.mounted());
    }

    @Test
    public void aLocaleChangeRefreshesTheIndicator() {
        turnOnWithoutVerify();
        // After the recorded icons are cleared, only a fresh setIcon from the locale handler can
        // bring the entry back.
        host.statusIcons.clear();
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(host.statusIcons.get("private_mode"));
    }

    @Test
    public void closingTheSystemDialogsCancelsTheTurnOnDialog() throws Exception {
        Host.Client client = host.new Client();
        client.register("com.example.files");
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(3), client.states);
    }

    @Test
    public void theWatchdogRearmsWhileTheServiceRunsAndRestartsItWhenGone() throws Exception {
        host.new Client().mount("com.example.files");
        ActivityManager activities = host.app.getSystemService(ActivityManager.class);
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, PersonalPageService.class);
        // With the service listed as running, firing the alarm only re-arms it.
        shadowOf(activities).setServices(List.of(running));
        long now = SystemClock.elapsedRealtime();
        alarms.peekNextScheduledAlarm().operation.send();
        host.idle();
        assertTrue("re-armed", rearmed(alarms, now));

        // With no running service listed, the alarm restarts the service with CHECK_M2P, which
        // stops it, and sets no new alarm.
        shadowOf(activities).setServices(Collections.emptyList());
        now = SystemClock.elapsedRealtime();
        alarms.peekNextScheduledAlarm().operation.send();
        host.idle();
        assertFalse(rearmed(alarms, now));
        assertTrue("restarted with CHECK_M2P, which stops it", shadowOf(host.service()).isStoppedBySelf());

        SystemProperties.set("sys.samsung.personalpage.mode", "0");
        now = SystemClock.elapsedRealtime();
        alarms.peekNextScheduledAlarm().operation.send();
        // Runs the looper directly instead of host.idle(), which would consume a started service
        // through start() before the peek could see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(rearmed(alarms, now));
    }

    /**
     * The next alarm must fall 2000 to 2300 ms after firing; for example, fired at 10000, a
     * trigger at 12100 counts and one at 12300 does not.
     */
    private static boolean rearmed(ShadowAlarmManager alarms, long firedAt) {
        return alarms.getScheduledAlarms().stream().anyMatch(alarm ->
                alarm.triggerAtTime >= firedAt + 2000 && alarm.triggerAtTime < firedAt + 2300);
    }

    @Test
    public void onCreateAMountedStorageWithTheSettingOffOrAnM2PWithNoClientIsReset() {
        // Storage mounted with the property at "1" while the setting is still 0 (the value Host
        // writes) is unmounted and reset by onCreate.
        PrivatePartitionManager.getInstance(host.app).mountPrivateMode(1000, "/mnt/shell/privatemode",
                "/storage/Private", "key");
        SystemProperties.set("sys.samsung.personalpage.mode", "1");
        host.service();
        host.idle();
        assertEquals("0", Host.mode());
        assertTrue(sent(Intent.ACTION_MEDIA_UNMOUNTED));
        assertTrue(shadowOf(host.service()).isStoppedBySelf());

        // The second Host clears the statics as a new process would; setting 1, no storage and
        // property "2" with no client are reset as well.
        Host restarted = new Host();
        Settings.System.putInt(restarted.resolver, "personal_mode_enabled", 1);
        PrivatePartitionManager.getInstance(host.app).unmountPrivateMode(1000, "/storage/Private");
        SystemProperties.set("sys.samsung.personalpage.mode", "2");
        restarted.service();
        restarted.idle();
        assertEquals("0", Host.mode());
        assertTrue(shadowOf(restarted.service()).isStoppedBySelf());
    }
}
