/*
 * Static helpers: a scheme-prefix check for URLs, and a routine that ends the app's processes.
 */
package com.zalrivex.app.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class MyHelper {
	public static boolean isValidateUrl(String url) {
		boolean res = false;

		// Only the prefix is checked, so any string that begins with "http" passes. A null url
		// throws NullPointerException.
		if (url.startsWith("http") || url.startsWith("https") || url.startsWith("gok_api") || url.startsWith("xkd_api") || url.startsWith("ftp") || url.startsWith("file:")) {
			res = true;
		}

		return res;
	}

	public static void stopActivityProcess(Activity act) {
		ActivityManager manager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : infos) {
			System.out.println(runningAppProcessInfo.processName);

			// Kills at most one process whose name contains the package name followed by
			// ":bdservice_v1", then kills the calling process.
			if (runningAppProcessInfo.processName.indexOf(act.getPackageName() + ":bdservice_v1") >= 0) {
				Process.killProcess(runningAppProcessInfo.pid);
				break;
			}
		}

		Process.killProcess(Process.myPid());

	}
}
