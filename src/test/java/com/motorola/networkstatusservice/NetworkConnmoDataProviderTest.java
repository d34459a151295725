/*
 * Exercises NetworkConnmoDataProvider's blocking MIP profile calls against the in-memory modem
 * stub. The stub answers with a message to a handler rather than a return value, so each call runs
 * on a worker thread while call idles the main looper from the test thread. With deliverReplies
 * false the looper is never idled, so the reply is never handled and the provider must finish
 * without it.
 */
package com.motorola.networkstatusservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_CDMA_Errno;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_RDE_Data.rde_gen_profile_type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnmoDataProviderTest {
    private final NetworkConnmoDataProvider provider = new NetworkConnmoDataProvider();

    /** Runs a blocking call on another thread while the main looper delivers the modem's replies. */
    private static <T> T call(Callable<T> blocking, boolean deliverReplies) throws Exception {
        FutureTask<T> task = new FutureTask<T>(blocking);
        new Thread(task).start();
        // Polls every 10 ms; the loop has no bound of its own and ends only when the worker's call
        // returns or throws.
        while (!task.isDone()) {
            if (deliverReplies) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        // FutureTask.get rethrows anything the worker threw, wrapped in an ExecutionException.
        return task.get();
    }

    private static rde_gen_profile_type profile(String nai) {
        rde_gen_profile_type profile = new rde_gen_profile_type();
        // Only nai is set; getBytes uses the default charset, as does the matching call in the
        // assertion.
        profile.nai = nai.getBytes();
        return profile;
    }

    @Test
    public void aWrittenProfileIsReadBack() throws Exception {
        assertEquals(OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS,
                call(() -> provider.setMipGenProfile(profile("user@carrier.example")), true));
        assertArrayEquals("user@carrier.example".getBytes(), call(() -> provider.getMipGenProfile(), true).nai);
    }

    @Test
    public void aWriteWithoutAReplyFailsAfterTheTimeout() throws Exception {
        // With no reply handled, the write is expected to give up and report a generic failure
        // rather than block forever.
        assertEquals(OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_GENERIC_FAILURE,
                call(() -> provider.setMipGenProfile(profile("user@carrier.example")), false));
    }
}
