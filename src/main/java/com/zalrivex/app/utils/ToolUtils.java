/*
 * Helpers for the chat screens: settings through PreferenceUtils, network and foreground checks,
 * time and account formatting, and message storage. saveMessage writes each incoming Smack message
 * into SmsProvider's sms table. updateSession keeps the last-message row per friend in
 * MyIMHelper's session table. Both use getMediaTypeAndPath to turn a JSON image or voice body into
 * a type and a server path. getAudioNativePath maps a voice URL to the same local file in
 * saveMessage and downloadAudio, and startAnimation plays a given voice path.
 */
package com.zalrivex.app.utils;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.zalrivex.app.helper.MyIMHelper;
import com.zalrivex.app.provider.SmsProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM相关的工具类
 */
public class ToolUtils {

	/**
	 * 语音文件的本地目录, 与VoiceRecorder录音的目录相同
	 */
	private static final String VOICE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "IMVoice" + File.separator;

	// 与PreferenceUtils同一个配置文件
	public static String getSP(Context context, String key) {
		// An unset key reads as "" rather than null, so it cannot be told apart from a key stored
		// as empty.
		return PreferenceUtils.getString(context, key, "");
	}

	public static void putSP(Context context, String key, String value) {
		PreferenceUtils.putString(context, key, value);
	}

	public static void putString(Context context, String key, String value) {
		PreferenceUtils.putString(context, key, value);
	}

	public static void putInt(Context context, String key, int value) {
		PreferenceUtils.putInt(context, key, value);
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkStatusOK(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, and that case reports false.
		return info != null && info.isConnected();
	}

	/**
	 * 去掉资源名: a@b/Smack -> a@b
	 */
	public static String dealString(String account) {
		return StringUtils.parseBareAddress(account);
	}

	/**
	 * @前面的用户名: a@b -> a
	 */
	public static String getBuddyAccount(String account) {
		int index = account.indexOf("@");
		// The check is index > 0, so a string with no "@" or one that starts with "@" comes back
		// unchanged: "bob@host" gives "bob", "@host" stays "@host".
		return index > 0 ? account.substring(0, index) : account;
	}

	public static String getTime() {
		return getTime(System.currentTimeMillis());
	}

	public static String getTime(long time) {
		// A new formatter is built on each call. It uses the device's default time zone, to the
		// minute, with no seconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 某个Activity是否在前台
	 */
	public static boolean isForeground(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			// className must be the fully qualified name, because it is compared with
			// ComponentName.getClassName of the top activity.
			return className.equals(list.get(0).topActivity.getClassName());
		}
		return false;
	}

	/**
	 * 图片和语音消息的内容是{"MesType":"MesImage"|"MesAudio","path":...}: 返回msg_type_img/msg_type_voice
	 * 和服务器路径; 其它是文本消息, 返回null
	 */
	private static String[] getMediaTypeAndPath(String body) {
		try {
			// A body that is not a JSON object, or lacks MesType or path, throws JSONException and
			// is treated as text. A JSON body with any other MesType also falls through to null.
			JSONObject json = new JSONObject(body);
			String mesType = json.getString("MesType");
			if ("MesImage".equals(mesType)) {
				return new String[] { "msg_type_img", json.getString("path") };
			} else if ("MesAudio".equals(mesType)) {
				return new String[] { "msg_type_voice", json.getString("path") };
			}
		} catch (JSONException e) {
			// 普通文本消息
		}
		return null;
	}

	/**
	 * 保存消息到SmsProvider. 图片和语音消息存成msg_type_img/msg_type_voice, body为服务器路径;
	 * 语音的本地文件存在path列
	 */
	public static void saveMessage(Context context, Message msg, String session) {
		String body = msg.getBody();
		String type = "msg_type_text";
		String path = null;
		String[] media = getMediaTypeAndPath(body);
		if (media != null) {
			type = media[0];
			// For media, the server path is stored as the body instead of the JSON:
			// {"MesType":"MesAudio","path":"/v/a.amr"} stores body "/v/a.amr".
			body = media[1];
			if ("msg_type_voice".equals(type)) {
				// Only voice gets a local path, which names the file downloadAudio writes for that
				// URL, e.g. VOICE_DIR + "a.amr". The row is inserted whether or not that file
				// exists yet.
				path = getAudioNativePath(body);
			}
		}
		ContentValues values = new ContentValues();
		// Resource parts are stripped, so rows for the same two accounts use the same bare
		// addresses whichever client sent the message.
		values.put(SmsProvider.SMS.FROM_ACCOUNT, dealString(msg.getFrom()));
		values.put(SmsProvider.SMS.TO_ACCOUNT, dealString(msg.getTo()));
		// The time is the local save time in milliseconds, not a time carried in the message.
		values.put(SmsProvider.SMS.TIME, System.currentTimeMillis());
		values.put(SmsProvider.SMS.BODY, body);
		values.put(SmsProvider.SMS.PATH, path);
		values.put(SmsProvider.SMS.SESSION_ID, session);
		values.put(SmsProvider.SMS.TYPE, type);
		context.getContentResolver().insert(SmsProvider.uri, values);
	}

	/**
	 * 更新会话列表(消息页): 好友account在myAccount下的最后一条消息. 收到的图片和语音消息按MesType记类型和路径
	 */
	public static void updateSession(Context context, String account, String myAccount, String type, String content) {
		// The same parsing as saveMessage, so a media session row holds the media type and server
		// path rather than JSON. For text, the caller's type is kept.
		String[] media = getMediaTypeAndPath(content);
		if (media != null) {
			type = media[0];
			content = media[1];
		}
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("my_account", myAccount);
		values.put("type", type);
		values.put("content", content);
		values.put("time", System.currentTimeMillis());
		// A helper and database handle are opened and closed on every call. Updating first and
		// inserting only when no row matched keeps one row per account and my_account pair, as
		// long as calls do not overlap.
		SQLiteDatabase db = new MyIMHelper(context).getWritableDatabase();
		int count = db.update(MyIMHelper.TABLE_SESSION, values, "account=? and my_account=?",
				new String[] { account, myAccount });
		if (count <= 0) {
			db.insert(MyIMHelper.TABLE_SESSION, null, values);
		}
		db.close();
	}

	/**
	 * 播放语音并播放图标动画, 播完换回静止图标
	 */
	public static void startAnimation(Context context, final ImageView imageView, int animationId,
			final int stillId, String path) {
		// MediaPlayer.create returns null when the source cannot be prepared; the still icon is
		// then shown and nothing plays.
		MediaPlayer player = MediaPlayer.create(context, Uri.parse(path));
		if (player == null) {
			imageView.setImageResource(stillId);
			return;
		}
		imageView.setImageResource(animationId);
		// animationId must name an animation-list drawable, or this cast throws
		// ClassCastException.
		final AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
		animation.start();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				animation.stop();
				imageView.setImageResource(stillId);
				// The player is released in the completion callback, after the icon is reset.
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * 下载语音到本地(saveMessage存在path列的文件)
	 */
	public static void downloadAudio(Context context, String url) {
		// The voice folder is created first, so the parent of the target file exists.
		new File(VOICE_DIR).mkdirs();
		// The download runs asynchronously and this method returns at once; the outcome is only
		// printed.
		new HttpUtils().download(url, getAudioNativePath(url), new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				System.out.println("语音下载完成:" + responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("语音下载失败:" + msg);
			}
		});
	}

	private static String getAudioNativePath(String url) {
		// Only the last path segment is kept: "/v/a.amr" gives VOICE_DIR + "a.amr", so two URLs
		// ending in the same file name share one local file.
		return VOICE_DIR + url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * 带边框的背景(按住说话按钮)
	 */
	public static Drawable getOuterFrame() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setStroke(2, Color.GRAY);
		drawable.setCornerRadius(8);
		return drawable;
	}

	/**
	 * 按比例压缩的图片(不超过480x800)
	 */
	public static Bitmap getImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first decode reads only the bounds. The sample size is the larger of width/480 and
		// height/800 in integer division: a 2000x1600 image gives max(4, 2) = 4 and decodes at
		// 500x400. Smaller images, or a failed bounds read (-1), keep a sample size of 1.
		int be = Math.max(options.outWidth / 480, options.outHeight / 800);
		options.inSampleSize = be > 1 ? be : 1;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
