/*
 * Builds a modal alert from a JSON description and runs the chosen button's script in the WebView
 * of the current screen. AssignValue must run before ShowDialog, which reads the stored title,
 * labels and actions. Missing keys become empty strings through optString.
 */
package com.zalrivex.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.activity.ActivityNavigate;
import com.zalrivex.app.activity.ActivityNavigateWithHeader;

import org.json.JSONObject;

public class MessageBoxHelper {
	String title;
	String content;

	String confirmName;
	String confirmAction;

	String cancelName;
	String cancelAction;

	WebView wv = null;

	public void AssignValue(JSONObject obj) {
		try {
			title = obj.optString("title");
			content = obj.optString("content");

			confirmName = obj.optString("confirmName");
			confirmAction = obj.optString("confirmAction");

			// Adds the prefix so loadUrl runs the action as script, e.g. "doSave()" becomes
			// "javascript:doSave()"; an empty action stays empty and is skipped on click.
			if (confirmAction.length() > 0) {
				if (!confirmAction.startsWith("javascript")) {
					confirmAction = "javascript:" + confirmAction;
				}
			}

			cancelName = obj.optString("cancelName");
			cancelAction = obj.optString("cancelAction");

			if (cancelAction.length() > 0) {
				if (!cancelAction.startsWith("javascript")) {
					cancelAction = "javascript:" + cancelAction;
				}
			}
		} catch (Exception e) {}
	}

	/** 显示弹出对话框
	 * @param activity 当前的Activity
	 */
	public void ShowDialog(Activity activity) {
		// Only these three activity types supply a WebView; for any other, wv keeps its earlier
		// value (null on a new helper), and the buttons only close the dialog.
		if (activity instanceof ActivityMain) {
			wv = ((ActivityMain) activity).GetCurrentWebView();
		} else if (activity instanceof ActivityNavigate) {
			wv = ((ActivityNavigate) activity).GetCurrentWebView();
		} else if (activity instanceof ActivityNavigateWithHeader) {
			wv = ((ActivityNavigateWithHeader) activity).GetCurrentWebView();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(content);

		// The confirm button is always added, and it sits in the negative slot.
		builder.setNegativeButton(confirmName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (wv != null) {
					if (confirmAction.length() > 0) {
						wv.loadUrl(confirmAction);
					}
				}
				dialog.dismiss();
			}
		});

		// The cancel button is shown only when a cancel label was given.
		if (cancelName.length() > 0) {
			builder.setPositiveButton(cancelName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (wv != null) {
						if (cancelAction.length() > 0) {
							wv.loadUrl(cancelAction);
						}
					}
					dialog.dismiss();
				}
			});
		}

		// Back cannot dismiss the dialog, so one of the buttons must close it.
		builder.setCancelable(false);
		builder.create().show();
	}
}
