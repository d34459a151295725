package com.motorola.networkstatusservice;

import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NetworkStatusProvider extends ContentProvider {
    private static final String DATABASE_NAME = "streaming.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TAG = "NetworkStatusProvider";
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Arbitrary match codes that UriMatcher returns for the two path forms.
     */
    private static final int STREAMING = 2300;
    private static final int STREAMING_ID = 2301;
    private DatabaseHelper mOpenHelper;
    static {
        // "*" matches any one first segment, so the row id is path segment 2. For example,
        // x/streaming/5 gives the segments [x, streaming, 5].
        URI_MATCHER.addURI("com.motorola.networkstatusservice", "*/streaming", STREAMING);
        URI_MATCHER.addURI("com.motorola.networkstatusservice", "*/streaming/#", STREAMING_ID);
    }
    /**
     * IF NOT EXISTS lets this run when the table already exists. The default row is added only
     * when the count is zero, so existing rows are kept.
     */
    public static void createRTSPTable(SQLiteDatabase db) {
        Log.v("DEBUG", "Enter createRTSPTable");
        db.execSQL("CREATE TABLE IF NOT EXISTS streaming (" + "_id INTEGER PRIMARY KEY," + "mcd_url TEXT,"
                + "http_pd_proxy_addr TEXT," + "http_pd_proxy_port INTEGER," + "rtsp_proxy_addr TEXT,"
                + "rtsp_proxy_port INTEGER," + "buffer_size INTEGER" + ");");
        // count(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads it.
        Cursor c = db.query("streaming", new String[] { "count(*)" }, null, null, null, null, null);
        c.moveToFirst();
        int rowCount = c.getInt(0);
        c.close();
        if (rowCount <= 0) {
            resetRTSPTable(db);
        }
        Log.v("DEBUG", "Leave createRTSPTable");
    }

    /**
     * Adds a default row without clearing the table first. delete clears the table before calling
     * this, so one row remains.
     */
    public static void resetRTSPTable(SQLiteDatabase db) {
        Log.v("DEBUG", "Enter resetRTSPTable");
        ContentValues streamingValues = new ContentValues();
        streamingValues.put("mcd_url", "http://vm.carrier.example/redirect?multimedia");
        streamingValues.put("http_pd_proxy_addr", "pd.vog.carrier.example");
        streamingValues.put("http_pd_proxy_port", Integer.valueOf(8085));
        streamingValues.put("rtsp_proxy_addr", "rtsp.vog.carrier.example");
        streamingValues.put("rtsp_proxy_port", Integer.valueOf(554));
        streamingValues.put("buffer_size", Integer.valueOf(7));
        // mcd_url is the null-column hack; it only matters for empty values, and these values are
        // not empty.
        db.insert("streaming", "mcd_url", streamingValues);
        Log.v("DEBUG", "Leave resetRTSPTable");
    }

    /**
     * The ActivityNotFoundException catch keeps a failed broadcast from failing the write that
     * triggered it.
     */
    public void notifyStreamingSettingChanged(Context context) {
        Intent intent = new Intent(NetworkStatusReceiver.STREAMING_SETTING_CHANGED);
        try {
            context.sendBroadcast(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The database is not opened here. The helper opens it on the first getReadableDatabase or
     * getWritableDatabase call, and that first open runs DatabaseHelper.onCreate.
     */
    public boolean onCreate() {
        this.mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query " + uri + " selection=" + selection);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
        case STREAMING:
            qb.setTables("streaming");
            // Only the presence of the distinct parameter is checked; any value turns on SELECT
            // DISTINCT.
            String distinct = uri.getQueryParameter("distinct");
            if (distinct != null) {
                qb.setDistinct(true);
            }
            break;
        case STREAMING_ID:
            qb.setTables("streaming");
            String distinctForId = uri.getQueryParameter("distinct");
            if (distinctForId != null) {
                qb.setDistinct(true);
            }
            // "#" matches digits only, so the id parses as a number. The builder combines this
            // clause with the caller's selection.
            qb.appendWhere("_id=" + Long.parseLong(uri.getPathSegments().get(2)));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Observers registered for this URI get notified through the returned cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        Log.d(TAG, "insert " + uri.toString());
        Uri url = null;
        int match = URI_MATCHER.match(uri);
        // Null values become empty, so the insert relies on the null-column hack and adds a row
        // whose mcd_url is NULL.
        if (initialValues == null) {
            initialValues = new ContentValues();
        }
        switch (match) {
        case STREAMING:
            long streamingID = db.insert("streaming", "mcd_url", initialValues);
            // insert returns -1 on failure. The returned URI then stays null, but the change
            // broadcast is still sent.
            if (streamingID > 0L) {
                url = ContentUris.withAppendedId(uri, streamingID);
            }
            notifyStreamingSettingChanged(getContext());
            break;
        default:
            throw new UnsupportedOperationException("Unsupported URI when insert: " + uri);
        }
        return url;
    }

    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        Log.d(TAG, "delete " + uri + " userWhere=" + userWhere);
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
        case STREAMING:
        case STREAMING_ID:
            // The selection and its arguments are not used. Every row is removed and one default
            // row is added back, and the count is the rows removed. Example: 3 rows returns 3 and
            // leaves 1.
            count = db.delete("streaming", null, null);
            resetRTSPTable(db);
            notifyStreamingSettingChanged(getContext());
            break;
        default:
            throw new UnsupportedOperationException("Unsupported URI when delete: " + uri);
        }
        return count;
    }

    public int update(Uri uri, ContentValues initialValues, String userWhere, String[] whereArgs) {
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        Log.d(TAG, "update " + uri + " userWhere=" + userWhere);
        int count = 0;
        int match = URI_MATCHER.match(uri);
        switch (match) {
        case STREAMING:
            count = db.update("streaming", initialValues, userWhere, whereArgs);
            notifyStreamingSettingChanged(getContext());
            break;
        case STREAMING_ID:
            // Builds "_id = 5  AND <userWhere>", or "_id = 5 " when userWhere is null. whereArgs
            // fill only the placeholders in userWhere.
            String where = "_id = " + ContentUris.parseId(uri) + " " + (userWhere == null ? "" : " AND " + userWhere);
            count = db.update("streaming", initialValues, where, whereArgs);
            notifyStreamingSettingChanged(getContext());
            break;
        default:
            throw new UnsupportedOperationException("Unsupported URI when update: " + uri);
        }
        return count;
    }

    public String getType(Uri url) {
        // Returns the same type for both path forms and for any other URI.
        return "networkstatusservice/streaming";
    }

    /**
     * mNameMap maps a device-management node path to its column. mNameSQLIndexMap maps that column
     * to its 1-based placeholder in the overlay insert statement, which matches the insert's
     * column order: HTTP address 1, HTTP port 2, RTSP address 3, RTSP port 4.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private OverlayHelper mOlHelper;
        private static final String RTSPPROXYADDNODENAME = "./Con/MediaStream/RTSPProxyAddress";
        private static final String RTSPPROXYADDTABLENAME = "rtsp_proxy_addr";
        private static final String RTSPPROXYPORTNODENAME = "./Con/MediaStream/RTSPProxyPort";
        private static final String RTSPPROXYPORTTABLENAME = "rtsp_proxy_port";
        private static final String HTTPPDPROXYADDNODENAME = "./Con/MediaStream/HTTPPDProxyAddress";
        private static final String HTTPPDPROXYADDTABLENAME = "http_pd_proxy_addr";
        private static final String HTTPPDPROXYPORTNODENAME = "./Con/MediaStream/HTTPPDProxyPort";
        private static final String HTTPPDPROXYPORTTABLENAME = "http_pd_proxy_port";
        /**
         * The order of this array does not matter, because each value is placed by the index map
         * rather than by position.
         */
        private static String[] mDMNodeNames = { HTTPPDPROXYADDNODENAME, HTTPPDPROXYPORTNODENAME,
                RTSPPROXYPORTNODENAME, RTSPPROXYADDNODENAME };
        private static HashMap<String, String> mNameMap;
        private static HashMap<String, Integer> mNameSQLIndexMap;
        static {
            mNameMap = new HashMap<String, String>();
            mNameSQLIndexMap = new HashMap<String, Integer>();
            mNameMap.put(HTTPPDPROXYADDNODENAME, HTTPPDPROXYADDTABLENAME);
            mNameSQLIndexMap.put(HTTPPDPROXYADDTABLENAME, 1);
            mNameMap.put(HTTPPDPROXYPORTNODENAME, HTTPPDPROXYPORTTABLENAME);
            mNameSQLIndexMap.put(HTTPPDPROXYPORTTABLENAME, 2);
            mNameMap.put(RTSPPROXYADDNODENAME, RTSPPROXYADDTABLENAME);
            mNameSQLIndexMap.put(RTSPPROXYADDTABLENAME, 3);
            mNameMap.put(RTSPPROXYPORTNODENAME, RTSPPROXYPORTTABLENAME);
            mNameSQLIndexMap.put(RTSPPROXYPORTTABLENAME, 4);
        }
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mOlHelper = new OverlayHelper(context);
        }

        /**
         * The table is seeded before the overlay, so the overlay finds one row and runs its update
         * path.
         */
        public void onCreate(SQLiteDatabase db) {
            NetworkStatusProvider.createRTSPTable(db);
            overlayDMTreeNodes(db, mDMNodeNames);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // With version 1, this runs only if DATABASE_VERSION is raised. It drops all stored
            // settings and rebuilds the defaults.
            db.execSQL("DROP TABLE IF EXISTS streaming");
            onCreate(db);
        }

        private void overlayDMTreeNodes(SQLiteDatabase db, String[] nodeNames) {
            // A null result means no values are overlaid.
            HashMap<String, String> tNameValues = this.mOlHelper.getDMTreeNodes(nodeNames);
            if (tNameValues != null) {
                String insertSQL = "insert into streaming(http_pd_proxy_addr,http_pd_proxy_port,rtsp_proxy_addr,"
                        + "rtsp_proxy_port) values(?,?,?,?)";
                SQLiteStatement insertSS = db.compileStatement(insertSQL);
                String updateSQL = "update streaming set ";
                Iterator<String> ki = tNameValues.keySet().iterator();
                SQLiteStatement updateSS = null;
                // All four placeholders start as "", so a node missing from the result is inserted
                // as an empty string.
                for (int i = 1; i < 5; i++) {
                    insertSS.bindString(i, "");
                }
                boolean hasChange = false;
                String nameInTable;
                String value;
                Integer sqlIndex;
                String key;
                ArrayList<String> tUpdateBindArgs = new ArrayList<String>();
                // HashMap iteration order is unspecified, so the order of SET clauses can vary.
                // The bind values are collected in the same loop, so they stay paired with their
                // clauses.
                while (ki.hasNext()) {
                    key = ki.next();
                    nameInTable = mNameMap.get(key);
                    value = tNameValues.get(key);
                    sqlIndex = mNameSQLIndexMap.get(nameInTable);
                    Log.i(TAG, "OverlayDMTree: key=" + key + ",value = "
                            + value + "sqlIndex = " + sqlIndex);
                    // One unknown key or null value ends the whole overlay with nothing written,
                    // even for keys handled earlier.
                    if ((nameInTable == null) || (value == null) || (sqlIndex == null)) {
                        insertSS.close();
                        return;
                    }
                    insertSS.bindString(sqlIndex.intValue(), value);
                    // Builds the statement clause by clause; two keys give "update streaming set
                    // http_pd_proxy_addr=?,rtsp_proxy_port=?," before the trailing comma is cut.
                    // The statement has no WHERE, so every row is updated.
                    updateSQL = updateSQL + nameInTable + "=?" + ",";
                    tUpdateBindArgs.add(value);
                    hasChange = true;
                }
                if (hasChange) {
                    if (updateSQL.endsWith(",")) {
                        updateSQL = updateSQL.substring(0, updateSQL.length() - 1);
                        updateSQL += ";";
                    }
                    // The row count decides between inserting a new row and updating the existing
                    // ones.
                    SQLiteStatement querySS = db.compileStatement("select count(*) from streaming");
                    long count = 0L;
                    try {
                        count = querySS.simpleQueryForLong();
                    } catch (Exception e) {
                        Log.w(TAG, "no rows in streaming table");
                    }
                    Log.i(TAG, "OverlayDM: rows in streaming table = "
                            + count);
                    try {
                        // An insert into the empty table sets only the four proxy columns, so
                        // mcd_url and buffer_size stay NULL.
                        if (count == 0L) {
                            insertSS.execute();
                        } else {
                            Log.i(TAG, "OverlayDM: updateSQL = "
                                    + updateSQL);
                            updateSS = db.compileStatement(updateSQL);
                            int bindArgsNum = tUpdateBindArgs.size();
                            for (int index = 1; index <= bindArgsNum; index++) {
                                updateSS.bindString(index, tUpdateBindArgs.get(index - 1));
                            }
                            updateSS.execute();
                        }
                    } catch (Exception e) {
                        Log.w(TAG,
                                "error occurred in updating/inserting streaming table");
                    } finally {
                        if (querySS != null) {
                            querySS.close();
                        }
                        if (insertSS != null) {
                            insertSS.close();
                        }
                        if (updateSS != null) {
                            updateSS.close();
                        }
                    }
                } else {
                    // Reached when the node map is empty, so there is nothing to write.
                    insertSS.close();
                }
            }
        }
    }
}
