/*
 * Checks the storage keys and logs: the first mount creates a 24-character key plus an equal
 * backup, and the backup is used when the key no longer mounts. It also covers the first-mount
 * flag that blocks key creation, unmount retries, keys kept in SecureStorage, survey broadcasts
 * and the daily file log. toggle() turns the mode on or off without the PIN screen.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.personalpage.service.util.SecureProperties;
import com.sec.android.securestorage.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StorageAndLogsTest {
    private final Host host = new Host();

    private void toggle() {
        host.start(new Intent(Host.ACTION_SHOW_DISCLAIMER).putExtra("without_verify", true));
    }

    private String key(String slot) {
        // A fresh SecureProperties is built on each call, so each read comes from the store and
        // not from a cached object.
        return new SecureProperties(host.app).getProperty(slot);
    }

    @Test
    public void theFirstMountMakesAKeyAndABackupThatMountsWhenTheKeyNoLongerDoes() {
        toggle();
        assertTrue(host.mounted());
        String key = key("private_fs_key");
        assertEquals(24, key.length());
        // On the first mount the backup holds the same value as the key.
        assertEquals(key, key("private_fs_key_backup"));
        toggle();

        Host restarted = new Host(); // a new process reads the keys back from properties.xml
        assertEquals(key, key("private_fs_key"));
        // Replaces the key with a different value, so mounting has to fall back on the backup,
        // which then restores the key to the backup's value.
        new SecureProperties(host.app).setProperty("private_fs_key", "000000000000000000000000");
        restarted.start(new Intent(Host.ACTION_SHOW_DISCLAIMER).putExtra("without_verify", true));
        assertTrue(restarted.mounted());
        assertEquals(key, key("private_fs_key"));
    }

    @Test
    public void afterTheFirstMountNoKeyIsMadeAndAFailedUnmountIsTriedThreeTimes() {
        // With the first mount marked done, no key is created, so mounting fails with the toast
        // and the setting stays 0.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_pm_first_mount", true).apply();
        toggle();
        assertFalse(host.mounted());
        assertNull(key("private_fs_key"));
        assertEquals(host.app.getString(R.string.failed_to_mount), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.setting());

        // Setting the property to "1" makes the next toggle an unmount, which fails; the three log
        // lines show it was tried three times.
        SystemProperties.set("sys.samsung.personalpage.mode", "1");
        toggle();
        assertEquals(3, ShadowLog.getLogsForTag("PPS_PersonalPageStorageManager").stream()
                .filter(log -> log.msg.startsWith("Failed to unmount")).count());
    }

    @Test
    public void withSecureStorageTheKeysGoThereAndTheToastIsPlain() throws Exception {
        // With secure storage supported, the backup matches the SecureStorage key, no
        // properties.xml is written, and the toast is the bare string.
        SystemProperties.set("ro.securestorage.support", "true");
        toggle();
        assertTrue(host.mounted());
        assertEquals(host.app.getString(R.string.personalpage_on), ShadowToast.getTextOfLatestToast());
        assertEquals(new SecureStorage().getString("private_fs_key"), key("private_fs_key_backup"));
        assertFalse(new File(host.app.getDataDir(), "properties.xml").exists());
    }

    private List<ContentValues> surveys() {
        // Keeps only survey broadcasts aimed at the context provider package and takes their data
        // extras.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY".equals(i.getAction())
                        && "com.samsung.android.providers.context".equals(i.getPackage()))
                .map(i -> (ContentValues) i.getParcelableExtra("data")).collect(Collectors.toList());
    }

    @Test
    public void theSurveyLogsTheLockTypeAndTheTimeOnWhenTheFeatureIsOn() throws Exception {
        host.saveCredential(3, "pin", "1357");
        toggle();
        toggle();
        // Without the survey feature property, no survey is sent.
        assertTrue(surveys().isEmpty());

        SystemProperties.set("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE", "TRUE");
        long before = System.currentTimeMillis();
        toggle();
        // Sleeping keeps the mode on for at least 100 ms; for example, a 100 ms sleep and 30 ms of
        // toggling make on 130, so the reported value must lie in 100..130.
        Thread.sleep(100);
        toggle();
        long on = System.currentTimeMillis() - before;
        List<ContentValues> surveys = surveys();
        assertEquals(2, surveys.size());
        // The turn-on survey carries PVMD with the lock type as "Pin", and the turn-off survey
        // carries PVDU with the time the mode was on.
        assertEquals("PVMD", surveys.get(0).getAsString("feature"));
        assertEquals("Pin", surveys.get(0).getAsString("extra"));
        assertEquals("PVDU", surveys.get(1).getAsString("feature"));
        long value = surveys.get(1).getAsLong("value");
        assertTrue(value + " of " + on, value >= 100 && value <= on);
    }

    @Test
    public void theFileLogAppendsDatedLinesToTodaysFile() throws Exception {
        PersonalPageLog log = new PersonalPageLog(host.app);
        // Logging before createLogFile writes nothing, so the file holds just two lines.
        log.logToFile("before the file");
        log.createLogFile();
        log.logToFile("first");
        log.logToFile("second");
        File file = new File(host.app.getExternalFilesDir(null),
                "pp_" + new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(new Date()) + ".dat");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        // Each line starts with a two-digit date and time stamp followed by ": " and the message.
        assertTrue(lines.get(0).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: first"));
        assertTrue(lines.get(1).endsWith(": second"));
    }
}
