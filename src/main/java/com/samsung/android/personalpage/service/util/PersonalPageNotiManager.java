/*
 * Shows whether private mode is on through static state that initializePrivateModeNoti sets. It
 * uses one of two routes: a status bar icon in the "private_mode" slot when the sales code is VZW
 * or the API level is above KITKAT_WATCH, or otherwise an ongoing notification with id 1 whose tap
 * sends a settings launch broadcast. It also shows toasts for mode changes. Every method reads the
 * static m_Context, so initializePrivateModeNoti must run first, and only the two notification
 * methods check it for null. When SecureProperties reports that secure storage is not supported,
 * the texts get a marker and the mode toast stays up longer.
 */
package com.samsung.android.personalpage.service.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.Toast;

import com.samsung.android.personalpage.service.PersonalPageService;
import com.samsung.android.personalpage.service.R;

public class PersonalPageNotiManager {

    public static final String TAG = "PersonalPageNotiManager";

    private static final int NOTI_ID_PERSONAL_PAGE_MODE = 1;
    private static final String PRIVATE_MODE_STATUSBAR_SLOT = "private_mode";
    private static final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Read once when the class loads; setPrivateModeNotification compares it with "VZW" to choose
     * between the icon and the notification.
     */
    private static String mSalesCode = SystemProperties.get("ro.csc.sales_code");
    private static final int PERSONAL_PAGE_NOTI_NONE = 0;
    private static final int PERSONAL_PAGE_NOTI_OFF = 1;
    private static final int PERSONAL_PAGE_NOTI_ON = 2;

    private static Context m_Context = null;
    private static StatusBarManager mStatusBarMgr;

    public static void initializePrivateModeNoti(Context context) {
        m_Context = context;
        mStatusBarMgr = (StatusBarManager)m_Context.getSystemService(Context.STATUS_BAR_SERVICE);
    }

    /**
     * When turning on, the icon is set before it is made visible; when turning off, it is hidden
     * before it is removed. If mStatusBarMgr is null on the icon route, nothing is shown and there
     * is no fallback to the notification.
     */
    public static void setPrivateModeNotification(boolean onOff) {
        if ("VZW".equals(mSalesCode) || currentapiVersion > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            if (mStatusBarMgr != null) {
                if (onOff) {
                    mStatusBarMgr.setIcon(PRIVATE_MODE_STATUSBAR_SLOT,
                            R.drawable.stat_sys_private_mode, 0, null);
                    mStatusBarMgr.setIconVisibility(PRIVATE_MODE_STATUSBAR_SLOT, onOff);
                } else {
                    mStatusBarMgr.setIconVisibility(PRIVATE_MODE_STATUSBAR_SLOT, onOff);
                    mStatusBarMgr.removeIcon(PRIVATE_MODE_STATUSBAR_SLOT);
                }
            }
        } else {
            setPrivateModeIndicator(onOff);
        }
    }

    /**
     * The boolean always maps to ON or OFF, so the NONE case below is reached only through the
     * initial value and never from this method's input.
     */
    public static void setPrivateModeIndicator(boolean bPrivateMode) {
        if (m_Context == null) {
            PersonalPageLog.e(TAG, "setPrivateModeIndicator: m_Context is null. ");
            return;
        }

        NotificationManager notificationManager;
        notificationManager = (NotificationManager)m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            PersonalPageLog.e(TAG, "setPrivateModeIndicator: notificationManager is null, return");
            return;
        }
        int nIndicator = PERSONAL_PAGE_NOTI_NONE;

        if (bPrivateMode == true) {
            nIndicator = PERSONAL_PAGE_NOTI_ON;
        } else {
            nIndicator = PERSONAL_PAGE_NOTI_OFF;
        }

        switch (nIndicator) {
            case PERSONAL_PAGE_NOTI_ON:
                int nTitleId = R.string.personal_page;
                int nTextId = R.string.personalpage_on;
                int nMoodId = R.drawable.stat_notify_private_mode;
                int nTickerId = R.string.personal_page;
                // Any earlier notification with the same id is dropped before the ON notification
                // is posted again.
                notificationManager.cancel(NOTI_ID_PERSONAL_PAGE_MODE);
                secretModeSetNotification(notificationManager, nMoodId, nTitleId, nTextId, nTickerId, NOTI_ID_PERSONAL_PAGE_MODE, nIndicator);
                break;
            case PERSONAL_PAGE_NOTI_OFF:
                notificationManager.cancel(NOTI_ID_PERSONAL_PAGE_MODE);
                break;
            case PERSONAL_PAGE_NOTI_NONE:
                PersonalPageLog.e(TAG, "nIndicator is NONE");
                break;
        }
    }

    /**
     * The available/not-available strings are used only when the context is a PersonalPageService
     * whose getLevelPrivatemode() is above 3. For example, level 4 with isOn true shows
     * personalpage_on_available, while level 3 shows personalpage_on. Without secure storage, a
     * test prefix is added and the toast uses LENGTH_LONG.
     */
    public static void showToastMessageForMode(boolean isOn)
    {
        CharSequence text;
        if (m_Context instanceof PersonalPageService &&
                ((PersonalPageService)m_Context).getLevelPrivatemode() > 3) {
            text = m_Context.getText(isOn ? R.string.personalpage_on_available :
                        R.string.personalpage_off_not_available);
         } else {
            text = m_Context.getText(isOn ? R.string.personalpage_on : R.string.personalpage_off);
         }
        if (false == SecureProperties.isSupportSecureStorage()) {
            text = "[Test only before PVR]\n" + text;
        }
        Toast toast = Toast.makeText(m_Context, text, SecureProperties.isSupportSecureStorage()? Toast.LENGTH_SHORT: Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * id is a string resource id, and it is resolved through m_Context, which must already be
     * initialized.
     */
    public static void showToastMessage(int id)
    {
        Toast toast = Toast.makeText(m_Context, id, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * The title and text are loaded only for positive resource ids and stay null otherwise.
     * nIndicatorState is used only in the log line.
     */
    private static void secretModeSetNotification(NotificationManager notificationManager, int nMoodId, int nTitleId, int nTextId, int nTickerId, int nId, int nIndicatorState) {
        CharSequence contentText = null;
        CharSequence contentTitletext = null;

        if (m_Context == null) {
            PersonalPageLog.e(TAG, "mContext is null, return");
            return;
        }
        if (notificationManager == null) {
            PersonalPageLog.e(TAG, "notificationManager is null, return");
            return;
        }
        if (nTextId > 0) {
            contentText = m_Context.getText(nTextId);
        }
        if (nTitleId > 0) {
            contentTitletext = m_Context.getText(nTitleId);
        }
        if (false == SecureProperties.isSupportSecureStorage()) {
            contentText = contentText + " (Non Secure Storage)";
            contentTitletext = contentTitletext + " (Non Secure Storage)";
        }
        PersonalPageLog.i(TAG, "NotificationID : "+nId+" / Notification IndicatorState : "+nIndicatorState);

        Intent intent;

        // The broadcast action depends on the API level, using the same KITKAT_WATCH split as
        // setPrivateModeNotification. The PendingIntent is a broadcast with request code 0 and
        // flags 0.
        if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            intent = new Intent("com.samsung.settings.PERSONALPAGE_ACTIVITY_LAUNCH");
        } else {
            intent = new Intent("android.settings.PERSONALPAGE_ACTIVITY_LAUNCH");
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(m_Context, 0, intent, 0);
        // setOngoing(true) keeps the user from swiping the notification away. setWhen(0) pins its
        // timestamp, and the ticker reuses the title.
        Notification.Builder builder = new Notification.Builder(m_Context)
            .setContentTitle(contentTitletext)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setSmallIcon(nMoodId)
            .setWhen(0)
            .setTicker(contentTitletext)
            .setOngoing(true);
        notificationManager.notify(nId, builder.build());
    }
}
