/*
 * Holds the public content URI of the streaming-settings table, which the tests query, insert
 * into, update and delete from.
 */
package com.motorola.networkstatusservice;

import android.net.Uri;

/**
 * The content URIs of NetworkStatusProvider.
 */
public final class NetworkStatus {

    public static final class Streaming {
        /** The streaming table, matched by NetworkStatusProvider as STREAMING. */
        public static final Uri STREAMING_CONTENT_URI =
                Uri.parse("content://com.motorola.networkstatusservice/networkstatus/streaming");
    }
}
