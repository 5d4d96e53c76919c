/*
 * Represents one client of the private mode service. It keeps the client's callback in its own
 * RemoteCallbackList, records the pid, package name and creation time, and holds a list of paths.
 * The service sends events through onEvent, which broadcasts them to each registered callback.
 * When a callback's process dies the callback is removed, and once none remain the service is told
 * through onClientDied with the client's binder token.
 */
package com.samsung.android.personalpage.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.samsung.android.personalpage.service.util.PersonalPageLog;
import com.samsung.android.privatemode.IPrivateModeClient;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivateModeClient {
    private static final String TAG = "PrivateModeClient";
    private PrivateModeManagerService mService;
    /**
     * Set once event 1 has been delivered to a callback. From then on, onEvent skips event 1 for
     * this record.
     */
    private boolean mIsDeliveredMount;
    
    // Object that receives callbacks from the IPrivateModeClient
    private IPrivateModeClient mClient;
    
    // Used to notify when the client process dies.
    private IBinder mToken;
    private int mPid;
    private String mPackageName;
    
    // contains folder list to be mounted.
    private ArrayList<String> mSrcList;
    /**
     * Creation time of the record, shown by toString and dump.
     */
    private String time;
    /*
     * This is called when client is died. This can be used by PrivateManagerService
     * to clean the things that are related to the client
     */

    private RemoteCallbackList<IPrivateModeClient> mRemoteClients = new RemoteCallbackList<IPrivateModeClient>()
    {
        @Override
        public void onCallbackDied(IPrivateModeClient callBack)
        {
            PersonalPageLog.w(TAG, "onCallbackDied: client=" + callBack);
            // Inside this subclass, unregister and getRegisteredCallbackCount are the list's own
            // methods, not the record's token-based unregister.
            unregister(callBack);
            // The service is told only after the last callback is gone.
            if (getRegisteredCallbackCount() == 0) {
                mService.onClientDied(mToken, PrivateModeClient.this);
            }
        }
    };
    PrivateModeClient(PrivateModeManagerService service, IPrivateModeClient callback, int pid, Bundle clientInfo)
    {
        mIsDeliveredMount = false;
        mSrcList = null;
        mService = service;
        mPid = pid;
        // The callback's binder identifies this client. unregister compares against it, and it is
        // passed to the service when the client dies.
        mToken = callback.asBinder();
        mClient = callback;
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ");
        // Without a bundle, or without a package_name entry, the name stays null and prints as
        // null in toString.
        if (clientInfo != null)
        {
            mPackageName = clientInfo.getString("package_name");
        }
        register(callback);
        time = sdf.format(new Date());
    }

    /**
     * kill unregisters every callback and stops the list from accepting new ones. The field is
     * then nulled, so a second cleanUp does nothing. After this, register, unregister and onEvent
     * may not be called, because they use the list directly.
     */
    public void cleanUp()
    {
        if (mRemoteClients != null) {
            mRemoteClients.kill();
            mRemoteClients = null;
        }
    }
    /**
     * register
     * @param cb
     * @return Boolean
     */
    public boolean register(IPrivateModeClient cb)
    {
        return mRemoteClients.register(cb);
    }
    /**
     * unregister
     * @param token
     * @return Boolean
     */
    public boolean unregister(IBinder token)
    {
        // Compares binder identity with ==, so only this client's own token unregisters its
        // callback. Any other token returns false.
        if (token == mToken) {
            return mRemoteClients.unregister(mClient);
        }
        return false;
    }
    
    public void setFilepathList(List<String> argSrcPaths) 
	{
		// Keeps a copy, so later changes to the caller's list don't reach this record. getPathList
		// returns null until this method is called.
		mSrcList = new ArrayList<String>(argSrcPaths);
	}
    
	public ArrayList<String> getPathList() 
	{
		return mSrcList;
	}
    
    public void onEvent(int evtId)
    {
        // Holding the list's lock keeps two onEvent calls from overlapping, since a
        // RemoteCallbackList allows only one broadcast at a time.
        synchronized (mRemoteClients)
        {
            int N = mRemoteClients.beginBroadcast();
            for (int i = 0; i < N; i++)
            {
                IPrivateModeClient client = mRemoteClients.getBroadcastItem(i);
                PersonalPageLog.d(TAG, "Calling IPrivateModeClient: " + client + ", Id=" + evtId);
                try {
                    // Event 1 reaches a callback only if it has not yet been delivered. The flag
                    // is set only when onStateChange returns normally, so a call that throws
                    // leaves the flag clear for the next event 1. Other ids go to every callback
                    // each time, and the second argument is always 0.
                    if(evtId == 1) {
                    	if(!mIsDeliveredMount) {
                        client.onStateChange(evtId, 0);
                        mIsDeliveredMount = true;
                    	}
                    } else {
	                	client.onStateChange(evtId, 0);
                		}
                } catch (Exception e) {
                	// A failing callback is logged and skipped so the rest still receive the
                	// event. finishBroadcast must still run afterwards to end the broadcast.
                	PersonalPageLog.d(TAG, "Calling IPrivateModeClient failed: " + e);
                }
            }
            mRemoteClients.finishBroadcast();
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(96);
        buf.append("ClientRecord { ").append(time).append(" Name=").append(mPackageName).append(", pid=").append(mPid).append(", hashCode=")
                .append(hashCode()).append(" }");
        return buf.toString();
    }

    /**
     * dump
     * @param pw
     */
    void dump(PrintWriter pw)
    {
        pw.println(this);
    }
    
}
