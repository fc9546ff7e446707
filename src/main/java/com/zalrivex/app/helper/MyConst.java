package com.zalrivex.app.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrivex.app.activity.ActivityForLandscape;
import com.zalrivex.app.activity.ActivityForScan;
import com.zalrivex.app.activity.ActivityImagePreview;
import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.activity.ActivityNavigate;
import com.zalrivex.app.activity.ActivityNavigateWithHeader;
import com.zalrivex.app.activity.ChatActivity;
import com.zalrivex.app.activity.MainActivity;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.bean.LocationInfo;
import com.zalrivex.app.bean.PopupInfo;
import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.app.bean.UploadImageObject;
import com.zalrivex.app.dao.PushInfoDao;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.manager.QQManager;
import com.zalrivex.app.manager.WebChatManager;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.CustomDialogUtils;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.UiUtils;
import com.zalrivex.app.utils.XmppConnectionConfiguration;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MyConst {
	public static final String MissingPath = "missing/"; // 离线页面目录
	public static final String MissingPage = "missing.html"; // 离线页面文件(missing.zip内)
	public static final String TempPath = "temp/"; // 临时文件目录(上传图片等)

	// 等待结果返回后回调网页的函数名
	private static String uploadImageCallback = "";
	/**
	 * Callback names are saved when an upload or scan request arrives and are read back when the
	 * result comes in later; a newer request overwrites the older name.
	 */
	private static String scanCodeCallback = "";

	/** 程序在SD卡上的存储目录，以"/"结尾 */
	public static String GetAppStoragePath(Context ctx) {
		return UiUtils.getSdcardPackagePath();
	}

	public static String GetLocalPath(Context ctx, String dir) {
		return GetAppStoragePath(ctx) + dir;
	}

	public static String GetLocalPath(Context ctx, String dir, String name) {
		// Plain concatenation, so dir must end with "/": GetLocalPath(ctx, "temp/", "scan.jpg")
		// gives the storage path followed by temp/scan.jpg.
		return GetAppStoragePath(ctx) + dir + name;
	}

	/** 复制流，完成后关闭两个流 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4 KB chunks until read returns -1.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			// Both streams are closed even if a read or write throws, so callers must not use them
			// afterwards.
			in.close();
			out.close();
		}
	}

	/** 给网址附加用户令牌tokenId(只加一次) */
	public static String CreateLink(String url, String token) {
		// A null url, an empty token, or a url that already carries tokenId is returned unchanged,
		// so repeated calls add the token only once. Otherwise the separator depends on whether a
		// query exists: "/p?a=1" with token T becomes "/p?a=1&tokenId=T", and "/p" becomes
		// "/p?tokenId=T".
		if (url == null || TextUtils.isEmpty(token) || url.contains("tokenId=")) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "tokenId=" + token;
	}

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 以multipart/form-data方式上传文件，返回服务器的应答；失败时返回null */
	public static String uploadFile(File file, String url) {
		// A random UUID boundary is very unlikely to occur inside the file bytes.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 60 s to read the reply.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Sends a single form field named file; the part is always labelled image/jpeg,
			// whatever the file holds.
			dos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
			is.close();
			// The leading CRLF ends the file data, and the boundary followed by "--" closes the
			// body.
			dos.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			dos.close();
			// Any status other than 200 returns null, just like an exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("zalrivex", "上传失败，返回码：" + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// copyFile closes the response stream; the body is then decoded as UTF-8.
			copyFile(conn.getInputStream(), bos);
			conn.disconnect();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e("zalrivex", "上传失败：" + e.getMessage());
			return null;
		}
	}

	/** 后台登录IM服务器，成功后启动好友和聊天服务 */
	public static void startLoginIM(final Context ctx, final String user, final String pass) {
		// The network work runs on the pool thread, so this method returns before login finishes.
		MyPoolThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The server host and port come from preferences, with 5222 as the port when
					// none is stored.
					XmppConnectionConfiguration.initIMConifg(PreferenceUtils.getString(ctx, "IMAddress", ""),
							PreferenceUtils.getInt(ctx, "IMPort", 5222));
					XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
					// Connect and login are skipped when already done, so a second call on a live
					// session only resets the account, stores the credentials again and calls
					// startService again.
					if (!connection.isConnected()) {
						connection.connect();
					}
					if (!connection.isAuthenticated()) {
						connection.login(user, pass);
					}
					// The full user@service address; NewsFragment filters sessions by it.
					XmppConnectionManager.account = user + "@" + connection.getServiceName();

					ToolUtils.putSP(ctx, "username", user);
					ToolUtils.putSP(ctx, "password", pass);

					ctx.startService(new Intent(ctx, BuddyService.class));
					ctx.startService(new Intent(ctx, ChatService.class));
					Log.i("zalrivex", "IM登录成功：" + XmppConnectionManager.account);
				} catch (Exception e) {
					Log.e("zalrivex", "IM登录失败：" + e.getMessage());
				}
			}
		});
	}

	/** 处理gok_api://和xkd_api://开头的网址，处理了返回true */
	public static boolean DoActionWithApi(Activity activity, String url) {
		String json;
		if (url.startsWith("gok_api://")) {
			json = url.substring("gok_api://".length());
		} else if (url.startsWith("xkd_api://")) {
			json = url.substring("xkd_api://".length());
		} else {
			return false;
		}
		HandleWithAPIStr("网页调用", Uri.decode(json), activity);
		return true;
	}

	public static void HandleWithAPIStr(String title, String json, final Activity activity) {
		Log.i("zalrivex", title + "：" + json);
		// Optional keys read through opt* and give "" or 0 when missing. Keys read through get*
		// are required: a missing one throws, and the whole call ends in the final catch with only
		// a log line.
		try {
			JSONObject obj = new JSONObject(json);
			String funId = obj.optString("funId");
			String callback = obj.optString("callback");
			JSONObject res = new JSONObject();

			// The fields are assigned in order, so if a later key is missing, the earlier fields
			// are already changed while IsLogin, saving and the push upload are skipped.
			if (Constants.FunId_login.equals(funId)) {
				AppUserInfo user = AppUserInfo.Instance;
				user.UserId = obj.getString("UserId");
				user.UserName = obj.getString("UserName");
				user.Password = obj.getString("Password");
				user.TokenId = obj.getString("TokenId");
				user.IsLogin = true;
				user.SaveUserInfo(activity.getApplicationContext());
				PushInfoDao.Instance.UploadPushInfo(activity.getApplicationContext());
			} else if (Constants.FunId_sign_out.equals(funId)) {
				AppUserInfo user = AppUserInfo.Instance;
				// The stored user data is removed first, then the in-memory singleton is reset to
				// empty strings and marked as logged out.
				user.deleteUserInfo(activity.getApplicationContext());
				user.UserId = "";
				user.UserName = "";
				user.Password = "";
				user.TokenId = "";
				user.IsLogin = false;
			} else if (Constants.FunId_back_main.equals(funId)) {
				Intent intent = new Intent(activity, ActivityMain.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing ActivityMain, closing the
				// activities above it, and hands it target and isRefresh through the new intent
				// instead of creating another instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("target", obj.optString("target"));
				intent.putExtra("isRefresh", obj.optBoolean("isRefresh"));
				activity.startActivity(intent);
			} else if (Constants.FunId_app_share.equals(funId)) {
				// The activity must implement IApiHandler; otherwise the cast below throws and the
				// final catch logs the error.
				ShareObject so = new ShareObject();
				so.ShareUrl = obj.optString("ShareUrl");
				so.ShareContent = obj.optString("ShareContent");
				so.ImageUrl = obj.optString("ImageUrl");
				((IApiHandler) activity).ShowShareDialog(so);
			} else if (Constants.FunId_error_refresh.equals(funId)) {
				((IApiHandler) activity).RefreshCurrentWebView();
			} else if (Constants.FunId_alert_dialog.equals(funId)) {
				MessageBoxHelper mb = new MessageBoxHelper();
				mb.AssignValue(obj);
				mb.ShowDialog(activity);
			} else if (Constants.FunId_show_toast.equals(funId)) {
				showToast(activity, obj.getString("message"));
			} else if (Constants.FunId_switch_target.equals(funId)) {
				// Inside ActivityMain the target is switched directly; in a popup the target is
				// returned as the result and the popup closes, leaving the switch to the activity
				// below.
				if (activity instanceof ActivityMain) {
					((ActivityMain) activity).SwitchByTarget(obj.optString("target"), obj.optBoolean("isRefresh"));
				} else {// 弹出页面：把target交给上一页面处理
					Intent data = new Intent();
					data.putExtra("target", obj.optString("target"));
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			} else if (Constants.FunId_UploadImage.equals(funId)) {
				UploadImageObject uio = new UploadImageObject();
				uio.httpUrl = obj.getString("httpUrl");
				// optInt gives 0 for a missing key. A photoType of 1 opens the camera, 2 opens the
				// gallery, and any other value, including 0, shows a choice dialog. A width or
				// height of 0 leaves cropping unconstrained.
				uio.isCut = obj.optInt("isCut");
				uio.photoType = obj.optInt("photoType");
				uio.imageWidth = obj.optInt("imageWidth");
				uio.imageHeight = obj.optInt("imageHeight");
				// picPath is where SelectImageFromCamery tells the camera to write.
				uio.picPath = GetLocalPath(activity, TempPath, uio.getPictureName());
				// Stored statically because the later steps (capture, crop and the upload result
				// sent back by SendImageInfoToWebPage) read this same object.
				UploadImageObject.Instance = uio;
				uploadImageCallback = callback;
				if (uio.photoType == 1) {
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// The camera is not opened here; the answer arrives in the activity's
						// onRequestPermissionsResult under REQUEST_CAMMER_CODE.
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMMER_CODE);
					} else {
						SelectImageFromCamery(activity);
					}
				} else if (uio.photoType == 2) {
					SelectGalleryImage(activity);
				} else {
					CustomDialogUtils.getUploadPictureDialog(activity);
				}
			} else if (Constants.FunId_GetLocation.equals(funId)) {
				// Reports the last coordinates held in LocationInfo; nothing new is measured here.
				res.put("latitude", LocationInfo.latitude);
				res.put("longitude", LocationInfo.longitude);
				CallbackToPage(activity, callback, res.toString());
			} else if (Constants.FunId_PopupWithType.equals(funId)) {
				PopupInfo pi = new PopupInfo();
				pi.type = obj.optInt("type");
				pi.url = obj.getString("url");
				pi.title = obj.optString("title");
				pi.headerColor = obj.optString("headerColor");
				pi.isRefreshWhenBack = obj.optString("isRefreshWhenBack");
				// A type of 2 opens the variant with a header under its own request code; any
				// other type, including a missing one, opens the header-less variant.
				Intent intent = new Intent(activity, pi.type == 2 ? ActivityNavigateWithHeader.class : ActivityNavigate.class);
				intent.putExtra("url", pi.url);
				intent.putExtra("title", pi.title);
				intent.putExtra("headerColor", pi.headerColor);
				intent.putExtra("isRefreshWhenBack", pi.isRefreshWhenBack);
				activity.startActivityForResult(intent, pi.type == 2 ? Constants.REQUEST_POPUP_TYPE_WITHHEADER : Constants.REQUEST_POPUP_TYPE_NOHEADER);
			} else if (Constants.FunId_GetDeviceInfo.equals(funId)) {
				res.put("deviceId", getDeviceId(activity));
				res.put("model", Build.MODEL);
				res.put("osVersion", Build.VERSION.RELEASE);
				CallbackToPage(activity, callback, res.toString());
			} else if (Constants.FunId_HandleWithPush.equals(funId)) {
				PushInfoDao.Instance.UploadPushInfo(activity.getApplicationContext());
			} else if (Constants.FunId_HandleWithPhone.equals(funId)) {
				CustomDialogUtils.getCallPhoneDialog(activity, obj.getString("phone"));
			} else if (Constants.FunId_HandleWithCodeScan.equals(funId)) {
				// Kept for HandleWithScanCode, which passes ActivityForScan's scanCode result to
				// the page.
				scanCodeCallback = callback;
				Intent intent = new Intent(activity, ActivityForScan.class);
				intent.putExtra("type", obj.optString("type"));
				intent.putExtra("title", obj.optString("title"));
				intent.putExtra("headerColor", obj.optString("headerColor"));
				activity.startActivityForResult(intent, Constants.REQUEST_SCANCODE);
			} else if (Constants.FunId_ClosePopupWindow.equals(funId)) {
				// Ignored in ActivityMain; in a popup the values are returned as the result and
				// the popup closes.
				if (!(activity instanceof ActivityMain)) {
					Intent data = new Intent();
					data.putExtra("params", obj.optString("params"));
					data.putExtra("target", obj.optString("target"));
					data.putExtra("isRefreshWhenBack", obj.optString("isRefreshWhenBack"));
					data.putExtra("finish", obj.optBoolean("finish"));
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			} else if (Constants.FunId_get_version_info.equals(funId)) {
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				res.put("versionCode", info.versionCode);
				res.put("versionName", info.versionName);
				res.put("packageName", info.packageName);
				CallbackToPage(activity, callback, res.toString());
			} else if (Constants.FunId_get_version_update.equals(funId)) {
				CustomDialogUtils.getUpdateDialog(activity, obj.optString("versionDesc"));
			} else if (Constants.FunId_get_login_user_info.equals(funId)) {
				res.put("UserId", AppUserInfo.Instance.UserId);
				res.put("UserName", AppUserInfo.Instance.UserName);
				res.put("TokenId", AppUserInfo.Instance.TokenId);
				CallbackToPage(activity, callback, res.toString());
			} else if (Constants.FunId_get_WIFI_OR_GPRS.equals(funId)) {
				ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				// With no active connection the type is "none"; any connected type other than
				// Wi-Fi is reported as "GPRS".
				String type = "none";
				if (info != null && info.isConnected()) {
					type = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "GPRS";
				}
				res.put("networkType", type);
				CallbackToPage(activity, callback, res.toString());
			} else if (Constants.FunId_open_landscape.equals(funId)) {
				Intent intent = new Intent(activity, ActivityForLandscape.class);
				intent.putExtra("url", obj.getString("url"));
				activity.startActivity(intent);
			} else if (Constants.FunId_StartGpsListen.equals(funId)) {
				GPSHandler.Instance.StartGpsListen(activity);
			} else if (Constants.FunId_StopGpsListen.equals(funId)) {
				GPSHandler.Instance.StopGpsListen(activity);
			} else if (Constants.FunId_IM_login.equals(funId)) {
				startLoginIM(activity, obj.getString("userName"), obj.getString("password"));
			} else if (Constants.FunId_IM_sign_out.equals(funId)) {
				// The disconnect runs off the calling thread. Both services are stopped even if
				// disconnect throws, because the stop calls come after the catch.
				MyPoolThreadManager.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						try {
							XmppConnectionManager.getInstance().getConnection().disconnect();
						} catch (Exception e) {
							Log.e("zalrivex", "IM退出失败：" + e.getMessage());
						}
						activity.stopService(new Intent(activity, ChatService.class));
						activity.stopService(new Intent(activity, BuddyService.class));
					}
				});
			} else if (Constants.FunId_IM_chat_home.equals(funId)) {
				activity.startActivity(new Intent(activity, MainActivity.class));
			} else if (Constants.FunId_IM_chat_buddy.equals(funId) || Constants.FunId_IM_chat_buddy_msg.equals(funId)) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("account", obj.getString("account"));
				if (Constants.FunId_IM_chat_buddy_msg.equals(funId)) {
					intent.putExtra("content", obj.getString("content"));
				}
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("zalrivex", "处理网页调用失败：" + e.getMessage());
		}
	}

	/** 把数据交给网页的回调函数：javascript:callback(json) */
	private static void CallbackToPage(Activity activity, String callback, String json) {
		// Builds javascript:callback(json), so callback "onLoc" with {"a":1} runs onLoc({"a":1}).
		// Nothing runs when the callback name is empty, for example when it was missing from the
		// request, or when there is no current WebView.
		WebView wv = ((IApiHandler) activity).GetCurrentWebView();
		if (wv != null && !TextUtils.isEmpty(callback)) {
			wv.loadUrl("javascript:" + callback + "(" + json + ")");
		}
	}

	/** 图片上传完成，把服务器的应答交给网页 */
	public static void SendImageInfoToWebPage(Activity activity) {
		// The server's reply is inserted unchanged as the argument, so it only works if the reply
		// is itself a valid JavaScript expression such as a JSON object.
		CallbackToPage(activity, uploadImageCallback, UploadImageObject.Instance.resultForUploadImage);
	}

	/** 弹出页面关闭后，在当前页面执行params脚本 */
	public static void CloseWindowCallback(Activity activity, String params) {
		WebView wv = ((IApiHandler) activity).GetCurrentWebView();
		if (wv != null) {
			// params is run as script unchanged, not wrapped in a function call.
			wv.loadUrl("javascript:" + params);
		}
	}

	/** 扫码结果交给网页 */
	public static void HandleWithScanCode(Activity activity, Intent data) {
		try {
			JSONObject res = new JSONObject();
			// A missing scanCode makes put remove the key, so the page receives {}.
			res.put("scanCode", data.getStringExtra("scanCode"));
			CallbackToPage(activity, scanCodeCallback, res.toString());
		} catch (Exception e) {
			Log.e("zalrivex", e.getMessage());
		}
	}

	/** 按分享窗口中点击的项目(view的id即图标id)分享 */
	public static void DoActionWithShare(View view, Activity activity, ShareObject so) {
		// The share item's view id is its icon's drawable id; an id that matches no branch does
		// nothing.
		int id = view.getId();
		if (id == R.drawable.wechat_friend) {
			new WebChatManager(activity).ShareFriend(so);
		} else if (id == R.drawable.wechat_moment) {
			new WebChatManager(activity).ShareMoment(so);
		} else if (id == R.drawable.shareqq) {
			new QQManager(activity).shareToQQ(so);
		} else if (id == R.drawable.qzone) {
			new QQManager(activity).shareToQZone(so);
		} else if (id == R.drawable.share_sms) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			// The content and the link are joined by a space in the message body.
			intent.putExtra("sms_body", so.ShareContent + " " + so.ShareUrl);
			activity.startActivity(intent);
		} else if (id == R.drawable.copy_link) {
			ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("url", so.ShareUrl));
			showToast(activity, "链接已复制");
		}
	}

	/** 预览图片，确认后上传 */
	public static void startPhotoPreview(Activity activity) {
		activity.startActivityForResult(new Intent(activity, ActivityImagePreview.class), Constants.REQUEST_ASK_IMAGEPREVIEW);
	}

	/** 裁剪图片，裁剪结果以data返回 */
	public static void startPhotoZoom(Activity activity, Uri uri) {
		UploadImageObject uio = UploadImageObject.Instance;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// The aspect ratio and output size are set only when both sizes are positive: 300x200
		// fixes a 3:2 crop with a 300x200 pixel output. Otherwise the crop is free.
		if (uio.imageWidth > 0 && uio.imageHeight > 0) {
			intent.putExtra("aspectX", uio.imageWidth);
			intent.putExtra("aspectY", uio.imageHeight);
			intent.putExtra("outputX", uio.imageWidth);
			intent.putExtra("outputY", uio.imageHeight);
		}
		// return-data asks the crop activity to put the cropped bitmap into the result intent.
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, Constants.REQUEST_ASK_CROP);
	}

	public static void SelectGalleryImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, Constants.REQUEST_ASK_GALLERY);
	}

	/** 拍照，照片保存到UploadImageObject的picPath */
	public static void SelectImageFromCamery(Activity activity) {
		// Relies on UploadImageObject.Instance having been set by the upload request, which also
		// fixed picPath.
		File file = new File(UploadImageObject.Instance.picPath);
		// The camera app writes to the EXTRA_OUTPUT path, so the directory must exist first.
		file.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, Constants.REQUEST_ASK_CAMERA);
	}
}
