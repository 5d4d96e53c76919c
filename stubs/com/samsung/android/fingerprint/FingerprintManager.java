/*
 * Stand-in for the vendor's com.samsung.android.fingerprint.FingerprintManager, a device. Enrolled
 * fingers and sensor readiness come from the host's android.hardware.fingerprint.FingerprintManager.
 * The identify dialog belongs to the sensor: the client waits until the sensor (in this host, a
 * test) reports the result through onIdentifyResult.
 */
package com.samsung.android.fingerprint;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;

public class FingerprintManager {
    private static IFingerprintClient sIdentifyClient;

    private final android.hardware.fingerprint.FingerprintManager mSensor;

    private FingerprintManager(Context context) {
        mSensor = context.getSystemService(android.hardware.fingerprint.FingerprintManager.class);
    }

    public static FingerprintManager getInstance(Context context, int type) {
        return new FingerprintManager(context);
    }

    /** The kind of sensor the device has, from its ro.fingerprint.sensor_type property. */
    public static int getSensorType() {
        return SystemProperties.getInt("ro.fingerprint.sensor_type", 0);
    }

    public int getEnrolledFingers() {
        return mSensor == null ? 0 : mSensor.getEnrolledFingerprints().size();
    }

    public boolean isSensorReady() {
        return mSensor != null && mSensor.isHardwareDetected();
    }

    /** Shows the sensor's identify dialog; its result goes to the client. */
    public void identifyWithDialog(Context context, IFingerprintClient client, Bundle attribute) {
        sIdentifyClient = client;
    }

    /** The sensor's side: ends the identify dialog that is open with this result. */
    public static void onIdentifyResult(FingerprintEvent event) throws RemoteException {
        IFingerprintClient client = sIdentifyClient;
        sIdentifyClient = null;
        if (client != null) {
            client.onFingerprintEvent(event);
        }
    }
}
