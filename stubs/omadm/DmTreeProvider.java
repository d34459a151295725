/*
 * Stand-in for the device-management client's OMA DM tree, a host program that these machines
 * lack. It holds rows of node name and value in memory: insert adds or replaces a node, query
 * returns every node. Not declared in the app's manifest: what plays the device registers it
 * under the authority of OverlayHelper's DM tree URI.
 */
package omadm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class DmTreeProvider extends ContentProvider {
    private final Map<String, String> mNodes = new LinkedHashMap<String, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] { "name", "value" });
        synchronized (mNodes) {
            for (Map.Entry<String, String> node : mNodes.entrySet()) {
                c.addRow(new Object[] { node.getKey(), node.getValue() });
            }
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (mNodes) {
            mNodes.put(values.getAsString("name"), values.getAsString("value"));
        }
        return Uri.withAppendedPath(uri, values.getAsString("name"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
