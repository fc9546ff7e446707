/*
 * Listens for incoming XMPP chat messages on the shared connection and records them. onCreate
 * registers a chat listener that attaches a message listener to every new chat. Each message with
 * a body shows a toast, is saved, and updates the session for the sender under the logged-in
 * account. It also raises a status-bar notification when neither ChatActivity nor MainActivity is
 * in the foreground. onDestroy disconnects the connection the service took.
 */
package com.zalrivex.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrivex.app.activity.ChatActivity;
import com.zalrivex.app.activity.MainActivity;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class ChatService extends Service{
	private ChatManager cm;
	private XMPPConnection conn;
	/**
	 * Created with the service on the main thread, so posted runnables run there; smack delivers
	 * messages on its own thread, where a Toast cannot be shown directly.
	 */
	private Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		conn = XmppConnectionManager.getInstance().getConnection();
		cm = conn.getChatManager();
		cm.addChatListener(cmListener);
	}
	
	ChatManagerListener cmListener = new ChatManagerListener() {
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			chat.addMessageListener(new MessageListener() {
				@Override
				public void processMessage(Chat chat, final Message msg) {
					// Messages with an empty or null body are dropped before anything is saved or
					// shown.
					if (!TextUtils.isEmpty(msg.getBody())) {
						System.out.println("IM消息内容：" + msg.getBody());
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatService.this, "您有新消息!", Toast.LENGTH_SHORT).show();
							}
						});
						
						ToolUtils.saveMessage(ChatService.this, msg, ToolUtils.dealString(msg.getFrom()));
						updateSession(msg);
						boolean isRunningChat = ToolUtils.isForeground(ChatService.this, ChatActivity.class.getName());
						boolean isRunningMain = ToolUtils.isForeground(ChatService.this, MainActivity.class.getName());
						if(!isRunningChat && !isRunningMain){
							sendNotification(msg);
						}
					}
				}
			});
		}
	};
	
	private void updateSession(Message msg) {
		ToolUtils.updateSession(this, ToolUtils.dealString(msg.getFrom()),
				XmppConnectionManager.account, "msg_type_text", msg.getBody());
	}
	
	public void sendNotification(Message msg) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("account", ToolUtils.dealString(msg.getFrom()));
		// 找到用户名备注, 如果没有就用用户名显示
		RosterEntry entry = conn.getRoster().getEntry(ToolUtils.dealString(msg.getFrom()));
		String userName = null;
		if (entry != null) {
			String nickName = entry.getName();
			if (!TextUtils.isEmpty(nickName)) {
				userName = nickName;
			} else {
				userName = ToolUtils.getBuddyAccount(ToolUtils.dealString(msg.getFrom()));
			}
		} else {
			userName = ToolUtils.getBuddyAccount(ToolUtils.dealString(msg.getFrom()));
		}
		Notification notification = new Notification.Builder(this)
				.setContentTitle(userName).setContentText(msg.getBody())
				.setSmallIcon(getIdentifierByStr("im_start", "drawable")).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(
						this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
				.build();
		notification.defaults = Notification.DEFAULT_SOUND;
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		mNotificationManager.notify(0, notification);
	}
	
	protected int getIdentifierByStr(String name, String defType) {
		return this.getResources().getIdentifier(name, defType, this.getPackageName());
	}

	@Override
	public void onDestroy() {
		try {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		};
		super.onDestroy();
	}
}
