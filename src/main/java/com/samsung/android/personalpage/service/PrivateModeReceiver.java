/*
 * Alarm-driven check that re-arms itself every 2 seconds while PersonalPageService is running.
 * Once that service is no longer running, it restarts it if isM2PActivating reports true.
 * PrivateModeManagerService arms the same alarm after a mount, using the same action and request
 * code.
 */
package com.samsung.android.personalpage.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.privatemode.PrivateModeManager;

import java.util.List;

public class PrivateModeReceiver extends BroadcastReceiver {
    private static final String TAG = "PrivateModeReceiver";

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        PersonalPageLog.i(TAG, "onReceive: " + pIntent.getAction());

        // Other actions are only logged. When the service is not running, the alarm is not
        // re-armed here, so the chain stops unless the restarted service arms it again.
        if ("com.samsung.android.personalpage.action.CHECK_M2P".equals(pIntent.getAction())) {
            if (isRunningProcess(pContext) == false) {
                if (PrivateModeManager.isM2PActivating()) {
                    startPrivateModeService(pContext);
                }
            } else {
                registerCheckAlarm(pContext);
            }
        }
    }

    private void registerCheckAlarm(Context pContext) {
        PersonalPageLog.i(TAG, "registerCheckAlarm called");
        Intent intent = new Intent(pContext, PrivateModeReceiver.class);
        intent.setAction("com.samsung.android.personalpage.action.CHECK_M2P");
        PendingIntent pending = PendingIntent.getBroadcast(pContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 2000L, pending);
    }

    private boolean isRunningProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching uses the class name alone, so
        // the package is not compared.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (PersonalPageService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void startPrivateModeService(Context context) {
        PersonalPageLog.i(TAG, "startPrivateModeService called");
        // The explicit component targets PersonalPageService, and the action is the same CHECK_M2P
        // string that the alarm uses.
        Intent intent = new Intent("com.samsung.android.personalpage.action.CHECK_M2P");
        intent.setClassName("com.samsung.android.personalpage.service",
                "com.samsung.android.personalpage.service.PersonalPageService");
        context.startService(intent);
    }
}
