/*
 * Process-wide singleton that opens the local SQLite file db.sqlite in the database directory of
 * the app storage path. GetInstance keeps only the application context, so the singleton does not
 * hold on to an activity.
 */
package com.zalrivex.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.helper.MyConst;

/**
 * 本地配置数据库(database/db.sqlite, 由assets拷贝到应用目录)
 */
public class DataBaseHelper {
    private static DataBaseHelper instance;

    private Context context;
    private SQLiteDatabase database;

    private DataBaseHelper(Context context) {
        this.context = context;
    }

    public static synchronized DataBaseHelper GetInstance(Context context) {
        if (instance == null) {
            instance = new DataBaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase openDataBase() {
        // Each call opens a new handle, creating the file if it is absent, and remembers only the
        // latest handle for close(); closeDataBase closes whatever handle the caller passes in.
        database = SQLiteDatabase.openOrCreateDatabase(MyConst.GetLocalPath(context, "database/", "db.sqlite"), null);
        return database;
    }

    public void closeDataBase(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
