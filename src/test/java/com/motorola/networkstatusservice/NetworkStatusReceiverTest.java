package com.motorola.networkstatusservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String proxies() {
        return SystemProperties.get("media.proxy.http.addr") + ":" + SystemProperties.get("media.proxy.http.port")
                + " " + SystemProperties.get("media.proxy.rtsp.addr") + ":" + SystemProperties.get("media.proxy.rtsp.port");
    }

    @Test
    public void bootStartsTheServiceAndPublishesTheStoredProxiesWithoutAddresses() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, so its effects can be read right after.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NetworkStatusService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("0.0.0.0:8085 0.0.0.0:554", proxies());
    }

    @Test
    public void aSettingsChangeIsPublishedWithTheAddressesForSprint() {
        // Set before the update so that it is in place when the change broadcast is handled;
        // capitalised here, lowercase in NetworkConnectionMonitorTest.
        SystemProperties.set("ro.mot.build.customerid", "Sprint");
        ContentValues v = new ContentValues();
        v.put("rtsp_proxy_port", 8554);
        app.getContentResolver().update(NetworkStatus.Streaming.STREAMING_CONTENT_URI, v, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The port 8554 comes from the update, and the addresses and HTTP port come from the
        // default row.
        assertEquals("pd.vog.carrier.example:8085 rtsp.vog.carrier.example:8554", proxies());
    }
}
