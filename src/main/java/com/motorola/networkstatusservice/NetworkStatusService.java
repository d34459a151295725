/*
 * Unbound service that, on each start, uses a background thread to fetch the profile, publish its
 * NAI as the proxy username property and then register a connectivity receiver. If fetching the
 * profile throws a RuntimeException, a default username is stored instead. Registration and the
 * unregistration done in onDestroy are synchronized on the service and share two flags. Because of
 * this, a thread that finishes after destruction registers nothing, and only a receiver that was
 * actually registered is unregistered.
 */
package com.motorola.networkstatusservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager;

public class NetworkStatusService extends Service{
	private static final String TAG = "NetworkStatusService";
	private NetworkConnectionMonitor mConnectionReceiver;
	private NetworkConnmoDataProvider mConnmoDataProvider;
	/**
	 * Assigned on the worker thread, not the main thread.
	 */
	private OemCdmaTelephonyManager.OEM_RIL_RDE_Data.rde_gen_profile_type mGenProfile = null;
	// The receiver is registered on onStart's thread, which may finish after onDestroy.
	private boolean mMonitoring = false;
	/**
	 * Set once the service is being destroyed, so that any later registration attempt becomes a
	 * no-op.
	 */
	private boolean mDestroyed = false;
	@Override
	public void onCreate(){
		Log.d(TAG, "NetworkStatusService--onCreate");
		mConnectionReceiver = new NetworkConnectionMonitor();
		mConnmoDataProvider = new NetworkConnmoDataProvider();
	
	}

	
	@Override
	public void onStart(Intent intent, int startId){
		Log.d(TAG, "NetworkStatusService--onStart");
		new Thread(new Runnable() {
	        public void run() {
				Log.d(TAG, "NetworkStatusService--onStart--ThreadRunning");
				try {
					//get NAI
					Log.d(TAG, "get mip gen profile in onstart");
					mGenProfile = mConnmoDataProvider.getMipGenProfile();
					// The conversion stops at the first zero byte, so only the bytes before that
					// terminator become the username.
					android.os.SystemProperties.set("media.proxy.username", byteArrToString(mGenProfile.nai));
				}catch (RuntimeException e) {
					Log.d(TAG, "failed to get NAI");
					//if getting the NAI fails, set up account name to default value
					 android.os.SystemProperties.set("media.proxy.username", "TESTACCOUNT00@CARRIER.EXAMPLE");
				}
				// A nice value of 15 is lower than the default priority, and it is applied only
				// after the profile fetch, so the fetch itself runs at the thread's inherited
				// priority.
				android.os.Process.setThreadPriority(15);
				startMonitoringConnection();
			}  
		}).start();  
	
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "NetworkStatusService--onDestroy");
		stopMonitoringConnection();
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	synchronized private void startMonitoringConnection(){
		if (mDestroyed)
			return;
		IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectionReceiver, aFilter);
		mMonitoring = true;
	}
	
	synchronized private void stopMonitoringConnection(){
		mDestroyed = true;
		// Skipped when no registration happened, because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (mMonitoring)
			unregisterReceiver(mConnectionReceiver);
	}
	//print string
	private static String byteArrToString(byte[] arr) {
		if (arr == null) {
			return "null";
		    }
		int maxLen = arr.length;
		StringBuilder b = new StringBuilder();
		// Each byte is cast directly to a char, so {0x41, 0x42, 0, 0x43} gives "AB". Negative
		// bytes sign-extend, so a byte above 0x7F becomes a char near 0xFFFF.
		for (int i = 0; i < maxLen && arr[i] != 0; i++) {
			if(arr[i] != 0)
				b.append((char)arr[i]);
		    }
		return b.toString();
		}
	
	private static String byteArrToHexString(byte[] arr) {
		if (arr == null) {
			return "null";
		    }
		int maxLen = arr.length;
		StringBuilder b = new StringBuilder();
		b.append("hex:");
		for (int i = 0; i < maxLen; i++) {
			// Each byte is written as two uppercase hex digits followed by a space, so {0x0A,
			// 0xFF} gives "hex:0A FF ".
			b.append(String.format("%02X ", arr[i]));
		    }
		return b.toString();
		}
}
