/*
 * Checks the streaming content provider through the application's ContentResolver: the default
 * row, lookups by id, the distinct query parameter, rejection of unknown URIs and unsupported
 * operations, change broadcasts, and the DM tree values applied when the database is first
 * created. row projects the four proxy columns and renders a cursor as its count followed by one
 * comma-joined row each, so a whole result compares as one string. changedBroadcasts counts the
 * STREAMING_SETTING_CHANGED intents that the shadow application has recorded.
 */
package com.motorola.networkstatusservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import omadm.DmTreeProvider;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusProviderTest {
    private static final Uri STREAMING = NetworkStatus.Streaming.STREAMING_CONTENT_URI;
    private static final String CHANGED = "com.motorola.internal.intent.action.STREAMING_SETTING_CHANGED";
    private static final String[] PROXIES = { "http_pd_proxy_addr", "http_pd_proxy_port",
            "rtsp_proxy_addr", "rtsp_proxy_port" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private String row(Uri uri) {
        try (Cursor c = resolver.query(uri, PROXIES, null, null, null)) {
            // The count prefix makes an empty result read "0:" and lets one string also assert how
            // many rows matched.
            StringBuilder b = new StringBuilder(c.getCount() + ":");
            while (c.moveToNext()) {
                // A null column is appended as the text null, which the update test relies on.
                b.append(" ").append(c.getString(0)).append(",").append(c.getString(1)).append(",")
                        .append(c.getString(2)).append(",").append(c.getString(3));
            }
            return b.toString();
        }
    }

    private int changedBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CHANGED.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void queriesTheDefaultRowAllDistinctAndById() {
        // A fresh database holds exactly one row, id 1, with these proxy values; id 2 matches
        // nothing.
        String def = "1: pd.vog.carrier.example,8085,rtsp.vog.carrier.example,554";
        assertEquals(def, row(STREAMING));
        assertEquals(def, row(ContentUris.withAppendedId(STREAMING, 1)));
        assertEquals("0:", row(ContentUris.withAppendedId(STREAMING, 2)));

        ContentValues same = new ContentValues();
        same.put("buffer_size", 7);
        // The distinct query below expects one row out of two, so the default row's buffer_size
        // must also be 7.
        resolver.insert(STREAMING, same);
        String[] bufferSize = { "buffer_size" };
        try (Cursor all = resolver.query(STREAMING, bufferSize, null, null, null);
                Cursor distinct = resolver.query(STREAMING.buildUpon()
                        .appendQueryParameter("distinct", "").build(), bufferSize, null, null, null)) {
            assertEquals(2, all.getCount());
            assertEquals(1, distinct.getCount());
        }
        assertEquals("networkstatusservice/streaming", resolver.getType(STREAMING));
    }

    @Test
    public void unknownUrisAreRejected() {
        Uri other = Uri.parse("content://com.motorola.networkstatusservice/x/other");
        try {
            resolver.query(other, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Insert on an id URI is expected to throw UnsupportedOperationException, whereas a
            // query on an unknown URI throws IllegalArgumentException.
            resolver.insert(ContentUris.withAppendedId(STREAMING, 1), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(other, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(other, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // None of the rejected calls may send a change broadcast.
        assertEquals(0, changedBroadcasts());
    }

    @Test
    public void changesAreStoredAndBroadcast() {
        ContentValues v = new ContentValues();
        v.put("rtsp_proxy_addr", "rtsp.new.example");
        Uri inserted = resolver.insert(STREAMING, v);
        // The new row takes id 2, after the default row 1, and the returned URI carries that id.
        assertEquals(2, ContentUris.parseId(inserted));

        v.put("rtsp_proxy_addr", "rtsp.second.example");
        // The URI's id and the where clause must both hold: row 2 has a null port, so 0 rows, even
        // though row 1 does have port 554.
        assertEquals(0, resolver.update(inserted, v, "rtsp_proxy_port = 554", null));
        assertEquals(1, resolver.update(inserted, v, null, null));
        // Columns the insert left out stay null in the new row.
        assertEquals("1: null,null,rtsp.second.example,null", row(inserted));

        ContentValues port = new ContentValues();
        port.put("rtsp_proxy_port", 8554);
        // The table URI with no where clause updates every row: the default one and the inserted
        // one, 2 in all.
        assertEquals(2, resolver.update(STREAMING, port, null, null));

        // Here the id 1 in the URI and the clause _id = 2 are expected to remove both rows, 2 in
        // all.
        assertEquals(2, resolver.delete(ContentUris.withAppendedId(STREAMING, 1), "_id = 2", null));
        // Once both rows are gone, a query is expected to show the original default row again,
        // with port 554 rather than the 8554 set above.
        assertEquals("1: pd.vog.carrier.example,8085,rtsp.vog.carrier.example,554", row(STREAMING));
        // One insert, three updates and one delete make five, so the update that matched no rows
        // must broadcast too.
        assertEquals(5, changedBroadcasts());
    }

    @Test
    public void dmTreeValuesOverlayTheDefaultRowWhenTheDatabaseIsCreated() {
        // The DM tree stub is registered under the authority OverlayHelper queries, before the
        // first resolver call, since the overlay is read only when the database is created.
        DmTreeProvider tree = Robolectric.buildContentProvider(DmTreeProvider.class)
                .create(OverlayHelper.DM_TREE_URI.getAuthority()).get();
        ContentValues node = new ContentValues();
        node.put("name", "./Con/MediaStream/RTSPProxyAddress");
        node.put("value", "rtsp.operator.example");
        tree.insert(OverlayHelper.DM_TREE_URI, node);
        node.put("name", "./Con/MediaStream/RTSPProxyPort");
        node.put("value", "7070");
        tree.insert(OverlayHelper.DM_TREE_URI, node);

        // The two DM nodes replace the RTSP address and port; the HTTP values the tree lacks keep
        // their defaults.
        assertEquals("1: pd.vog.carrier.example,8085,rtsp.operator.example,7070", row(STREAMING));
    }
}
