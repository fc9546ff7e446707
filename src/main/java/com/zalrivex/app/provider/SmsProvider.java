/*
 * A ContentProvider for chat messages in the sms table of sms.db, one row per message with sender,
 * recipient, time, body, a path, a session id and a type. onCreate registers the single table URI
 * with a UriMatcher and publishes it in the static uri field. query and insert act only when the
 * given URI matches that path exactly, so a URI with an appended id is not served. update changes
 * rows by selection and notifies observers, and delete removes nothing and always returns 0.
 */
package com.zalrivex.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

// 消息的内容提供者
public class SmsProvider extends
        ContentProvider {

    public static final String DB_NAME = "sms.db";
    public static final String TABLE_NAME = "sms";

    private MyOpenHelper helper;

    public static Uri uri = null;
    /**
     * The matcher is rebuilt in onCreate and consulted by query and insert; it is null until the
     * provider has been created.
     */
    private static UriMatcher matcher;
    private static final int CODE_SUCCESS = 1;

    @Override
    public boolean onCreate() {
        String authorities = getContext().getPackageName() + ".SmsProvider";
        // 如果uri是和code匹配，那么就认为操作"sms"表
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authorities, TABLE_NAME, CODE_SUCCESS);
        // content://你的包名.SmsProvider/sms
        uri = Uri.parse("content://" + authorities + "/" + TABLE_NAME);
        helper = new MyOpenHelper();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (matcher.match(uri) ==
                CODE_SUCCESS) {
            SQLiteDatabase db = helper.getReadableDatabase();
            return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null,
                    sortOrder); // 结果集。
        }
        // A URI that does not match yields a null cursor rather than an exception, so callers must
        // check for null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        // Unlike insert and query, this skips the uri match.
        SQLiteDatabase db = helper.getWritableDatabase();
        // 安照条件更新。
        int i = db.update(TABLE_NAME, values, selection, selectionArgs);
        if (i > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return i;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) ==
                CODE_SUCCESS) {
            SQLiteDatabase db = helper.getWritableDatabase();
            long id = db.insert(TABLE_NAME, "", values);

            // On success the returned URI gains the new row id, for example the table URI followed
            // by /42 for row 42. On failure or a non-matching URI, the caller's URI comes back
            // unchanged.
            if (id != -1) {
                uri = ContentUris.withAppendedId(uri, id);

                // 通知所有内容观察者，内容发生了改变
                getContext().getContentResolver().notifyChange(uri, null);
            }

        }
        return uri; // 返回的是插入数据的地址
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows stay in place and observers are not notified, whatever selection is passed.
        return 0;
    }

    class MyOpenHelper extends SQLiteOpenHelper {

        public MyOpenHelper() {
            super(getContext(), DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This is the version 1 schema with no upgrade steps, and its column names must match
            // the constants in SMS.
            db.execSQL("create table sms (_id integer primary key autoincrement, "
                    + "from_account text, "
                    + "to_account text, "
                    + "time long, "
                    + "body text, "
                    + "path text, "
                    + "session_id text,"
                    + "type text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    public static class SMS implements BaseColumns {
        public static final String FROM_ACCOUNT = "from_account";
        public static final String TO_ACCOUNT = "to_account";
        public static final String TIME = "time";
        public static final String BODY = "body";
        public static final String PATH = "path";
        public static final String SESSION_ID = "session_id";
        public static final String TYPE = "type";
    }
}
