/*
 * Checks that when ro.product_ship is "true", PersonalPageLog's createLogFile and logToFile leave
 * the app's external files directory empty.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemProperties;

import com.samsung.android.personalpage.service.util.PersonalPageLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PersonalPageLog reads the build type once, when it loads: this class gets a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.samsung.android.personalpage.service.util")
public class ShipBuildLogTest {

    @Test
    public void aShipBuildWritesNoFileLog() {
        // The property has to be set before PersonalPageLog is loaded, which is why this class
        // gets its own sandbox.
        SystemProperties.set("ro.product_ship", "true");
        Application app = RuntimeEnvironment.getApplication();
        PersonalPageLog log = new PersonalPageLog(app);
        log.createLogFile();
        log.logToFile("line");
        // No file at all appears in the external files directory.
        assertEquals(0, app.getExternalFilesDir(null).list().length);
    }
}
