package com.motorola.networkstatusservice;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkStatusReceiver extends BroadcastReceiver{
	static final String TAG = "NetworkStatusReceiver";

	/**
	 * Custom broadcast action that triggers a resync of the proxy properties without a reboot.
	 */
	static final String STREAMING_SETTING_CHANGED = "com.motorola.internal.intent.action.STREAMING_SETTING_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "received Intent " + intent.getAction());
		if(intent.getDataString() != null)
		{
			Log.d(TAG, "received Intent -- data--" + intent.getDataString());
		}

		// On boot the service is started before the sync, and the sync then runs synchronously in
		// this receiver call.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent run = new Intent(context, NetworkStatusService.class);
			context.startService(run);
			
			updateStreamingConfig(context);
		}else if (STREAMING_SETTING_CHANGED.equals(intent.getAction())) {
			Log.d(TAG, "received Intent -- ACTION_STREAMING_SETTING_CHANGED");
			updateStreamingConfig(context);
		}
	}
	
	private void updateStreamingConfig(Context context) { 

		// The order of these columns fixes the cursor indexes 0 to 5 read below, so reordering
		// this array breaks the getString and getInt calls.
		String[] STREAMING_PROJECTION = new String[] {
			"mcd_url",
			"rtsp_proxy_addr",
			"rtsp_proxy_port",
			"http_pd_proxy_addr", 
			"http_pd_proxy_port",
			"buffer_size",
		};
		// read the streaming configuration from the database and sync it to system properties.
		
		String mcd_url = "";
		// These defaults survive when the provider has no row; for example, an empty table
		// publishes an RTSP port of 554 and an HTTP port of 8085.
		String rtsp_proxy_addr = "rtsp.carrier.example";
		int rtsp_proxy_port = 554;
		String http_pd_addr = "pd.carrier.example";
		int http_pd_port = 8085;
		int buffer_size = 30;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(NetworkStatus.Streaming.STREAMING_CONTENT_URI,
				STREAMING_PROJECTION, null, null, null);
		
		if (cursor != null) {
			// Only the first row is read, and any further rows are ignored.
			if((cursor.getCount() > 0) && cursor.moveToFirst()) {

				mcd_url = cursor.getString(0);						
				rtsp_proxy_addr = cursor.getString(1);																
				rtsp_proxy_port = cursor.getInt(2);												
				http_pd_addr = cursor.getString(3);																
				http_pd_port = cursor.getInt(4);														
				buffer_size = cursor.getInt(5);														
				
				
			}
			cursor.close();
		}		
		// Keys and values are paired by index, so value_array must list its entries in the same
		// order as these keys.
		String[] key_array = new String[] {
				"media.proxy.http.addr",
				"media.proxy.http.port",
				"media.proxy.rtsp.addr",
				"media.proxy.rtsp.port"};
		String[] value_array = new String[] {
				http_pd_addr, String.valueOf(http_pd_port),
				rtsp_proxy_addr, String.valueOf(rtsp_proxy_port)};
		for(int i=0; i<key_array.length; i++)
		{
			Log.d(TAG, "u00001 in NetworkStatusReceiver() key:" + key_array[i] + " value:" + value_array[i]);
			android.os.SystemProperties.set(key_array[i], value_array[i]);
		}

		TelephonyManager telephonyManager = new TelephonyManager(context);
		Log.e("u00001", "in NetworkStatusReceiver(), NetworkOperatorName = " + telephonyManager.getNetworkOperatorName());
		// proxies are only used on the "sprint" customer build
		if(!"sprint".equalsIgnoreCase(android.os.SystemProperties.get("ro.mot.build.customerid", "0")))
		{
			// Only the addresses are replaced; the ports keep the values written by the loop
			// above, so this block must run after that loop.
			android.os.SystemProperties.set("media.proxy.http.addr", "0.0.0.0");
			android.os.SystemProperties.set("media.proxy.rtsp.addr", "0.0.0.0");
		}
		
		// Reads each property back so the log shows what was actually stored.
		for(int i=0; i<key_array.length; i++)
		{
			Log.d(TAG, "u00001 after setproperty, getproperty key:" + key_array[i] + " value:" + android.os.SystemProperties.get(key_array[i]));
		}
	}
}
