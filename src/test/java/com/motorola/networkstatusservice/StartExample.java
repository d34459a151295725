/*
 * Runs the whole app once as the system would, printing the media.proxy properties after each
 * stage instead of asserting anything. It seeds the DM tree with an HTTP PD proxy port and the
 * modem stub with an NAI, sends BOOT_COMPLETED, and starts the service from the intent that boot
 * asked for. It then waits for the service's connectivity receiver, broadcasts an LTE connection,
 * and changes the RTSP port through the provider. Each broadcast or update is followed by idling
 * the main looper, so its effects are in place before printing.
 */
package com.motorola.networkstatusservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_RDE_Data.rde_gen_profile_type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import omadm.DmTreeProvider;

/**
 * The start: plays the system's part for the app (mvn -q test -Dtest=StartExample). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static void print(String step) {
        System.out.println(step);
        for (String key : new String[] { "username", "network.type", "http.addr", "http.port", "rtsp.addr",
                "rtsp.port" }) {
            System.out.println("  media.proxy." + key + " = " + SystemProperties.get("media.proxy." + key));
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();

        // The device: the DM tree with one operator value, and a modem holding an NAI.
        ContentValues node = new ContentValues();
        // Seeded before any resolver call, so the overlay is applied when the streaming database
        // is first created.
        node.put("name", "./Con/MediaStream/HTTPPDProxyPort");
        node.put("value", "8080");
        Robolectric.buildContentProvider(DmTreeProvider.class).create(OverlayHelper.DM_TREE_URI.getAuthority()).get()
                .insert(OverlayHelper.DM_TREE_URI, node);
        rde_gen_profile_type profile = new rde_gen_profile_type();
        profile.nai = "user@carrier.example".getBytes("US-ASCII");
        // The NAI has no trailing NUL here, unlike the one in NetworkStatusServiceTest.
        OemCdmaTelephonyManager.getInstance().setMipGenProfile(1, profile, new Handler(main));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(main).idle();
        print("boot completed");

        // The service is built from the very intent that the boot broadcast started.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NetworkStatusService.class, started).create().startCommand(0, 1);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unlike start in NetworkStatusServiceTest, this wait has no bound.
        while (!shadowOf(app).hasReceiverForIntent(connectivity)) {
            shadowOf(main).idle();
            Thread.sleep(10);
        }
        print("service started");

        // The intent that served as the registration probe is reused, now carrying a connected LTE
        // NetworkInfo.
        connectivity.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connectivity);
        shadowOf(main).idle();
        print("connected to LTE");

        ContentValues port = new ContentValues();
        // No where clause, so the new port is written to every row, and the change broadcast
        // publishes it.
        port.put("rtsp_proxy_port", 5554);
        app.getContentResolver().update(NetworkStatus.Streaming.STREAMING_CONTENT_URI, port, null, null);
        shadowOf(main).idle();
        print("rtsp_proxy_port changed to 5554");
    }
}
