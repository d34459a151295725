package com.motorola.networkstatusservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkConnectionMonitor extends BroadcastReceiver {
    private static final String TAG = "NetworkConnectionMonitor";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"networkconnectionmonitor onReceive()");
        // Only the connectivity action is handled; any other action this receiver gets is ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A broadcast without this extra counts as connected, because the default is false.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if(!noConnectivity) {
                String iptv_networkType = "media.proxy.network.type";
                // Stays "unknown" when the subtype matches none of the cases below.
                String iptv_type = "unknown";
                Log.d(TAG,"getType is "+networkInfo.getType());
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    iptv_type = "WiFi";
                } else {
                    // Any non-WiFi connection is described by its radio subtype
                    int subtype = networkInfo.getSubtype();
                    Log.d(TAG,"getSubtype is "+subtype);
                    // Each listed subtype maps to a fixed label, e.g. HSDPA gives "HSDPA" and
                    // 1xRTT gives "IS2000". The EVDO revisions map as 0 to "EVDO", A to "DOrA" and
                    // B to "DOrB".
                    switch (subtype) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                                iptv_type = "LTE";
                                break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                iptv_type = "DOrB";
                                break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                iptv_type = "HSDPA";
                                break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                iptv_type = "HSPA";
                                break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                iptv_type = "HSPAP";
                                break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                iptv_type = "HSUPA";
                                break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                                iptv_type = "IS2000";
                                break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                iptv_type = "CDMA";
                                break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                iptv_type = "GPRS";
                                break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                iptv_type = "UMTS";
                                break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                iptv_type = "EVDO";
                                break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                                iptv_type = "eHrpd";
                                break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                iptv_type = "DOrA";
                                break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                iptv_type = "EDGE";
                                break;
                    }
                }
                // The operator name is only logged; it plays no part in what gets written.
                TelephonyManager telephonyManager = new TelephonyManager(context);
                Log.d(TAG,"in NetworkConnectionMonitor(), NetworkOperatorName = "+telephonyManager.getNetworkOperatorName());
                // An unset customer id reads as "0", so such builds take the reset branch. The
                // comparison ignores case.
                if(!"sprint".equalsIgnoreCase(SystemProperties.get("ro.mot.build.customerid", "0"))) {
                    SystemProperties.set("media.proxy.http.addr", "0.0.0.0");
                    SystemProperties.set("media.proxy.rtsp.addr", "0.0.0.0");
                }
                Log.d(TAG,"in NetworkConnectionMonitor(), network type is "+iptv_type);
                // Overwrites the previous label on every connected broadcast, after any proxy
                // address reset.
                SystemProperties.set(iptv_networkType,iptv_type);
            } else if(networkInfo.getType() != ConnectivityManager.TYPE_MOBILE
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            }
        }
    }
}
