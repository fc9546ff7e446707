/*
 * Opens the shared sms.db file at version 1 and adds the session table, into which
 * ToolUtils.updateSession writes one row per friend and logged-in account. onCreate runs only when
 * this helper is the one that creates the file, and onUpgrade is empty, so a version change alters
 * no table.
 */
package com.zalrivex.app.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrivex.app.provider.SmsProvider;

/**
 * 打开SmsProvider使用的sms.db(同一个文件、同一个版本), 另外保存会话列表(session表)
 */
public class MyIMHelper extends SQLiteOpenHelper {

	/**
	 * 会话表: 每个好友(account)在每个登录账号(my_account)下一行, 记录最后一条消息
	 */
	public static final String TABLE_SESSION = "session";

	public MyIMHelper(Context context) {
		// The version must equal the version stored in the file: with a lower number,
		// SQLiteOpenHelper's default onDowngrade refuses to open it.
		super(context, SmsProvider.DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 与SmsProvider建的表相同, 谁先打开数据库谁建表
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
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// 数据库可能已由SmsProvider建好, 所以会话表在每次打开时检查
		db.execSQL("create table if not exists session (_id integer primary key autoincrement, "
				+ "account text, "
				+ "my_account text, "
				+ "type text, "
				+ "content text, "
				+ "time long)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
