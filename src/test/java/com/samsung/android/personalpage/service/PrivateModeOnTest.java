/*
 * Checks the plain turn-on path: with a PIN saved as lock type 3, the disclaimer action shows
 * PersonalPageModePin, and the right PIN mounts the storage, sets the setting to 1 and the
 * property to "1", and finishes the screen.
 */
package com.samsung.android.personalpage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.personalpage.service.activity.PersonalPageModePin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateModeOnTest {

    @Test
    public void theRightPinTurnsThePrivateModeOn() {
        Host host = new Host();
        host.saveCredential(3, "pin", "1357");

        host.showDisclaimer();
        // The setting reads 3 while the PIN screen is pending.
        assertEquals(3, host.setting());
        Activity screen = host.launch();
        assertTrue(screen instanceof PersonalPageModePin);
        host.type(screen, "1357");

        assertTrue(host.mounted());
        assertEquals(1, host.setting());
        assertEquals("1", Host.mode());
        assertTrue(screen.isFinishing());
        // registerReceiver with a null receiver returns the last sticky broadcast, so a non-null
        // result shows that PRIVATE_MODE_ON was sent as sticky.
        assertNotNull(host.app.registerReceiver(null,
                new IntentFilter("com.samsung.android.intent.action.PRIVATE_MODE_ON")));
        assertTrue(host.statusIcons.get("private_mode"));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
        // The toast text only has to end with the string, so a prefix before it is allowed.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                host.app.getString(R.string.personalpage_on)));
    }
}
