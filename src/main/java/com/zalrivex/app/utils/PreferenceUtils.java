/*
 * Typed get and put wrappers around one private SharedPreferences file, which each call looks up
 * again by name. Every put writes synchronously with commit, so the value is stored by the time
 * the method returns. Getters return the given default when the key is absent.
 */
package com.zalrivex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置信息, 都存在"config"文件里(ToolUtils也用同一个文件)
 */
public class PreferenceUtils {
	public static final String PREFERENCE_NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit blocks the calling thread until the write finishes; its boolean result is
		// ignored.
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		// A key stored under a different type makes the getter throw ClassCastException rather
		// than return the default.
		return getSp(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return getSp(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return getSp(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		getSp(context).edit().putLong(key, value).commit();
	}
}
