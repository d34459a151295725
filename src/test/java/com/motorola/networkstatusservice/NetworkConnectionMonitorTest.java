/*
 * Checks how NetworkConnectionMonitor turns a connectivity change into system properties. labelFor
 * builds a connected NetworkInfo of the given type and subtype, delivers it in a
 * CONNECTIVITY_ACTION intent, and reads back media.proxy.network.type. The second test also reads
 * media.proxy.rtsp.addr to see whether that same event resets the proxy address, depending on the
 * build's customer id.
 */
package com.motorola.networkstatusservice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionMonitorTest {

    private static String labelFor(int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        // onReceive is called directly on a fresh monitor, so no registration or looper idling is
        // needed before the property is read.
        new NetworkConnectionMonitor().onReceive(RuntimeEnvironment.getApplication(), intent);
        return SystemProperties.get("media.proxy.network.type");
    }

    @Test
    public void labelsWifiKnownMobileSubtypesAndUnknownOnes() {
        assertEquals("WiFi", labelFor(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("DOrA", labelFor(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_A));
        // A mobile subtype without a label of its own, such as NR, must give unknown rather than
        // keep the WiFi value set just before.
        assertEquals("unknown", labelFor(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
    }

    @Test
    public void resetsTheProxyAddressesUnlessTheCustomerIsSprint() {
        SystemProperties.set("media.proxy.rtsp.addr", "rtsp.vog.carrier.example");
        labelFor(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("0.0.0.0", SystemProperties.get("media.proxy.rtsp.addr"));

        // With this customer id set, the same WiFi event must leave the seeded address as it is.
        SystemProperties.set("ro.mot.build.customerid", "sprint");
        SystemProperties.set("media.proxy.rtsp.addr", "rtsp.vog.carrier.example");
        labelFor(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("rtsp.vog.carrier.example", SystemProperties.get("media.proxy.rtsp.addr"));
    }
}
