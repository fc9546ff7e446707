/*
 * Tells the user about incoming XMPP presence packets. A subscribe request posts a system
 * notification that opens InfoActivity for the requesting account; other presence types show a
 * short toast or are only logged. processPacket runs on Smack's delivery thread, so showToast
 * hands work to a main-looper Handler, while showNotification builds and posts the notification
 * directly. Packets whose sender equals their recipient, and packets that are not Presence, are
 * dropped.
 */
package com.zalrivex.app.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zalrivex.app.activity.InfoActivity;
import com.zalrivex.app.utils.ToolUtils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class FriendsPacketListener implements PacketListener {

	private Context context;
	/** Smack calls back on its own thread, which has no Looper: toasts go to the main thread. */
	private Handler handler = new Handler(Looper.getMainLooper());

	public FriendsPacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		// 发方和收方相同的时候不处理
		if (packet.getFrom().equals(packet.getTo())) {
			return;
		}

		/** 判断是否为好友关系请求包 */
		if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			String from = presence.getFrom(); // 发送方
			String to = presence.getTo(); // 接收方
			// The types are compared in this order, and any presence type not listed below is only
			// logged.
			if (presence.getType().equals(Presence.Type.subscribe)) {// 好友申请
				Log.e("action：", "好友申请");
				showNotification(from);
				
			} else if (presence.getType().equals(Presence.Type.subscribed)) {// 同意添加好友
				Log.e("jj", "同意添加好友");
				showToast("同意添加好友");
			} else if (presence.getType().equals(Presence.Type.unsubscribe)) {// 拒绝添加好友
				Log.e("jj", "拒绝添加好友");
				showToast("拒绝添加好友");
			} else if (presence.getType().equals(Presence.Type.unsubscribed)) {// 删除的反馈
				showToast("666666");
			} else if (presence.getType().equals(Presence.Type.unavailable)) {// 离线
				Log.e("jj", "好友下线");
				showToast("好友下线");
			} else if (presence.getType().equals(Presence.Type.available)) {// 上线
				Log.e("jj", "好友上线");
				showToast("好友上线");
			} else {
				Log.e("jj", "error");
			}
		}

	}

	private void showToast(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showNotification(String from) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, InfoActivity.class);
		// The activity receives the raw sender address under "account", while the notification
		// text shows the value produced by ToolUtils.getBuddyAccount.
		intent.putExtra("account", from);
		intent.putExtra("rt", "rr");
		// The icon is looked up by name at runtime, and getIdentifier returns 0 when no drawable
		// named im_start exists.
		int id = context.getResources().getIdentifier("im_start", "drawable",
				context.getPackageName());
		Notification n = new Notification.Builder(context)
				.setContentTitle("收到新的好友请求！")
				.setContentText(ToolUtils.getBuddyAccount(from))
				.setSmallIcon(id)
				.setAutoCancel(true) // 设置这个标志当用户单击面板就可以让通知将自动取消
				.setContentIntent(
						PendingIntent.getActivity(context, 0, intent,
								Intent.FLAG_ACTIVITY_NEW_TASK)).build();
		// The fixed id 0 makes a newer friend request replace the previous notification instead of
		// adding a second one.
		mNotificationManager.notify(0, n);

	}

}
