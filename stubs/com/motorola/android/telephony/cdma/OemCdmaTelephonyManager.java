/*
 * Stand-in for the platform's OEM CDMA telephony API, which talks to the modem through the RIL.
 * These machines have no modem: this one keeps the MIP general profiles by index in memory and
 * answers each request asynchronously, as the RIL does, with a message to the caller's handler.
 */
package com.motorola.android.telephony.cdma;

import android.os.AsyncResult;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OemCdmaTelephonyManager {
    private static final int EVENT_SET_RDE_ITEM_DONE = 33554453;
    private static final int EVENT_GET_RDE_ITEM_DONE = 33554454;
    private static final OemCdmaTelephonyManager sInstance = new OemCdmaTelephonyManager();

    private final Map<Integer, byte[]> mMipGenProfiles = new HashMap<Integer, byte[]>();

    public enum OEM_RIL_CDMA_Errno {
        OEM_RIL_CDMA_SUCCESS,
        OEM_RIL_CDMA_GENERIC_FAILURE
    }

    public enum RdeRequestId {
        RDEREQ_GET_MIP_GEN_USER_PROF,
        RDEREQ_SET_MIP_GEN_USER_PROF
    }

    public static class OEM_RIL_CDMA_HookHeader {
        public OEM_RIL_CDMA_Errno error;
    }

    public static class OEM_RIL_CDMA_Result {
        public Object errno;
        public Object obj;
    }

    public static class OEM_RIL_RDE_Data {
        public Object dataObj;

        public static class rde_gen_profile_type {
            public byte[] nai;
        }
    }

    /** Reply bytes: the errno's ordinal, then for a get the profile's NAI. */
    public static class OemCdmaDataConverter {
        public static OEM_RIL_CDMA_HookHeader readHookHeader(byte[] data) {
            if (data == null || data.length == 0) {
                return null;
            }
            OEM_RIL_CDMA_HookHeader hdr = new OEM_RIL_CDMA_HookHeader();
            hdr.error = OEM_RIL_CDMA_Errno.values()[data[0]];
            return hdr;
        }

        public static OEM_RIL_CDMA_Result byteArrToRdeData(byte[] data) {
            OEM_RIL_CDMA_Result res = new OEM_RIL_CDMA_Result();
            res.errno = readHookHeader(data).error;
            if (res.errno == OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS) {
                OEM_RIL_RDE_Data.rde_gen_profile_type profile = new OEM_RIL_RDE_Data.rde_gen_profile_type();
                profile.nai = Arrays.copyOfRange(data, 1, data.length);
                OEM_RIL_RDE_Data rde = new OEM_RIL_RDE_Data();
                rde.dataObj = profile;
                res.obj = rde;
            }
            return res;
        }
    }

    public static OemCdmaTelephonyManager getInstance() {
        return sInstance;
    }

    public OEM_RIL_CDMA_Errno getMipGenProfile(int profileIndex, Handler h) {
        byte[] nai;
        synchronized (mMipGenProfiles) {
            nai = mMipGenProfiles.get(profileIndex);
        }
        byte[] reply;
        if (nai == null) {
            reply = new byte[] { (byte) OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_GENERIC_FAILURE.ordinal() };
        } else {
            reply = new byte[nai.length + 1];
            reply[0] = (byte) OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS.ordinal();
            System.arraycopy(nai, 0, reply, 1, nai.length);
        }
        reply(h, EVENT_GET_RDE_ITEM_DONE, RdeRequestId.RDEREQ_GET_MIP_GEN_USER_PROF, reply);
        return OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS;
    }

    public OEM_RIL_CDMA_Errno setMipGenProfile(int profileIndex,
            OEM_RIL_RDE_Data.rde_gen_profile_type profile, Handler h) {
        synchronized (mMipGenProfiles) {
            mMipGenProfiles.put(profileIndex, profile.nai == null ? new byte[0] : profile.nai.clone());
        }
        reply(h, EVENT_SET_RDE_ITEM_DONE, RdeRequestId.RDEREQ_SET_MIP_GEN_USER_PROF,
                new byte[] { (byte) OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS.ordinal() });
        return OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS;
    }

    private static void reply(Handler h, int what, RdeRequestId reqId, byte[] data) {
        h.obtainMessage(what, new AsyncResult(reqId, data, null)).sendToTarget();
    }
}
