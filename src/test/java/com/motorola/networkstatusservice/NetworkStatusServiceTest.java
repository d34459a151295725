/*
 * Checks NetworkStatusService's start-up and shutdown. start creates and starts the service, then
 * idles the main looper until a connectivity receiver is registered, since the service registers
 * it from another thread. connectLte broadcasts a connected LTE network and returns the published
 * network type. The service must publish the modem's NAI as media.proxy.username, or a fixed
 * default account when the modem holds no profile, and must unregister its receiver on destroy.
 */
package com.motorola.networkstatusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean monitoring() {
        return shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the service as the system does, and idles the main looper until its thread has registered. */
    private ServiceController<NetworkStatusService> start() throws InterruptedException {
        ServiceController<NetworkStatusService> service =
                Robolectric.buildService(NetworkStatusService.class).create().startCommand(0, 1);
        // At most 1000 rounds of 10 ms, about 10 seconds; if no receiver appears, the loop simply
        // ends and later assertions fail.
        for (int i = 0; i < 1000 && !monitoring(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return service;
    }

    private String connectLte() {
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lte));
        shadowOf(Looper.getMainLooper()).idle();
        return SystemProperties.get("media.proxy.network.type");
    }

    @Test
    public void publishesTheNaiOrTheDefaultAccountAndMonitorsConnectivityUntilDestroyed() throws Exception {
        ServiceController<NetworkStatusService> service = start();
        // No profile has been written to the modem stub yet, so the default account is expected.
        assertEquals("TESTACCOUNT00@CARRIER.EXAMPLE", SystemProperties.get("media.proxy.username"));
        service.destroy();
        assertFalse(monitoring());

        rde_gen_profile_type profile = new rde_gen_profile_type();
        // The trailing NUL must be cut off, so the published username is only the text before it.
        profile.nai = "user@carrier.example\0".getBytes("US-ASCII");
        // The stub is a singleton, so this profile is still there at the next start; the reply
        // goes to a plain Handler, which ignores it.
        OemCdmaTelephonyManager.getInstance().setMipGenProfile(1, profile, new Handler(Looper.getMainLooper()));
        service = start();
        assertEquals("user@carrier.example", SystemProperties.get("media.proxy.username"));
        assertEquals("LTE", connectLte());

        service.destroy();
        // Clearing the property first shows that after destroy an LTE broadcast no longer changes
        // it.
        SystemProperties.set("media.proxy.network.type", "");
        assertEquals("", connectLte());
    }
}
