/*
 * Binder service that lets registered clients switch a private storage mode on and off, with
 * confirmation dialogs, user verification and mount or unmount steps all posted through the
 * handler H. registerClient records a client and queues a dialog request. Confirming that dialog
 * leads to requestVerifyUser, whose handler step hands verification to PersonalPageService;
 * onVerifiedUser then queues the mount. Unregistering or a client's death drops every client and
 * queues MSG_CHECK_CLIENTS, which either unmounts directly or first shows the turn-off dialog.
 * Each state step is written to the setting DB through updatePrivateModeDB, and the static
 * mIsMountedPrivateStorage flag records whether a mount here succeeded.
 */
package com.samsung.android.personalpage.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.SparseArray;
import android.view.WindowManager;

import com.samsung.android.personalpage.service.util.PersonalPageConfig;
import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.personalpage.service.util.PersonalPageNotiManager;
import com.samsung.android.privatemode.IPrivateModeClient;
import com.samsung.android.privatemode.IPrivateModeManager;
import com.samsung.android.privatemode.PrivateModeManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrivateModeManagerService extends IPrivateModeManager.Stub {
    private static final String TAG = "PrivateModeManagerService";
    private static final boolean DEBUG = Debug.isProductShip() == 0;
    private static final boolean SUPPORT_MULTIPLE_NORMAL_M2P = false;
    /**
     * registerClient and both unregister methods enforce this permission, so a caller that lacks
     * it gets a SecurityException.
     */
    private static final String PERMISSION_START_PRIVATE_MODE = "com.sec.android.permission.LAUNCH_PERSONAL_PAGE_SERVICE";
    /**
     * Singleton set by getInstance. handleMountPrivateStorage passes this field, not this, to the
     * storage manager, so an instance built directly with the constructor still hands over the
     * singleton or null.
     */
    private static IPrivateModeManager.Stub mInstance = null;
    /**
     * Static, so every instance shares it. Only a successful mount in handleMountPrivateStorage
     * sets it true. A successful unmount, the turn-off dialog's Cancel button and clearNormalM2P
     * clear it.
     */
    private static boolean mIsMountedPrivateStorage = false;
    /**
     * Holds the last dialog built by showPrivateModeNormalDialog; a new call closes it if it is
     * still showing before replacing it.
     */
    AlertDialog mPrivateModeNormalDialog;
    /**
     * Refetched from the service at each mount and unmount instead of being kept from an earlier
     * call.
     */
    private PersonalPageStorageManager mPpStorageMgr = null;
    /**
     * The constructor casts the given Context to this type, so passing any other kind of Context
     * throws ClassCastException.
     */
    private final PersonalPageService mPpService;
    /**
     * Package name from the latest registerClient call; the dialog title at level 3 or higher
     * depends on it.
     */
    private String mClientName;
    /**
     * Clients keyed by their binder token. mClientList holds the same objects in registration
     * order, and both are changed together under this object's lock.
     */
    private Map<IBinder, PrivateModeClient> mTokenMap = new HashMap<IBinder, PrivateModeClient>();
    private List<PrivateModeClient> mClientList = new ArrayList<PrivateModeClient>();
    /**
     * Stores the isSuccess argument of the latest unRegisterClient call, even when that call
     * registers nothing.
     */
    private boolean mIsSuccessFileTransfer = false;
    /**
     * Built in a field initializer with no Looper argument, so it binds to the Looper of the
     * thread that constructs the service, and that thread must have one. Every handle* step and
     * every dialog runs one at a time on that thread.
     */
    final H mH = new H();

    public PrivateModeManagerService(Context context) {
        this.mPpService = (PersonalPageService) context;
    }

    /**
     * Creates the shared instance on the first call. The method is synchronized on the class, so
     * concurrent first calls build only one instance; later calls ignore their context.
     */
    public static synchronized IPrivateModeManager.Stub getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PrivateModeManagerService(context);
        }
        return mInstance;
    }

    /**
     * Removing before sending collapses repeated requests into one pending MSG_CHECK_CLIENTS. The
     * request*Private* and requestVerifyUser helpers below do the same for their own messages.
     */
    private void requestCheckClients() {
        mH.removeMessages(H.MSG_CHECK_CLIENTS);
        mH.sendEmptyMessage(H.MSG_CHECK_CLIENTS);
    }

    /**
     * Runs once the client set has been emptied. At level 3 or higher it marks the DB as turning
     * off and unmounts without asking. Below that it shows the turn-off dialog unless the
     * off-disclaimer preference is set, which either button of that dialog sets; in that case it
     * unmounts directly.
     */
    private void handleCheckClients() {
        int numClients = mClientList.size();
        PersonalPageLog.i(TAG, "handleCheckClients: Clients Size=" + numClients);
        if (mPpService.getLevelPrivatemode() >= 3) {
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF_ING);
            requestUnmountPrivateStorage();
        } else {
            if (!mPpService.getPreferenceBoolean("pref_pp_normal_off_disclaimer_noti", false)) {
                showPrivateModeNormalDialog(false);
            } else {
                requestUnmountPrivateStorage();
            }
        }
    }

    /**
     * When storage is already mounted, verification is skipped and clients get event 1 (MOUNTED in
     * evtIdToString) at once. Otherwise a single MSG_VERIFY_USER is queued.
     */
    private void requestVerifyUser() {
        if (mIsMountedPrivateStorage) {
            PersonalPageLog.i(TAG, "handleMountPrivateStorage: already verified");
            notifyEventToClient(1);
        } else {
            mH.removeMessages(H.MSG_VERIFY_USER);
            mH.sendEmptyMessage(H.MSG_VERIFY_USER);
        }
    }

    /**
     * Marks the DB as turning on before handing verification to the service. The mount itself
     * waits until onVerifiedUser queues it.
     */
    private void handleVerifyUser() {
        if (mPpService != null) {
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_ON_ING);
            mPpService.handleVerifyUser(true);
        }
    }

    /**
     * Only queues the mount, so the actual mounting runs on the handler thread and is guarded
     * there against repeats.
     */
    void onVerifiedUser() {
        PersonalPageLog.i(TAG, "onVerifiedUser");
        requestMountPrivateStorage();
    }

    private void requestMountPrivateStorage() {
        mH.removeMessages(H.MSG_MOUNT_PRIVATE_STORAGE);
        mH.sendEmptyMessage(H.MSG_MOUNT_PRIVATE_STORAGE);
    }

    /**
     * Synchronized and guarded by the static flag, so a mount request after a success only logs.
     * If the service or its storage manager is null, nothing changes. On success the flag, the ON
     * DB state, a 2-second check alarm and the survey follow in that order. On failure only a log
     * line is written, and the DB keeps its earlier value, such as the turning-on state written by
     * handleVerifyUser.
     */
    private synchronized void handleMountPrivateStorage() {
        if (mIsMountedPrivateStorage) {
            PersonalPageLog.i(TAG, "handleMountPrivateStorage: already mounted");
            return;
        }
        if (mPpService != null) {
            mPpStorageMgr = mPpService.getPrivateModeStorageManager();
            if (mPpStorageMgr == null) {
                PersonalPageLog.e(TAG, "handleMountPrivateStorage: StorageManager is null");
                return;
            }
        } else {
            return;
        }
        if (mPpStorageMgr.changeNormalPrivateModeStorage(true, mInstance)) {
            mIsMountedPrivateStorage = true;
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_ON);
            registerCheckAlarm(true);
            mPpService.sendPrivateModeSurvey(true);
        } else {
            PersonalPageLog.e(TAG, "handleMountPrivateStorage: Failed to mount Private Storage");
        }
    }

    /**
     * Builds the same broadcast PendingIntent that PrivateModeReceiver arms: same receiver, action
     * and request code 0. FLAG_CANCEL_CURRENT therefore replaces any earlier one, and cancel
     * matches it. With true, the alarm fires once, 2000 ms from now, on the elapsed-time clock,
     * which does not wake the device.
     */
    private void registerCheckAlarm(boolean isTurnOn) {
        PersonalPageLog.i(TAG, "registerCheckAlarm called");
        Intent intent = new Intent(mPpService, PrivateModeReceiver.class);
        intent.setAction("com.samsung.android.personalpage.action.CHECK_M2P");
        PendingIntent pending = PendingIntent.getBroadcast(mPpService, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) mPpService.getSystemService(Context.ALARM_SERVICE);

        if (isTurnOn) {
            am.setExact(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 2000L, pending);
        } else {
            am.cancel(pending);
        }
    }

    private void requestUnmountPrivateStorage() {
        mH.removeMessages(H.MSG_UNMOUNT_PRIVATE_STORAGE);
        mH.sendEmptyMessage(H.MSG_UNMOUNT_PRIVATE_STORAGE);
    }

    /**
     * If the flag says nothing is mounted, the DB is simply set to OFF. When the storage manager
     * is missing or the unmount fails, the flag is left as it is. The DB is then set from what the
     * service reports as mounted, so the setting follows the real storage state rather than the
     * request.
     */
    private synchronized void handleUnmountPrivateStorage() {
        if (!mIsMountedPrivateStorage) {
            PersonalPageLog.i(TAG, "handleMountPrivateStorage: already unmounted");
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF);
            return;
        }
        if (mPpService != null) {
            mPpStorageMgr = mPpService.getPrivateModeStorageManager();
            if (mPpStorageMgr == null) {
                PersonalPageLog.e(TAG, "handleUnmountPrivateStorage: StorageManager is null");
                updatePrivateModeDB(mPpService.isPrivateStorageAtLeastMounted()
                        ? PersonalPageConfig.DB_PRIVATE_MODE_ON : PersonalPageConfig.DB_PRIVATE_MODE_OFF);
                return;
            }
        } else {
            return;
        }
        if (mPpStorageMgr.changePrivateModeStorage(false)) {
            mIsMountedPrivateStorage = false;
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF);
        } else {
            PersonalPageLog.e(TAG, "handleUnmountPrivateStorage: Failed to Unmount Private Storage");
            updatePrivateModeDB(mPpService.isPrivateStorageAtLeastMounted()
                    ? PersonalPageConfig.DB_PRIVATE_MODE_ON : PersonalPageConfig.DB_PRIVATE_MODE_OFF);
        }
    }

    /**
     * Carries the on or off choice in arg1 (1 for true, 0 for false); the MSG_SHOW_DIALOG case in
     * H reads it.
     */
    private void requestShowDialog(boolean status) {
        mH.removeMessages(H.MSG_SHOW_DIALOG);
        mH.obtainMessage(H.MSG_SHOW_DIALOG, status ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Synchronized so the list cannot change during the loop. The loop's update clause calls
     * onEvent, so each client is logged first and then notified; an empty list notifies nobody.
     */
    protected synchronized void notifyEventToClient(int evtId) {
        PrivateModeClient client;
        for (Iterator<PrivateModeClient> iterator = mClientList.iterator(); iterator
                .hasNext(); client.onEvent(evtId)) {
            client = iterator.next();
            PersonalPageLog.d(TAG, "notifyEventToClient, client : " + client
                    + ", onStateChange : " + evtIdToString(evtId));
        }
    }

    /**
     * Gives a debug name for an event id. Any id without a case, for example 5, maps to "NULL".
     */
    private String evtIdToString(int evtId) {
        String evtString = "NULL";
        switch (evtId) {
        case 0:
            evtString = "PREPARED";
            break;
        case 1:
            evtString = "MOUNTED";
            break;
        case 2:
            evtString = "UNMOUNTED";
            break;
        case 3:
            evtString = "CANCELLED";
            break;
        case 21:
            evtString = "ERROR_INTERNAL";
            break;
        default:
            evtString = "NULL";
            break;
        }
        return evtString;
    }

    /**
     * Returns the client's binder as its token. It returns null when client is null or when
     * isM2PActivating reports true; in the second case a toast message is queued instead.
     * Registering the same binder twice adds no entry but still queues the turn-on dialog request.
     */
    public IBinder registerClient(IPrivateModeClient client, Bundle clientInfo) throws RemoteException {
        IBinder token = null;
        if (client == null) {
            PersonalPageLog.e(TAG, "registerClient: client is null");
        } else if (PrivateModeManager.isM2PActivating()) {
            PersonalPageLog.e(TAG, "registerClient: M2P is Activating");
            mH.removeMessages(H.MSG_SHOW_TOAST);
            mH.sendEmptyMessage(H.MSG_SHOW_TOAST);
        } else {
            mClientName = clientInfo.getString("package_name");
            token = client.asBinder();
            int pid = Binder.getCallingPid();
            PersonalPageLog.i(TAG, "registerClient: client=" + client.hashCode()
                    + " as token=" + token + " from pid=" + pid + " package_name="+mClientName);

             // Runs after mClientName has already been overwritten from clientInfo, so a rejected
             // caller still changes that field before the SecurityException.
             mPpService.enforceCallingOrSelfPermission(PERMISSION_START_PRIVATE_MODE, null);

            synchronized (this) {
                if (mTokenMap.containsKey(token)) {
                    PersonalPageLog.w(TAG, "registerClient: client already registered");
                    requestShowDialog(true);
                } else {
                    // Receives this service, the client binder, the calling pid and the info
                    // bundle.
                    PrivateModeClient pmClient = new PrivateModeClient(this, client, pid, clientInfo);
                    mTokenMap.put(token, pmClient);
                    mClientList.add(pmClient);
                    requestShowDialog(true);
                }
            }
        }
        return token;
    }

    /**
     * Works like unregisterClient, except that it first stores isSuccess in
     * mIsSuccessFileTransfer, even for a null or unknown token. For a registered token it cleans
     * up that client only. It then drops every client before queuing the client check.
     */
    public boolean unRegisterClient(IBinder token, boolean isSuccess) throws RemoteException {
        boolean success = false;
        mIsSuccessFileTransfer = isSuccess;
        if (token == null) {
            PersonalPageLog.e(TAG, "unregisterClient: token is null");
        } else {
            PersonalPageLog.i(TAG, "unregisterClient: token=" + token + " from pid=" + Binder.getCallingPid());

            mPpService.enforceCallingOrSelfPermission(PERMISSION_START_PRIVATE_MODE, null);

            synchronized (this) {
                if (!mTokenMap.containsKey(token)) {
                    PersonalPageLog.e(TAG, "unregisterClient: client(" + token + ") is not registered!!!");
                } else {
                    PrivateModeClient client = mTokenMap.get(token);
                    client.cleanUp();
                    // Both collections are cleared together, so any other registered client is
                    // forgotten as well, without its cleanUp being called.
                    mTokenMap.clear();
                    mClientList.clear();
                    requestCheckClients();
                    success = true;
                }
            }
        }
        return success;
    }


    /**
     * Returns true only when the token was registered. A null or unknown token returns false and
     * only writes a log line.
     */
    public boolean unregisterClient(IBinder token) throws RemoteException {
        boolean success = false;
        if (token == null) {
            PersonalPageLog.e(TAG, "unregisterClient: token is null");
        } else {
            PersonalPageLog.i(TAG, "unregisterClient: token=" + token + " from pid=" + Binder.getCallingPid());

            mPpService.enforceCallingOrSelfPermission(PERMISSION_START_PRIVATE_MODE, null);

            synchronized (this) {
                if (!mTokenMap.containsKey(token)) {
                    PersonalPageLog.e(TAG, "unregisterClient: client(" + token + ") is not registered!!!");
                } else {
                    PrivateModeClient client = mTokenMap.get(token);
                    client.cleanUp();
                    mTokenMap.clear();
                    mClientList.clear();
                    requestCheckClients();
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Any client's death clears every client and queues MSG_CHECK_CLIENTS, which leads into the
     * turn-off path.
     */
    void onClientDied(IBinder token, PrivateModeClient argClient) {
        PersonalPageLog.i(TAG, "onClientDied: token=" + token + " client=" + argClient);
        synchronized (this) {
            mClientList.clear();
            mTokenMap.clear();
            requestCheckClients();
        }
    }

    /**
     * With status true it builds the turn-on disclaimer, which has only an OK button. With false
     * it builds the non-cancelable turn-off dialog with Cancel and OK. The DB is first marked as
     * turning on or off. A turn-off request while nothing is mounted shows no dialog and moves the
     * DB straight on to OFF.
     */
    private void showPrivateModeNormalDialog(final boolean status) {
        if (mPpService == null) {
            PersonalPageLog.e(TAG, "showPrivateModeNormalDialog: personalPageService is NULL!!");
            return;
        }

        PersonalPageLog.d(TAG, "showPrivateModeNormalDialog: " + status + ", mIsMountedPrivateStorage : " + mIsMountedPrivateStorage);
        // Only one dialog is kept: an earlier one still on screen is closed before the field is
        // replaced.
        if (mPrivateModeNormalDialog != null && mPrivateModeNormalDialog.isShowing()) {
            mPrivateModeNormalDialog.dismiss();
        }

        if (status) {
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_ON_ING);
        } else {
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF_ING);
        }

        if (!mIsMountedPrivateStorage && status == false) {
            PersonalPageLog.i(TAG,"showPrivateModeNormalDialog: Cancel from Confirm window or Verify window");
            updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mPpService);
            // Below level 3 the title is always the default alert title; at level 3 or higher it
            // depends on mClientName.
            if (mPpService.getLevelPrivatemode() >= 3) {
                if ("com.sec.android.app.launcher".equals(mClientName)){
                    // Launcher keeps the default alert title.
                    builder.setTitle(android.R.string.dialog_alert_title);
                } else {
                   builder.setTitle(R.string.private_mode_popup_m2p_title);
                }
            } else {
                builder.setTitle(android.R.string.dialog_alert_title);
            }

            // The turn-off dialog cannot be dismissed by back or an outside touch, so the user
            // must pick a button. The service's receiver is registered at this point.
            if (!status) {
                builder.setCancelable(false);
                mPpService.registerPersonalPageReceiver();
            }

            builder.setMessage(R.string.private_mode_popup_m2p_msg);
            if (status) {
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                           @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // isCheck stays true at every level, so OK always sets the
                                // on-disclaimer preference. Once it is set, a later
                                // MSG_SHOW_DIALOG with arg1 1 skips this dialog and goes straight
                                // to verification.
                                boolean isCheck = true;

                                if (PrivateModeManagerService.this.mPpService.getLevelPrivatemode() > 3) {
                                    isCheck = true;
                                }

                                PrivateModeManagerService.this.mPpService.setPreferences("pref_pp_normal_on_disclaimer_noti", isCheck);

                                requestVerifyUser();
                            }
                        });
            } else {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel records the off-disclaimer preference and clears the mounted flag
                        // without unmounting. It then calls the service's handleM2pKeepMode(true).
                        PrivateModeManagerService.this.mPpService.setPreferences("pref_pp_normal_off_disclaimer_noti", true);
                        mIsMountedPrivateStorage = false;
                        PrivateModeManagerService.this.mPpService.handleM2pKeepMode(true);
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the same preference as Cancel, so later client checks unmount
                        // without this dialog, then queues the unmount.
                        PrivateModeManagerService.this.mPpService.setPreferences("pref_pp_normal_off_disclaimer_noti", true);
                        requestUnmountPrivateStorage();
                    }
                });
            }

            mPrivateModeNormalDialog = builder.create();
            // Runs when the dialog is cancelled, which back or an outside touch cannot do for the
            // turn-off dialog. For turn-on it sends clients event 3 (CANCELLED) and, above level
            // 3, sets the on-disclaimer preference. Either way the DB is then set from the real
            // mount state.
            mPrivateModeNormalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   PersonalPageLog.d(TAG, "NormalModePopup: onCancel, mIsMountedPrivateStorage : " + mIsMountedPrivateStorage);
                   if (status) {
                        notifyEventToClient(3);

                        if (PrivateModeManagerService.this.mPpService.getLevelPrivatemode() > 3) {
                            PrivateModeManagerService.this.mPpService.setPreferences("pref_pp_normal_on_disclaimer_noti", true);
                        }
                   }

                   updatePrivateModeDB(PrivateModeManagerService.this.mPpService.isPrivateStorageAtLeastMounted() ?
                    PersonalPageConfig.DB_PRIVATE_MODE_ON : PersonalPageConfig.DB_PRIVATE_MODE_OFF);
                }
            });

            // A system dialog window type lets the dialog appear from the service context, which
            // has no activity window.
            mPrivateModeNormalDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            mPrivateModeNormalDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mPrivateModeNormalDialog.show();
        }
    }

    /**
     * Every value is written to the setting. Only ON and OFF also switch the notification and set
     * the mode property to "2" or "0"; the in-progress values leave both as they were.
     */
    private void updatePrivateModeDB(int value) {
        if (mPpService != null) {
            mPpService.updateSettingDB(value);

            if (value == PersonalPageConfig.DB_PRIVATE_MODE_ON) {
                PersonalPageNotiManager.setPrivateModeNotification(true);
                SystemProperties.set("sys.samsung.personalpage.mode", "2");
            } else if (value == PersonalPageConfig.DB_PRIVATE_MODE_OFF) {
                PersonalPageNotiManager.setPrivateModeNotification(false);
                SystemProperties.set("sys.samsung.personalpage.mode", "0");
            }
        }
    }

    private int getDensity() {
        return mPpService.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The permission check is skipped when mPpService is null. The caller identity is cleared
     * while clients dump themselves and is restored afterwards.
     */
    protected synchronized void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (mPpService != null && mPpService.checkCallingPermission(Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
            pw.println("Permission Denial: can't dump PrivateModeManagerService" +
                       " from from pid=" + Binder.getCallingPid() +
                       ", uid=" + Binder.getCallingUid() +
                       " without permission " + Manifest.permission.DUMP);
            return;
        }

        pw.println(PrivateModeManagerService.class.getSimpleName());
        pw.println("===========================================================================");
        long origId = Binder.clearCallingIdentity();

        pw.println();
        pw.println("  Active clients:");
        int index = 0;
        if (mClientList != null && mClientList.size() > 0) {
            for (PrivateModeClient c : mClientList) {
                pw.print("  * Client #" + index + ": ");
                c.dump(pw);
                index++;
            }
        } else {
            pw.println("    None.");
            pw.println();
        }
        pw.flush();
        Binder.restoreCallingIdentity(origId);
    }

    protected int getNumOfRegisteredClient() {
        if (mClientList != null && mClientList.size() > 0) {
            PersonalPageLog.i(TAG, "getNumOfRegisteredClient: " + mClientList.size());
            return mClientList.size();
        } else {
            PersonalPageLog.i(TAG, "getNumOfRegisteredClient: 0");
            return 0;
        }
    }

    /**
     * Sends event 3 (CANCELLED) to every client but leaves them registered; only the unregister
     * and death paths remove clients.
     */
    protected synchronized void killAllClients() {
        PersonalPageLog.i(TAG, "killAllClients");
        notifyEventToClient(3);
    }

    /**
     * Resets only the static mounted flag; storage, the DB setting and any armed alarm are left
     * untouched.
     */
    protected void clearNormalM2P() {
        mIsMountedPrivateStorage = false;
    }

    private class H extends Handler {
        private static final int MSG_CHECK_CLIENTS = 0x0200;
        private static final int MSG_MOUNT_PRIVATE_STORAGE = 0x0201;
        private static final int MSG_UNMOUNT_PRIVATE_STORAGE = 0x0202;
        private static final int MSG_VERIFY_USER = 0x0203;
        private static final int MSG_SHOW_DIALOG = 0x0204;
        private static final int MSG_SHOW_TOAST = 0x0205;

        /**
         * Maps each message code to its debug name; codeToString returns null for any code not
         * listed here.
         */
        private final SparseArray<String> mMsgCodes = new SparseArray<String>();

        public H() {
            /** Map of codes and messages to be used for debug output */
            mMsgCodes.put(MSG_CHECK_CLIENTS, "MSG_CHECK_CLIENTS");
            mMsgCodes.put(MSG_MOUNT_PRIVATE_STORAGE, "MSG_MOUNT_PRIVATE_STORAGE");
            mMsgCodes.put(MSG_UNMOUNT_PRIVATE_STORAGE, "MSG_UNMOUNT_PRIVATE_STORAGE");
            mMsgCodes.put(MSG_VERIFY_USER, "MSG_VERIFY_USER");
            mMsgCodes.put(MSG_SHOW_DIALOG, "MSG_SHOW_DIALOG");
            mMsgCodes.put(MSG_SHOW_TOAST, "MSG_SHOW_TOAST");
        }

        private String codeToString(int msg) {
            return mMsgCodes.get(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalPageLog.d(TAG, "handleMessage: " + codeToString(msg.what));

            switch (msg.what) {
            case MSG_CHECK_CLIENTS:
                handleCheckClients();
                break;

            case MSG_MOUNT_PRIVATE_STORAGE:
                handleMountPrivateStorage();
                break;

            case MSG_UNMOUNT_PRIVATE_STORAGE:
                handleUnmountPrivateStorage();
                break;

            case MSG_VERIFY_USER:
                handleVerifyUser();
                break;

            // arg1 1 means turn on: the disclaimer shows until its preference is set, and after
            // that verification starts at once. arg1 0 makes the same turn-off choice as
            // handleCheckClients.
            case MSG_SHOW_DIALOG:
                if (msg.arg1 == 1) {
                    if (!mPpService.getPreferenceBoolean("pref_pp_normal_on_disclaimer_noti", false)) {
                        showPrivateModeNormalDialog(true);
                    } else {
                        requestVerifyUser();
                    }
                } else {
                    if (mPpService.getLevelPrivatemode() >= 3) {
                        updatePrivateModeDB(PersonalPageConfig.DB_PRIVATE_MODE_OFF_ING);
                        requestUnmountPrivateStorage();
                    } else {
                        if (!mPpService.getPreferenceBoolean("pref_pp_normal_off_disclaimer_noti", false)) {
                            showPrivateModeNormalDialog(false);
                        } else {
                            requestUnmountPrivateStorage();
                        }
                    }
                }
                break;

            case MSG_SHOW_TOAST:
                PersonalPageNotiManager.showToastMessage(R.string.private_mode_toast_ism2p);
                break;
            }
            // Handler's own handleMessage does nothing, so this call adds no handling.
            super.handleMessage(msg);
        }
    }
}
