/*
 * Small helpers built on MainApplication's context: the package-named folder on external storage,
 * a timestamp to the second, recursive deletion and string resource lookup.
 */
package com.zalrivex.app.utils;

import android.os.Environment;

import com.zalrivex.app.activity.MainApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 界面相关的工具类
 */
public class UiUtils {

	/**
	 * 应用在sd卡上的目录, 以"/"结尾
	 */
	public static String getSdcardPackagePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ MainApplication.getContext().getPackageName() + "/";
	}

	/**
	 * 当前时间, 用于日志
	 */
	public static String getTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 删除文件或目录(包括目录下所有文件)
	 */
	public static void deleteAllFiles(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteAllFiles(f);
				}
			}
		}
		// This runs after the children are gone, because File.delete removes only empty
		// directories. Its false result on failure is ignored.
		file.delete();
	}

	public static String getString(int resId) {
		return MainApplication.getContext().getString(resId);
	}
}
