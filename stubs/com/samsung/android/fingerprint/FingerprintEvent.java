/*
 * Stand-in for the vendor's com.samsung.android.fingerprint.FingerprintEvent: what the fingerprint
 * sensor reports to a client.
 */
package com.samsung.android.fingerprint;

public class FingerprintEvent {
    public int eventId;
    public int eventResult;
    public int eventStatus;

    public FingerprintEvent(int eventId, int eventResult, int eventStatus) {
        this.eventId = eventId;
        this.eventResult = eventResult;
        this.eventStatus = eventStatus;
    }
}
