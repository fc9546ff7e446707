/*
 * Brings an existing database schema up to date. It reads the stored CREATE statements of
 * PtSystemConfig, PtUserInfo and PtPushInfo from sqlite_master, then adds what is missing: columns
 * on the first two tables and the whole PtPushInfo table. A column counts as present when its name
 * appears anywhere in the table's CREATE text.
 */
package com.zalrivex.app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SqliteMaster {
    public static void ValidateDbInfo(Context context)
    {
        //判断表是否存在

        String sqlMasser = "select * from sqlite_master where name='PtSystemConfig' or name='PtUserInfo' or name='PtPushInfo'";
        SQLiteDatabase db= DataBaseHelper.GetInstance(context).openDataBase();
        Cursor dc = db.rawQuery(sqlMasser, null);
        List<TableInfo> tableArray = new ArrayList<TableInfo> ();
        // Collects the name and CREATE text of every matching row, and closes the cursor, before
        // anything is altered.
        dc.moveToFirst();
        while (!dc.isAfterLast()) {

            TableInfo ti =new  TableInfo();

            //field name
            int columnIndex=dc.getColumnIndex("name");
            ti.tableName=dc.getString(columnIndex);
            //field sql
            columnIndex=dc.getColumnIndex("sql");
            ti.tableSql=dc.getString(columnIndex);
            tableArray.add(ti);
            dc.moveToNext();
        }
        dc.close();

        boolean isFoundPushInfo = false;
        for (int i=0;i<tableArray.size();i++)
        {
            TableInfo ti = tableArray.get(i);
            if (ti.tableName.equals("PtSystemConfig"))
            {
                // SQLite rewrites the stored CREATE text on ADD COLUMN, so the next run finds the
                // column name and skips it.
                if(!ti.tableSql.contains("TermInfoUpdateLink"))
                    db.execSQL("ALTER TABLE "+"PtSystemConfig" + " ADD COLUMN  TermInfoUpdateLink text");
                if(!ti.tableSql.contains("link5"))
                    db.execSQL("ALTER TABLE "+"PtSystemConfig" + " ADD COLUMN  link5 text");
                if(!ti.tableSql.contains("link6"))
                    db.execSQL("ALTER TABLE "+"PtSystemConfig" + " ADD COLUMN  link6 text");
                if(!ti.tableSql.contains("testFlag"))
                    db.execSQL("ALTER TABLE "+"PtSystemConfig" + " ADD COLUMN  testFlag text");
            }
            else if(ti.tableName.equals("PtUserInfo"))
            {
                if (!ti.tableSql.contains("UserId"))
                    db.execSQL("ALTER TABLE "+"PtUserInfo" + " ADD COLUMN  UserId text");
            }
            else if (ti.tableName.equals("PtPushInfo"))
            {
                isFoundPushInfo = true;
            }
        }

        // Only PtPushInfo is created when absent; a missing PtSystemConfig or PtUserInfo is left
        // as it is.
        if (!isFoundPushInfo)
        {
            db.execSQL("Create table PtPushInfo(PushUserId text,PushChannelId text,TermCode text,IsUpload text)");
        }

        DataBaseHelper.GetInstance(context).closeDataBase(db);
    }
}
