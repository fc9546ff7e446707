/*
 * A ContentProvider over one SQLite table of friends in buddy.db, holding account, name, group and
 * signature. onCreate builds the content URI from the package name and stores it in the static uri
 * field, so BuddyProvider.uri is null until the provider exists. Insert, update and delete write
 * through the helper and notify observers only when a row was affected. Each operation uses the
 * buddy table whatever URI it receives, and query ignores the projection and returns every column.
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
 *好友列表的数据库
 */

public class BuddyProvider extends
		ContentProvider {
	/** 好友列表的表名 */
	public static final String TABLE_BUDDY = "buddy";
	/** 代表整张表 */
	public static Uri uri = null;
	private MyOpenHelper mHelper;
	@Override
	public boolean onCreate() {
		String authorities = getContext().getPackageName()+".BuddyProvider";
		uri = Uri.parse("content://"+authorities+"/buddy");
		mHelper = new MyOpenHelper();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_BUDDY, "", values);
		// db.insert returns -1 on failure and the id is appended anyway, so a failed insert
		// returns a URI ending in -1 and sends no notification.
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
		int delRow = db.delete(TABLE_BUDDY, where, whereArgs);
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
		int updateRow = db.update(TABLE_BUDDY, values, where, whereArgs);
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
		// Empty group-by and having strings add no clause, and a null sortOrder leaves the row
		// order to SQLite.
		return db.query(TABLE_BUDDY, null, selection, selectionArgs, "", "", sortOrder);//sortOrder:“_id desc”;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	class MyOpenHelper extends SQLiteOpenHelper{
        public MyOpenHelper() {
			super(getContext(), "buddy.db", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// This is the version 1 schema. onUpgrade is empty, so raising the version passed to
			// the constructor would leave this table unchanged.
			db.execSQL("create table buddy (_id integer primary key autoincrement, account text, name text, sort text,sign text)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
	/**
	 * @name buddyTable 好友列表
	 */
	public static class Table implements BaseColumns{
		/**
		 * 好友账号名
		 */
		public static final String ACCOUNT = "account";
		/**
		 * 好友昵称
		 */
		public static final String NAME = "name";
		/**
		 * 好友签名
		 */
		public static final String SIGN = "sign";
		
		/**
		 * 好友所在的组
		 */
		public static final String SORT = "sort";
		
		
	}
}
