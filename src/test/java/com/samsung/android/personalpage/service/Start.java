/*
 * Runs the PIN turn-on end to end and prints after each step whether the private mode is on, the
 * personal_mode_enabled setting and the mode property, so the state can be followed by eye.
 */
package com.samsung.android.personalpage.service;

import android.app.Activity;

import com.samsung.android.privatemode.PrivateModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, as the device, creates the service from the manifest and turns the
 * private mode on and off through the PIN screen. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        host.saveCredential(3, "pin", "1357");
        print(host, "PIN saved as lock type 3");
        host.showDisclaimer();
        print(host, "ACTION_SHOW_DISCLAIMER sent");
        Activity screen = host.launch();
        print(host, screen.getClass().getSimpleName() + " open");
        host.type(screen, "1357");
        print(host, "PIN typed");

        // Sending the action again turns the mode off, and the last printed line shows that.
        host.showDisclaimer();
        print(host, "ACTION_SHOW_DISCLAIMER sent again");
    }

    private static void print(Host host, String step) {
        // Pads the step to 40 columns so the state columns line up.
        System.out.printf("%-40s private mode: %-5s setting personal_mode_enabled: %2d  property: \"%s\"%n",
                step, PrivateModeManager.isPrivateMode(), host.setting(), Host.mode());
    }
}
