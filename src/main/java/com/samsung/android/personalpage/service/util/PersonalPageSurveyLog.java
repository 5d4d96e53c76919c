/*
 * Each instance carries one survey event, and sendSurveyLog turns it into a broadcast restricted
 * to the com.samsung.android.providers.context package. For OPTION_PVMD, the value is a lock type
 * code that is sent as a name in extra. For OPTION_PVDU, the value is sent as is. For any other
 * option, feature stays null and neither extra nor value is sent. The broadcast goes out only when
 * the floating feature string equals "TRUE"; otherwise the event reaches only the debug log.
 */
package com.samsung.android.personalpage.service.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.feature.FloatingFeature;

public class PersonalPageSurveyLog {

    private static final String TAG = "PersonalPageSurveyLog";

    /**
     * Read once per instance at construction, so a change to the feature value is seen only by
     * objects created after it.
     */
    private final String ENABLE_SURVEY_MODE = FloatingFeature.getInstance().getString(
            "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");

    public static final int OPTION_PVMD = 1000;
    public static final int OPTION_PVDU = 1001;

    public static final String SURVEY_PVMD = "PVMD";
    public static final String SURVEY_PVDU = "PVDU";

    private Context mContext = null;
    private int opt = -1; // Option
    private long val = -1; // value
    private String ext = null; // extra

    public PersonalPageSurveyLog(Context context, int option, long value, String extra) {
        mContext = context;
        opt = option;
        val = value;
        ext = extra;
    }

    public void sendSurveyLog() {
        String appId = PersonalPageConfig.PACKAGE_NAME;
        String feature = null;
        String extra = null;
        long value = -1;

        switch (opt) {
            case OPTION_PVMD:
                feature = SURVEY_PVMD;
                // The long value is cast to int before the lock type lookup.
                extra = lockTypeIdToString((int) val);
                break;

            case OPTION_PVDU:
                feature = SURVEY_PVDU;
                value = val;
                break;

            default:
                break;
        }

        PersonalPageLog.d(TAG, "sendSurveyLog - appId : " + appId + ", Feature : "
                + feature + ", extra : " + extra + ", value : " + value);

        insertLog(appId, feature, extra, value);
    }

    /**
     * app_id and feature are always put. extra is put only when non-null, and value only when it
     * is not -1, so a PVDU value of exactly -1 is dropped just like an absent one. For example,
     * PVMD with val 3 yields app_id, feature "PVMD" and extra "Pin", with no value.
     */
    private void insertLog(String appId, String feature, String extra, long value) {
        if ("TRUE".equals(ENABLE_SURVEY_MODE)) {
            ContentValues cv = new ContentValues();
            cv.put("app_id", appId);
            cv.put("feature", feature);
            if (extra != null) cv.put("extra", extra);
            if (value != -1) cv.put("value", value);

            Intent sendIntent = new Intent();
            sendIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            sendIntent.putExtra("data", cv);
            sendIntent.setPackage("com.samsung.android.providers.context");
            mContext.sendBroadcast(sendIntent);
        }
    }

    /**
     * All four fingerprint codes share one name. Any code outside 0 to 8, such as 9, returns
     * "Unknown" and logs an error rather than failing.
     */
    private String lockTypeIdToString(int lockTypeId) {
        String lockTypeStr;
        switch (lockTypeId) {
            case PersonalPageConfig.LOCK_TYPE_NONE:
                lockTypeStr = "None";
                break;
            case PersonalPageConfig.LOCK_TYPE_SIGNATURE:
                lockTypeStr = "Signature";
                break;
            case PersonalPageConfig.LOCK_TYPE_PATTERN:
                lockTypeStr = "Pattern";
                break;
            case PersonalPageConfig.LOCK_TYPE_PIN:
                lockTypeStr = "Pin";
                break;
            case PersonalPageConfig.LOCK_TYPE_PASSWORD:
                lockTypeStr = "Password";
                break;
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT:
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PATTERN:
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PIN:
            case PersonalPageConfig.LOCK_TYPE_FINGERPRINT_PASSWORD:
                lockTypeStr = "Fingerprint";
                break;
            default:
                lockTypeStr = "Unknown";
                PersonalPageLog.e(TAG, "Unknown Lock Type");
                break;
        }
        return lockTypeStr;
    }
}
