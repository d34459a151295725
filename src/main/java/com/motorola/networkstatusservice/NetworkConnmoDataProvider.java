/*
 * Lets callers read and write the MIP general profile at index 1 through the CDMA telephony
 * manager as if the calls were blocking. A public get or set call sends an asynchronous request
 * that names the handler. It counts the request as unanswered and then waits on this object's
 * monitor for up to 6 seconds. When a reply arrives, the handler decodes it and calls the matching
 * complete method, which records success (and the profile) and calls notify to wake the waiter.
 * The public methods, the complete methods, isLateReply and waitResult all synchronize on the
 * provider instance. wait() releases that monitor, so the reply path can take it while a caller is
 * blocked.
 */
package com.motorola.networkstatusservice;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_CDMA_Errno;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_CDMA_HookHeader;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_CDMA_Result;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_RDE_Data;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.OEM_RIL_RDE_Data.rde_gen_profile_type;
import com.motorola.android.telephony.cdma.OemCdmaTelephonyManager.RdeRequestId;

public class NetworkConnmoDataProvider {

    private static final String TAG = "NetworkConnmoDataProvider";
    /**
     * Passed as the profile index on every read and write request.
     */
    private static final int MIP_PROFILE_INDEX = 1;

    protected OemCdmaTelephonyManager oemCdmaTm = null;

    /**
     * Set to true only by getMipGenProfileComplete on a successful reply. It is read and then
     * cleared by getMipGenProfile after its wait.
     */
    private boolean getMipGenProfileSucceed = false;
    /**
     * Holds the last successfully read profile. A failed read does not clear it, so it can still
     * hold an older result.
     */
    public OEM_RIL_RDE_Data.rde_gen_profile_type mMipGenProfile = null;
    /**
     * Set to true only by setMipGenProfileComplete on a successful reply. It is read and then
     * cleared by setMipGenProfile.
     */
    private boolean setMipGenProfileSucceed = false;
    // Requests sent whose reply has not come yet. The modem answers in order, so only the reply
    // that brings this to zero belongs to the caller waiting now; earlier ones timed out.
    private int mUnansweredRequests = 0;

    public NetworkConnmoDataProvider() {
        super();
        this.oemCdmaTm = OemCdmaTelephonyManager.getInstance();
    }

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the provider, so replies are dispatched on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage()");
            OEM_RIL_CDMA_Errno err;
            AsyncResult ar = null;
            RdeRequestId reqId;

            switch (msg.what) {

            // response to a SET_RDE_ITEM request
            case 33554453:
                // The count is decremented before the message is unpacked, so every reply of this
                // kind counts as one answer. Example: two requests timed out and a third was sent,
                // giving 3. The first two replies drop the count to 2 and 1 and are discarded; the
                // third brings it to 0 and is processed.
                if (isLateReply()) {
                    break;
                }
                ar = (AsyncResult) msg.obj;
                reqId = (RdeRequestId) ar.userObj;

                // Without a request id no complete method is called, so the waiting caller wakes
                // only when its 6 seconds run out.
                if (null == reqId) {
                    Log.e(TAG, "SET_RDE_ITEM: reqId is null!");
                    break;
                }

                // Decoding needs both no exception and a non-null result.
                if ((null == ar.exception) && (null != ar.result)) {
                    byte[] data = (byte[]) ar.result;
                    OEM_RIL_CDMA_HookHeader hdr = OemCdmaTelephonyManager.OemCdmaDataConverter.readHookHeader(data);

                    // If the header cannot be read, nothing is completed and the caller ends by
                    // timeout.
                    if (null != hdr) {
                        switch (reqId) {
                        case RDEREQ_SET_MIP_GEN_USER_PROF:
                            setMipGenProfileComplete(hdr.error);
                            break;
                        default:
                            Log.e(TAG, "SET_RDE_ITEM: unsupported reqId " + reqId);
                            break;
                        }
                    }

                } else {
                    Log.e(TAG, "set_rde_item: exception: " + ar.exception);

                    // On an exception reply, a set request is reported as a generic failure, so
                    // the caller wakes at once rather than after the timeout.
                    switch (reqId) {
                    case RDEREQ_SET_MIP_GEN_USER_PROF:
                        setMipGenProfileComplete(OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_GENERIC_FAILURE);
                        break;

                    default:
                        break;
                    }
                }

                break;

            // response to a GET_RDE_ITEM request
            case 33554454:

                if (isLateReply()) {
                    break;
                }
                ar = (AsyncResult) msg.obj;
                reqId = (RdeRequestId) ar.userObj;

                if (null == reqId) {
                    Log.e(TAG, "GET_RDE_ITEM: reqId is null!");
                    break;
                }

                if ((null == ar.exception) && (null != ar.result)) {
                    byte[] data = (byte[]) ar.result;
                    OEM_RIL_CDMA_Result res;
                    OEM_RIL_RDE_Data rde;
                    try {
                        // If decoding throws, the catch below stops the handling without
                        // completing, so the caller waits out the full 6 seconds.
                        res = OemCdmaTelephonyManager.OemCdmaDataConverter.byteArrToRdeData(data);
                        err = (OEM_RIL_CDMA_Errno) res.errno;
                        rde = (OEM_RIL_RDE_Data) res.obj;
                        Log.d(TAG, "GET_RDE_ITEM: rde value is " + rde);
                        Log.d(TAG, "GET_RDE_ITEM: errno value is " + String.valueOf(res.errno));

                        switch (reqId) {
                        case RDEREQ_GET_MIP_GEN_USER_PROF:
                            // A reply without profile data still completes with the decoded errno.
                            // If that errno is success, the stored profile becomes null and
                            // getMipGenProfile returns null.
                            if (null == rde || null == rde.dataObj) {
                                getMipGenProfileComplete(err, null);
                            } else {
                                getMipGenProfileComplete(err, (OEM_RIL_RDE_Data.rde_gen_profile_type) rde.dataObj);
                            }

                            break;

                        default:
                            Log.e(TAG, "GET_RDE_ITEM: unsupported reqId " + reqId);
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught in OemCdmaDataConverter.byteArrToRdeData");
                        e.printStackTrace();
                        break;
                    }
                } else {
                    Log.e(TAG, "get_rde_item: exception: " + ar.exception);

                    switch (reqId) {
                    case RDEREQ_GET_MIP_GEN_USER_PROF:
                        getMipGenProfileComplete(OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_GENERIC_FAILURE, null);
                        break;
                    default:
                        Log.e(TAG, "GET_RDE_ITEM: unsupported reqId " + reqId);
                        break;
                    }
                }

                break;

            default:
                break;
            }
        }
    };

    /**
     * Reads the MIP general profile, waiting for the asynchronous response.
     *
     * @return rde_gen_profile_type
     * @throws RuntimeException
     */
    public synchronized OEM_RIL_RDE_Data.rde_gen_profile_type getMipGenProfile() throws RuntimeException {

        Log.d(TAG, "enter getMipGenProfile");
        // The flag is cleared before sending, and a reply to an earlier request that timed out is
        // dropped by isLateReply, so neither can be mistaken for this reply.
        getMipGenProfileSucceed = false;
        // If the request is not accepted, the count is not raised and no wait happens, so the
        // method falls through to the throw.
        OEM_RIL_CDMA_Errno ret = oemCdmaTm.getMipGenProfile(MIP_PROFILE_INDEX, handler);
        if (ret == OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS) {
            mUnansweredRequests++;
            // Returns on notify, on timeout or on interrupt. Only the success flag tells these
            // apart.
            waitResult();
            if (getMipGenProfileSucceed) {
                getMipGenProfileSucceed = false;
                Log.d(TAG, "getMipGenProfile SUCCESS");
                return mMipGenProfile;
            }
        }

        Log.w(TAG, "failed to get MIP general profile");
        // Thrown alike for a refused request, an error reply, a missing reply and a timeout.
        throw new RuntimeException("failed to get MIP general profile");
    }

    /**
     * Returns the send error unchanged when the request is refused. Otherwise it returns success
     * only if a successful reply arrived within the wait, and generic failure in every other case,
     * timeout included.
     */
    public synchronized OEM_RIL_CDMA_Errno setMipGenProfile(rde_gen_profile_type genProf) {

        setMipGenProfileSucceed = false;
        OEM_RIL_CDMA_Errno ret = oemCdmaTm.setMipGenProfile(MIP_PROFILE_INDEX, genProf, handler);
        if (OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS == ret) {
            mUnansweredRequests++;
            waitResult();
            if (setMipGenProfileSucceed) {
                setMipGenProfileSucceed = false;
                ret = OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS;
            } else {
                ret = OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_GENERIC_FAILURE;
            }
        }

        return ret;
    }

    /**
     * Both branches call notify, so an error reply ends the caller's wait early instead of after 6
     * seconds. The profile is stored only on success.
     */
    synchronized void getMipGenProfileComplete(OEM_RIL_CDMA_Errno errno, rde_gen_profile_type genProfile) {
        if (errno == OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS) {
            mMipGenProfile = genProfile;
            getMipGenProfileSucceed = true;
            notify();
        } else {
            notify();
        }
    }

    /**
     * As with the read, both branches wake the waiter; only success sets the flag that
     * setMipGenProfile checks.
     */
    synchronized void setMipGenProfileComplete(OEM_RIL_CDMA_Errno errno) {
        if (errno == OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS) {
            setMipGenProfileSucceed = true;
            notify();
        } else {
            notify();
        }
    }

    private synchronized boolean isLateReply() {
        // Pre-decrement, then test. A count of 1 becomes 0, so the reply is processed; a count of
        // 2 becomes 1, so it is dropped. A reply arriving at 0 makes the count -1 and is
        // processed.
        return --mUnansweredRequests > 0;
    }

    private synchronized void waitResult() {
        try {
            // Waits at most 6000 ms. An interrupt is swallowed and treated like a timeout.
            wait(6000);
        } catch (InterruptedException e) {
        }
    }

}
