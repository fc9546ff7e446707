/*
 * Keeps server links, splash image details, version data and other settings in one shared object
 * backed by the PtSystemConfig table. SaveConfig copies the sixteen fields into ContentValues and
 * updates every row of that table. It never inserts, so a row must already exist for the values to
 * be stored. ReadConfig first checks that db.sqlite exists under the app's local database path,
 * and only then loads all sixteen columns into the fields. getUrlForSplash reads only the
 * UrlForSplash column of the first row and leaves the fields untouched.
 */
package com.zalrivex.app.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.dao.DataBaseHelper;
import com.zalrivex.app.helper.MyConst;

import java.io.File;

public class ConfigSet {
    /**
     * Shared instance that holds the settings loaded by ReadConfig, so they are read once and used
     * from Instance afterwards.
     */
    public static ConfigSet Instance = new ConfigSet();

    /**
     * Every setting is a String, even the version code and the image size, and each one stays ""
     * until ReadConfig fills it.
     */
    public String link1 = "";
    public String link2 = "";
    public String link3 = "";
    public String link4 = "";
    public String link5 = "";
    public String link6 = "";
    public String testFlag = "";
    public String AppLoginLink = "";
    public String SplashImageUrl = "";
    public String SplashImageSize = "";
    public String VersionCode = "";
    public String VersionUrl = "";
    public String AppStorePath = "";
    public String CurrentSplashImageName = "";
    public String UrlForSplash = "";
    public String TermInfoUpdateLink = "";

    public void SaveConfig(Context ApplicationContext) {
        ContentValues values = new ContentValues();
        values.put("link1", this.link1);
        values.put("link2", this.link2);
        values.put("link3", this.link3);
        values.put("link4", this.link4);
        values.put("link5", this.link5);
        values.put("link6", this.link6);
        values.put("testFlag", this.testFlag);
        values.put("AppLoginLink", this.AppLoginLink);
        values.put("SplashImageUrl", this.SplashImageUrl);
        values.put("SplashImageSize", this.SplashImageSize);
        values.put("VersionCode", this.VersionCode);
        values.put("VersionUrl", this.VersionUrl);
        values.put("AppStorePath", this.AppStorePath);
        values.put("CurrentSplashImageName", this.CurrentSplashImageName);
        values.put("TermInfoUpdateLink", this.TermInfoUpdateLink);
        values.put("UrlForSplash", this.UrlForSplash);

        SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        // With an empty where clause the update touches every row. The changed-row count goes
        // unused, so on an empty table nothing is written.
        long success = db.update("PtSystemConfig", values, "", null);

        DataBaseHelper.GetInstance(ApplicationContext).close();
    }

    public String getUrlForSplash(Context ApplicationContext) {
        String UrlForSplash = "";
        SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
        // The local UrlForSplash hides the field of the same name, so this method returns the
        // stored value without changing the object's state.
        Cursor cursor = db.query("PtSystemConfig", null, null, null, null, null, null);
        // Only the first row is read. If the table has no rows, moveToNext is false and the method
        // returns "".
        if (cursor.moveToNext()) {
            int pos = cursor.getColumnIndex("UrlForSplash");
            UrlForSplash = cursor.getString(pos);
        }
        cursor.close();
        db.close();
        return UrlForSplash;
    }
// 读取配置信息
    public void ReadConfig(Context ApplicationContext) {
        // 判断要读取的database是否存在
        File DbFile = new File(MyConst.GetLocalPath(ApplicationContext, "database/", "db.sqlite"));
        // When the file is missing, nothing is read and the fields keep their earlier values,
        // which are "" on first use.
        if (DbFile.exists()) {
            String[] columns = {"link1", "link2", "link3", "link4", "link5", "link6", "testFlag", "AppLoginLink", "SplashImageUrl", "SplashImageSize", "VersionCode", "VersionUrl", "AppStorePath", "CurrentSplashImageName", "UrlForSplash", "TermInfoUpdateLink"};
            SQLiteDatabase db = DataBaseHelper.GetInstance(ApplicationContext).openDataBase();
            Cursor cursor = db.query("PtSystemConfig", columns, "", null, "", "", "");
            cursor.moveToFirst();
            // Each column is looked up by name, so the order of the columns array does not matter.
            // If there are several rows, the last one sets the fields.
            while (cursor.isAfterLast() == false) {
                int pos = cursor.getColumnIndex("link1");
                this.link1 = cursor.getString(pos);
                pos = cursor.getColumnIndex("link2");
                this.link2 = cursor.getString(pos);
                pos = cursor.getColumnIndex("link3");
                this.link3 = cursor.getString(pos);
                pos = cursor.getColumnIndex("link4");
                this.link4 = cursor.getString(pos);
                pos = cursor.getColumnIndex("link5");
                this.link5 = cursor.getString(pos);
                pos = cursor.getColumnIndex("link6");
                this.link6 = cursor.getString(pos);
                pos = cursor.getColumnIndex("testFlag");
                this.testFlag = cursor.getString(pos);
                pos = cursor.getColumnIndex("AppLoginLink");
                this.AppLoginLink = cursor.getString(pos);
                pos = cursor.getColumnIndex("SplashImageUrl");
                this.SplashImageUrl = cursor.getString(pos);
                pos = cursor.getColumnIndex("SplashImageSize");
                this.SplashImageSize = cursor.getString(pos);
                pos = cursor.getColumnIndex("VersionCode");
                this.VersionCode = cursor.getString(pos);
                pos = cursor.getColumnIndex("VersionUrl");
                this.VersionUrl = cursor.getString(pos);
                pos = cursor.getColumnIndex("AppStorePath");
                this.AppStorePath = cursor.getString(pos);
                pos = cursor.getColumnIndex("CurrentSplashImageName");
                this.CurrentSplashImageName = cursor.getString(pos);
                pos = cursor.getColumnIndex("UrlForSplash");
                this.UrlForSplash = cursor.getString(pos);
                pos = cursor.getColumnIndex("TermInfoUpdateLink");
                this.TermInfoUpdateLink = cursor.getString(pos);
                cursor.moveToNext();
            }
            cursor.close();

            DataBaseHelper.GetInstance(ApplicationContext).closeDataBase(db);
        }
    }
}
