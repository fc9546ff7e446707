/*
 * Reads the app's own version code and package name from a Context. A failed package lookup is
 * logged and reported as version 0.
 */
package com.zalrivex.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppInfoUtils {

	/**
	 * 当前版本号, 取不到时为0
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
