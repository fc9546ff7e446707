/*
 * Appends a timestamped text entry to the PtSystemLogInfo table, opening the database through the
 * shared helper and closing it afterwards.
 */
package com.zalrivex.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemLogDao {

    //插入数据到数据库
    public static void InsertSystemLog(Context ApplicationContext,String logContent)
    {
        ContentValues cv = new ContentValues();
        cv.put("LogContent",logContent);
        // Fixed-width local time, largest unit first, with milliseconds, so LogDate text sorts in
        // time order.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String logDate = dateFormat.format(new Date());
        cv.put("LogDate", logDate);

        SQLiteDatabase db= DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        db.insert("PtSystemLogInfo", null, cv);
        DataBaseHelper.GetInstance(ApplicationContext).close();
    }
}
