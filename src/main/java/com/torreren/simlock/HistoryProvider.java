/*
 * The history of server requests: one SQLite table whose columns, in this order, are _id,
 * action, status, stamp, until and result (HistoryViewBinder binds by column index). The table URI
 * serves every row; the URI of one row, as insert returns it, serves that row.
 */
package com.torreren.simlock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class HistoryProvider extends ContentProvider {

    private static final String AUTHORITY = "com.torreren.simlock.history";
    private static final String TABLE = "history";

    /**
     * Serves the whole table; insert appends the new row id to it, so row 5 is addressed as this
     * URI followed by /5.
     */
    public static final Uri HISTORY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private static final int HISTORY = 1;
    private static final int HISTORY_ROW = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The /# pattern matches only a numeric last segment, so a HISTORY_ROW URI always carries
        // an id that ContentUris.parseId can read; any other path falls to NO_MATCH and is
        // refused.
        MATCHER.addURI(AUTHORITY, TABLE, HISTORY);
        MATCHER.addURI(AUTHORITY, TABLE + "/#", HISTORY_ROW);
    }

    private SQLiteOpenHelper helper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database version 1 in history.db; onCreate runs only when the file does not yet
            // exist.
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here fixes each column's index in a full-projection cursor, so
            // inserting or reordering columns shifts those indices; AUTOINCREMENT keeps ids of
            // removed rows from being handed out again.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT,"
                    + " status INTEGER, stamp INTEGER, until INTEGER, result TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        // Building the helper opens nothing; the database file is created or opened on the first
        // query or insert.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case HISTORY_ROW:
                // For a row URI the id test is ANDed onto any caller selection and its argument
                // appended after the caller's, so the placeholders stay aligned: status=? with [1]
                // on the URI ending /5 becomes (status=?) AND (_id=?) with [1, 5].
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { Long.toString(ContentUris.parseId(uri)) });
                break;
            case HISTORY:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the queried URI and its descendants, so a list opened on the table
        // URI is told when insert notifies the new row's URI beneath it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through the table URI; an insert aimed at a row URI or any other URI
        // throws.
        if (MATCHER.match(uri) != HISTORY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        Uri rowUri = ContentUris.withAppendedId(HISTORY_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("History rows are not updated");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("History rows are not deleted");
    }
}
