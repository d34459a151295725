/*
 * Looks up chosen node values in the OMA DM tree, which another content provider serves as name
 * and value rows. getDMTreeNodes queries every row, keeps those whose name is among the requested
 * ones, and closes the cursor before returning. A provider that is missing or throws gives null,
 * which differs from the empty map returned when the tree answers but holds none of the names.
 */
package com.motorola.networkstatusservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads operator values from the OMA DM tree, which the device-management client serves as rows
 * of node name and value.
 */
public class OverlayHelper {
    private static final String TAG = "OverlayHelper";
    static final Uri DM_TREE_URI = Uri.parse("content://omadm.dmtree/nodes");

    private Context mContext;

    public OverlayHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Returns node name to value for each named node that the DM tree holds, or null when the
     * tree can't be reached.
     */
    public HashMap<String, String> getDMTreeNodes(String[] nodeNames) {
        Cursor c = null;
        try {
            // All rows are fetched with no selection and filtered here, so names must match
            // nodeNames exactly, case included.
            c = mContext.getContentResolver().query(DM_TREE_URI,
                    new String[] { "name", "value" }, null, null, null);
        } catch (Exception e) {
            // Any exception from resolving or querying is only logged, and then handled like a
            // null cursor.
            Log.w(TAG, "DM tree not reachable: " + e);
        }
        if (c == null) {
            return null;
        }
        HashMap<String, String> values = new HashMap<String, String>();
        // A null nodeNames makes Arrays.asList throw; a requested name the tree lacks is simply
        // absent from the map.
        List<String> wanted = Arrays.asList(nodeNames);
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (wanted.contains(name)) {
                    // If the tree returns the same name twice, the later row's value wins.
                    values.put(name, c.getString(1));
                }
            }
        } finally {
            c.close();
        }
        return values;
    }
}
