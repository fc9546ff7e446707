/*
 * A ContentProvider for one table of search records in search.db; each record stores a contact's
 * jid, name, number, a nickname and a stamp. onCreate builds the content URI from the package name
 * and publishes it in the static uri field, which stays null until the provider is created. Writes
 * go through the helper's database and notify observers only when at least one row changed.
 */
package com.zalrivex.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 
 *搜索记录联系人能否添加好友
 */

public class SearchProvider extends
		ContentProvider {
	/** 搜索记录联系人能否添加好友的表名 */
	public static final String TABLE_SEARCH = "search";
	/** 代表整张表 */
	public static Uri uri = null;
	private MyOpenHelper mHelper;
	@Override
	public boolean onCreate() {
		String authorities = getContext().getPackageName()+".SearchProvider";
		uri = Uri.parse("content://"+authorities+"/search");
		mHelper = new MyOpenHelper();
		return true;
	}

	/**
	 * Every operation here works on the search table, whatever uri
	 * is passed.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_SEARCH, "", values);
		// db.insert gives -1 on failure and the id is appended anyway, so a caller must check the
		// last path segment; observers are told only on success.
		Uri insertByReturnId = ContentUris.withAppendedId(uri, rowId);
		if(rowId >= 0){
			//说明插入成功，通知所有内容观察者，内容发生了改变
			getContext().getContentResolver().notifyChange(insertByReturnId, null);
		}
		return insertByReturnId;
	}


	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int delRow = db.delete(TABLE_SEARCH, where, whereArgs);
		// Observers are notified on the caller's URI and only when delRow is above zero, so a
		// where clause that matches nothing stays silent.
		if(delRow > 0){
			//说明删除成功
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return delRow;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int updateRow = db.update(TABLE_SEARCH, values, where, whereArgs);
		if(updateRow > 0){
			//说明更新成功
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return updateRow;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Every column comes back whatever projection is requested, and a null selection reads all
		// records.
		return db.query(TABLE_SEARCH, null, selection, selectionArgs, "", "", sortOrder);//sortOrder:“_id desc”;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	class MyOpenHelper extends SQLiteOpenHelper{
        public MyOpenHelper() {
			super(getContext(), "search.db", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// This is schema version 1, and stamp is stored as text, so any ordering on it
			// compares strings.
			db.execSQL("create table search (_id integer primary key autoincrement, jid text, contactsname text, contactsnumber text,nickname text,stamp text)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	/**
	 * 搜索记录表的列名
	 */
	public static class Table implements BaseColumns{
		 //添加的联系人的jid
		public static final String JID = "jid";
		//添加的联系人的名字
		public static final String CONTACTSNAME = "contactsname";
		//添加的联系人电话号码
		public static final String CONTACTSNUMBER = "contactsnumber";
		//扫描结果的昵称
		public static final String NICKNAME = "nickname";
		//时间戳
		public static final String STAMP = "stamp";
	}
}
