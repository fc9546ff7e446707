/*
 * Downloads a new APK from the configured version URL on a pool thread while a modal dialog shows
 * progress, then opens the package installer. The worker thread and the UI share curProgress,
 * isCancel and the dialog. The worker posts only UPDARE_TOKEN and INSTALL_TOKEN messages, and the
 * handler updates the views or starts the install. checkUpdateInfo builds the dialog before the
 * download starts because the handler writes to its views.
 */
package com.zalrivex.app.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.activity.ActivitySplash;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.utils.AppInfoUtils;
import com.zalrivex.o2o.community.ht.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppVersion {
	private final String FILE_PATH; // 放在应用自己的目录，不放共享存储
	private final String FILE_NAME;
	private static final String FILE_SEPARATOR = "/";
	private static final int UPDARE_TOKEN = 41;
	private static final int INSTALL_TOKEN = 49;
	private final Handler handler;
	private String oldFileName;
	private String spec;
	private Dialog dialog;
	private Context context;
	private ProgressBar progressBar;
	private TextView tv_progress;
	private int curProgress;
    private volatile boolean isCancel;

	public UpdateAppVersion(Context context) {
		// A file in shared storage named after the package; the download deletes it, if present,
		// before it writes the new APK.
		oldFileName = Environment.getExternalStorageDirectory() + FILE_SEPARATOR + AppInfoUtils.getPackageName(context);
		spec = ConfigSet.Instance.VersionUrl;
		this.context = context;
		FILE_PATH = context.getExternalFilesDir(null) + "/ht/";
		FILE_NAME = FILE_PATH + "htcustom.apk";

		// Bound to the looper of the thread that constructs it, so construction belongs on the
		// main thread, where the views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDARE_TOKEN:
					progressBar.setProgress(curProgress);
					tv_progress.setText(curProgress + "%");
					break;
				case INSTALL_TOKEN:
					// After the installer is started, a splash-screen context is finished.
					installApp();
					
					if(context instanceof ActivitySplash){
						((ActivitySplash)context).finish();
					}
					break;
				default:
					break;
				}
			};
		};
	}

	public void checkUpdateInfo() {
		showDownloadDialog();
	}

	private void showDownloadDialog() {
		dialog = new Dialog(context, R.style.dialog);

		View view = View.inflate(context, R.layout.dialog_download_app, null);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
		tv_progress = (TextView) view.findViewById(R.id.tv_progress);

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Setting the volatile flag stops the read loop at its next check and prevents the
				// install message.
				isCancel = true;
				
				if(context instanceof ActivitySplash){
					((ActivitySplash)context).finish();
				}
				else if (context instanceof ActivityMain) {
				}
				else {
					// Cancelling on any screen other than splash or main ends the whole process.
					System.exit(0);
				}
			}
		});

		dialog.show();
		downloadApp();
	}

	private void downloadApp() {
		MyPoolThreadManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				FileOutputStream out = null;
				HttpURLConnection connection = null;
				try {
					long readedLength = 0;
					URL url = new URL(spec);
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					// getContentLength gives -1 when the server sends no length, which selects the
					// read-to-end path below.
					long fileLength = connection.getContentLength();
					in = connection.getInputStream();
					File filePath = new File(FILE_PATH);
					if (!filePath.exists()) {
						filePath.mkdir();
					}
					File oldFile = new File(oldFileName);
					if (oldFile.exists()) {
						oldFile.delete();
					}
					out = new FileOutputStream(new File(FILE_NAME));
					byte[] buffer = new byte[800];
					int len;
					while ((len = in.read(buffer)) != -1 && !isCancel) {
						out.write(buffer, 0, len);
						readedLength += len;
						// Example: 400 of 1600 bytes gives (400/1600)*100 = 25; the float cast
						// stops integer division from giving 0 until the end.
						curProgress = fileLength > 0 ? (int) (((float) readedLength / fileLength) * 100) : 0;
						handler.sendEmptyMessage(UPDARE_TOKEN);
						// With a known length, installation starts once that many bytes have
						// arrived, without waiting for end of stream.
						if (fileLength > 0 && readedLength >= fileLength) {
							dialog.dismiss();
							handler.sendEmptyMessage(INSTALL_TOKEN);
							break;
						}
					}
					if (fileLength <= 0 && !isCancel) {// 长度未知：读完才安装
						dialog.dismiss();
						handler.sendEmptyMessage(INSTALL_TOKEN);
					}
					out.flush();
				} catch (Exception e) {
					// Any network or file error ends the worker; the dialog stays open and no
					// install is requested.
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}

	private void installApp() {
		File file = new File(FILE_NAME);
		if (!file.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
