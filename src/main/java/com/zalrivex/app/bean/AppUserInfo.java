/*
 * Keeps the current user's id, name, password and token in one shared object, and stores them in
 * the PtUserInfo table through DataBaseHelper. SaveUserInfo writes the fields by updating every
 * row, and inserts a row only when the update changed nothing. deleteUserInfo empties the table,
 * and ReadConfig loads the stored values back into the fields. Each method opens the database
 * itself and closes it through the helper before it returns, so the calls can come in any order.
 */
package com.zalrivex.app.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.dao.DataBaseHelper;

public class AppUserInfo {
    /**
     * Single shared instance, so values set through Instance are seen by every caller that also
     * goes through Instance.
     */
    public static AppUserInfo Instance = new AppUserInfo();

    public String UserId = "";
    public String UserName = "";
    public String Password = "";
    public boolean IsLogin = false;
    public String TokenId = "";
    public String target = "";

    public void SaveUserInfo(Context ApplicationContext) {
        ContentValues values = new ContentValues();
        values.put("UserName", this.UserName);
        values.put("Password", this.Password);
        values.put("TokenId", this.TokenId);
        values.put("UserId", this.UserId);

        SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        // An empty where clause matches all rows, and the number of changed rows is kept so the
        // code can tell an empty table apart.
        long success = db.update("PtUserInfo", values, "", null);

        // 没有已存在的记录时插入新记录
        if (success == 0) {
            db.insert("PtUserInfo", null, values);
        }

        DataBaseHelper.GetInstance(ApplicationContext).close();
    }

    public void deleteUserInfo(Context ApplicationContext) {
        SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        db.delete("PtUserInfo", null, null);

        DataBaseHelper.GetInstance(ApplicationContext).close();
    }

    public void ReadConfig(Context ApplicationContext) {
        String[] columns = {"UserName", "Password", "TokenId","UserId"};

        SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        // The fields are cleared right after this query, so an empty table leaves the four strings
        // as "".
        Cursor cursor = db.query("PtUserInfo", columns, "", null, "", "", "");
        this.UserName = "";
        this.Password = "";
        this.TokenId = "";
        this.UserId = "";
        cursor.moveToFirst();
        // Every row overwrites the fields, so the last row wins. IsLogin is reset only inside the
        // loop, so with an empty table it keeps its earlier value.
        while (cursor.isAfterLast() == false) {
            int pos = cursor.getColumnIndex("UserName");
            this.UserName = cursor.getString(pos);
            pos = cursor.getColumnIndex("Password");
            this.Password = cursor.getString(pos);
            pos = cursor.getColumnIndex("TokenId");
            this.TokenId = cursor.getString(pos);
            pos = cursor.getColumnIndex("UserId");
            this.UserId = cursor.getString(pos);
            this.IsLogin = false;
            cursor.moveToNext();
        }
        cursor.close();

        DataBaseHelper.GetInstance(ApplicationContext).closeDataBase(db);
    }
}
