/*
 * Joins one multi-user chat room, named by the "roomname" extra, and shows its text messages in a
 * list. Sent and received lines go into the parallel lists froms and contents, which MyAdapter
 * renders. initRoom must run before findViews, because it creates those lists and the room. The
 * room object is shared through XmppConnectionManager, so onDestroy removes this page's listeners
 * and leaves the room. Incoming messages and invitations arrive on the connection's thread and are
 * moved to the UI thread before they touch views or the lists.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.zalrivex.app.utils.ExpressionUtil;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

public class ChatRoomActivity extends Activity {
	/**
	 * Request code for the invite screen; onActivityResult sends an invitation only when the
	 * result carries this code.
	 */
	protected final int sendCode = 0;

	private EditText chat_edit_input;
	private MyAdapter adapter;
	/**
	 * Sender of each row, at the same index as its text in contents; every add site appends to
	 * both lists so they stay the same length.
	 */
	private ArrayList<String> froms;
	private ArrayList<String> contents;
	private ListView lv_chat;
	/**
	 * The joined room; created in initRoom and also handed to XmppConnectionManager.
	 */
	private MultiUserChat muc;
	private String roomName;
	/**
	 * Each listener is kept in a field so onDestroy can remove that exact instance.
	 */
	private InvitationListener invitationListener;
	private PacketListener messageListener;
	private InvitationRejectionListener rejectionListener;
	private SubjectUpdatedListener subjectListener;
	private DefaultUserStatusListener userStatusListener;
	private DefaultParticipantStatusListener participantStatusListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);
		// Read first, because initRoom builds the room address from it.
		roomName = getIntent().getStringExtra("roomname");
		// Must come before findViews, which calls froms.size() and would fail if the lists did not
		// exist yet.
		initRoom(XmppConnectionManager.getInstance().getConnection());
		findViews();
	}

	@SuppressWarnings("deprecation")
	private void findViews() {
		chat_edit_input = (EditText) findViewById(R.id.chat_edit_input);

		Button chat_btn_send = (Button) findViewById(R.id.chat_btn_send);
		chat_btn_send.setVisibility(View.VISIBLE);// activity_chat hides it until ChatActivity's input has text
		// 房间只收发文字, 没有表情、图片和语音
		findViewById(R.id.ib_chat_emoji).setVisibility(View.GONE);
		findViewById(R.id.ib_chat_image).setVisibility(View.GONE);
		findViewById(R.id.ib_chat_voice).setVisibility(View.GONE);
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		TextView tv_account = (TextView) findViewById(R.id.tv_account);
		TextView tv_addusers = (TextView) findViewById(R.id.tv_addusers);

		tv_account.setText(roomName);
		
		// One listener serves all four views and tells them apart by view id.
		tv_addusers.setOnClickListener(listener);
		tv_back.setOnClickListener(listener);
		chat_edit_input.setOnClickListener(listener);
		chat_btn_send.setOnClickListener(listener);

		lv_chat = (ListView) findViewById(R.id.lv_chat);
		lv_chat.setSelector(R.color.transparent);
		lv_chat.setDivider(null);
		adapter = new MyAdapter();
		lv_chat.setAdapter(adapter);
		// Scrolls to the newest entry. Rows that arrive while joining are added on the UI thread after
		// onCreate, each scrolling to itself.
		lv_chat.setSelection(froms.size() - 1);
	}

	/**
	 * 每个按钮的点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.tv_addusers:
				startActivityForResult(new Intent(ChatRoomActivity.this, InviteUserActivity.class), sendCode);
				break;
			case R.id.chat_btn_send:
				// Trimmed, so input of only spaces counts as empty and nothing is sent.
				String mes = chat_edit_input.getText().toString().trim();
				if (!TextUtils.isEmpty(mes)) {
					try {
						// If sending throws, the row is not added and the input keeps its text, so
						// the user can try again.
						muc.sendMessage(mes);
						// The bare account is stored as sender, which is what makes MyAdapter draw
						// this row on the send side.
						froms.add(XmppConnectionManager.account);
						contents.add(mes);
						adapter.notifyDataSetChanged();
						lv_chat.setSelection(froms.size() - 1);
						chat_edit_input.setText("");
					} catch (XMPPException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {// 连接断开时发不出去
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * A failed join is shown and closes the screen. The test-room queries and the configuration form
	 * have their own catch, so the listeners after them are added even when those fail. The two lists
	 * exist in every case, because they are created first.
	 */
	public void initRoom(XMPPConnection connection) {
		try {
			// Created before anything that can throw, so the adapter always has lists to count.
			froms = new ArrayList<String>();
			contents = new ArrayList<String>();

			muc = new MultiUserChat(connection, roomName + "@conference.xmpp.example");

			XmppConnectionManager.getInstance().setMuc(muc);

			// Added before join, so history sent while joining already reaches this listener.
			muc.addMessageListener(messageListener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {

					final Message message = (Message) packet;
					// message.getBody()是发送的消息;message.getFrom()是发送消息的人;
					System.out.println(message.getFrom() + " : "
							+ message.getBody());

					// This user's own messages (the sender's nickname, after the '/', is the one
					// joined with below) are skipped, because the send button already appended them.
					if (!ToolUtils.getBuddyAccount(XmppConnectionManager.account).equals(
							StringUtils.parseResource(message.getFrom()))) {
						// Messages come on the connection's thread, also during join before findViews has
						// made the adapter; the lists and the list view change on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								froms.add(message.getFrom());
								contents.add(message.getBody());
								adapter.notifyDataSetChanged();
								lv_chat.setSelection(froms.size() - 1);
							}
						});
					}

				}
			});

			// 设置聊天室的历史记录的长度
			DiscussionHistory history = new DiscussionHistory();
			// Asks for up to 1000 earlier messages on join. The join then uses this user's
			// nickname from getBuddyAccount, which the message filter compares against, and waits
			// no longer than Smack's packet reply timeout; a failure jumps to the outer catch.
			history.setMaxStanzas(1000);
			// 用户加入聊天室
			muc.join(ToolUtils
					.getBuddyAccount(XmppConnectionManager.account), "123",
					history, SmackConfiguration.getPacketReplyTimeout());

			// Fires when someone invited from this room declines; the toast is posted to the UI
			// thread.
			muc.addInvitationRejectionListener(rejectionListener = new InvitationRejectionListener() {

				@Override
				public void invitationDeclined(String invitee, String reason) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChatRoomActivity.this, "你的邀请被拒绝", Toast.LENGTH_SHORT).show();
						}
					});

				}
			});

			// This listener is registered on the connection rather than on this room, so
			// invitations to any room arrive here. onDestroy removes it.
			invitationListener =
					new InvitationListener() {

						@Override
						public void invitationReceived(Connection conn,
								final String room, final String inviter,
								String reason, String password,
								final Message message) {
							// The dialog is prepared on the connection's thread but is only shown
							// through runOnUiThread below.
							final AlertDialog.Builder builder = new AlertDialog.Builder(ChatRoomActivity.this);
							builder.setTitle("好友邀请");
							builder.setMessage(inviter + " 邀请我加入 " + room);
							builder.setPositiveButton("加入",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();

											// Joins the invited room with the connection's user
											// address as nickname and the same password as the
											// first join.
											MultiUserChat joinedRoom = XmppConnectionManager
													.getInstance().joinRoom(
															XmppConnectionManager
																	.getInstance()
																	.getConnection()
																	.getUser(),
															"123", room);
											// A null result counts as a failed join and this activity
											// keeps its current room; on success the invited room opens
											// in place of this one.
											if (joinedRoom != null) {
												Toast.makeText(ChatRoomActivity.this,
														"切换房间成功", Toast.LENGTH_SHORT).show();
												Log.i("inviteroom",
														"重新初始化房间.....");
												startActivity(new Intent(ChatRoomActivity.this, ChatRoomActivity.class)
														.putExtra("roomname", StringUtils.parseName(room)));
												finish();
											} else {
												Toast.makeText(ChatRoomActivity.this,
														"进入新房间失败", Toast.LENGTH_SHORT).show();
												Log.i("inviteroom", "呆着不动.....");
											}

										}
									});
							builder.setNeutralButton("拒绝",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											// Sends a decline for this room back to the inviter
											// with a fixed reason.
											MultiUserChat.decline(
													XmppConnectionManager
															.getInstance()
															.getConnection(),
													room, inviter,
													"I'm too busy");
										}
									});
							// Views may only be touched on the UI thread, so showing the dialog is
							// posted there.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									builder.create().show();
								}
							});
							
						}
					};
			MultiUserChat.addInvitationListener(connection, invitationListener);

			// Discover information about a particular chat room; a fixed room that may not exist, so
			// its failure is only printed
			try {
				RoomInfo roomInfo = MultiUserChat.getRoomInfo(connection,
						"chatroom@conference.xmpp.example");
				System.out.println(roomInfo.getRoom() + "-" + roomInfo.getSubject()
						+ "-" + roomInfo.getOccupantsCount());

				
				// Service discovery against a fixed user address; the result is only printed.
				boolean supports = MultiUserChat
						.isServiceEnabled(connection, "tester@xmpp.example/spark");
				if (supports) {
					Iterator<String> joinedRooms = MultiUserChat.getJoinedRooms(
							connection, "tester@xmpp.example/spark");
					while (joinedRooms.hasNext()) {
						System.out.println("test3 has joined Room "
								+ joinedRooms.next());
					}
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}

			// Only prints subject changes; nothing on screen changes.
			muc.addSubjectUpdatedListener(subjectListener = new SubjectUpdatedListener() {

				@Override
				public void subjectUpdated(String subject, String from) {
					System.out.println("Subject updated to " + subject
							+ " by " + from);
				}
			});

			// Configuring a room is an owner action in multi-user chat. Without that role an
			// XMPPException is thrown here; it is only printed, and the status listeners below are
			// still added.
			try {
				Form form = muc.getConfigurationForm();
				// 回复表单
				// Create a new form to submit based on the original form
				Form answerForm = form.createAnswerForm();
				// Requests a moderated room by setting this config field to "1" before the form is
				// sent back.
				answerForm.setAnswer("muc#roomconfig_moderatedroom", "1");
				muc.sendConfigurationForm(answerForm);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each override calls the default and then prints a line; these status changes do not
			// alter the UI.
			muc.addUserStatusListener(userStatusListener = new DefaultUserStatusListener() {

				@Override
				public void voiceRevoked() {
					super.voiceRevoked();
					System.out.println("你被禁言了!");
				}

				@Override
				public void voiceGranted() {
					super.voiceGranted();
					System.out.println("你被批准发言了!");
				}

				@Override
				public void membershipGranted() {
					super.membershipGranted();
					System.out.println("你被赋予了Member权限");
				}

				@Override
				public void membershipRevoked() {
					super.membershipRevoked();
					System.out.println("你被解除了Member权限");
				}

				@Override
				public void adminGranted() {
					super.adminGranted();
					System.out.println("你被赋予了管理员权限");
				}

				@Override
				public void adminRevoked() {
					super.adminRevoked();
					System.out.println("你被解除了管理员权限");
				}

			});
			// Prints voice changes for other occupants; the remaining overrides only call the
			// default.
			muc.addParticipantStatusListener(participantStatusListener = new DefaultParticipantStatusListener() {
				
				@Override
				public void voiceGranted(String participant) {
					super.voiceGranted(participant);
					System.out.println(participant + "被批准发言了!");
				}
				
				@Override
				public void voiceRevoked(String participant) {
					super.voiceRevoked(participant);
					System.out.println(participant + "被禁言了!");
				}
				@Override
				public void membershipRevoked(String participant) {
					super.membershipRevoked(participant);
				}
				@Override
				public void adminGranted(String participant) {
					super.adminGranted(participant);
				}
				@Override
				public void adminRevoked(String participant) {
					super.adminRevoked(participant);
				}
			});

		} catch (Exception e) {
			// Any failure here, including the join, closes the screen, because without the room it
			// cannot send or receive.
			e.printStackTrace();
			// 没进房间, 这个页面收发不了消息
			Toast.makeText(this, "进入房间失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An absent or username-less result means no one was picked, so nothing is shown or sent.
		if (data == null || data.getStringExtra("username") == null) {// 邀请页面按返回键或返回, 没有选人
			return;
		}
		Toast.makeText(this, data.getStringExtra("username"), Toast.LENGTH_SHORT).show();
		if (requestCode == sendCode && data.getStringExtra("username") != null) {
			// Invites the chosen user to this room, with the room name in the reason text.
			muc.invite(data.getStringExtra("username"), "邀请你加入 " + roomName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null only when initRoom failed before creating it.
		if (invitationListener != null) {
			MultiUserChat.removeInvitationListener(XmppConnectionManager.getInstance().getConnection(), invitationListener);
		}
		// XmppConnectionManager keeps the room object for the connection, so this page's listeners
		// come off it, and the page leaves the room
		muc.removeMessageListener(messageListener);
		muc.removeInvitationRejectionListener(rejectionListener);
		muc.removeSubjectUpdatedListener(subjectListener);
		muc.removeUserStatusListener(userStatusListener);
		muc.removeParticipantStatusListener(participantStatusListener);
		try {
			// Leaving after the listeners are removed means no callbacks reach this activity once
			// it is gone.
			muc.leave();
		} catch (IllegalStateException e) {// 连接已断开, 已不在房间里
			e.printStackTrace();
		}
	}

	/**
	 * Renders one row per index of froms and contents; the row's sender decides which side it
	 * shows on.
	 */
	private class MyAdapter extends BaseAdapter {

		/**
		 * Loads local image files into the image views of rows whose body is a storage path.
		 */
		BitmapUtils bitmapUtils = new BitmapUtils(ChatRoomActivity.this);

		@Override
		public int getCount() {
			// The row count comes from froms, so the two lists must always match in length.
			return froms.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; rows are read from the lists by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// 每个条目都重新加载布局
			View view = View.inflate(ChatRoomActivity.this,
					R.layout.item_chat, null);
			// 条目显示的内容
			String body = contents.get(position);
			// 图片
			final String imagePath = body;
			// viewholder
			ViewHolder holder = (ViewHolder) view.getTag();
			// A fresh row is inflated on every call, so convertView is never reused and the holder
			// is built here for that row.
			if (holder == null) {
				holder = new ViewHolder();
				// 接收和发送的布局
				holder.ll_receive = (LinearLayout) view
						.findViewById(R.id.ll_receive);
				holder.ll_send = (LinearLayout) view
						.findViewById(R.id.ll_send);
				// 聊天气泡
				holder.iv_buddyreceiver = (ImageView) view
						.findViewById(R.id.iv_buddyreceiver); // 接收气泡的背景
				holder.iv_buddysend = (ImageView) view
						.findViewById(R.id.iv_buddysend);
				// 文本信息
				holder.tv_message = (TextView) view
						.findViewById(R.id.tv_message); // 接收方消息
				holder.tv_sendmessage = (TextView) view
						.findViewById(R.id.tv_sendmessage);
				// 显示发送者
				holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
				// 传送图片的接收和发送
				holder.iv_receiverchat_image = (ImageView) view
						.findViewById(R.id.iv_receiverchat_image); // 接收方的图片
				holder.iv_sendchat_image = (ImageView) view
						.findViewById(R.id.iv_sendchat_image);
				view.setTag(holder);
			}

			// A body beginning with "/storage" is treated as a local image path: both text views
			// are hidden and both image views load that file.
			if (body.startsWith("/storage")) {
				holder.tv_message.setVisibility(View.GONE);
				holder.tv_sendmessage.setVisibility(View.GONE);
				holder.iv_receiverchat_image.setVisibility(View.VISIBLE);
				holder.iv_sendchat_image.setVisibility(View.VISIBLE);

				bitmapUtils.display(holder.iv_receiverchat_image, body);
				bitmapUtils.display(holder.iv_sendchat_image, body);
			} else {
				holder.tv_message.setVisibility(View.VISIBLE);
				holder.tv_sendmessage.setVisibility(View.VISIBLE);
				holder.iv_receiverchat_image.setVisibility(View.GONE);
				holder.iv_sendchat_image.setVisibility(View.GONE);
			}

			// Tapping either image opens ChatImageActivity with the row's body as the path.
			holder.iv_receiverchat_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatRoomActivity.this,
							ChatImageActivity.class);
					intent.putExtra("imagePath", imagePath);
					startActivity(intent);
				}
			});

			holder.iv_sendchat_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatRoomActivity.this,
							ChatImageActivity.class);
					intent.putExtra("imagePath", imagePath);
					startActivity(intent);
				}
			});

			// The same body goes through ExpressionUtil.prase for both text views, since the side
			// shown is chosen later.
			SpannableStringBuilder sb_message = ExpressionUtil.prase(
					ChatRoomActivity.this, holder.tv_message, body);

			SpannableStringBuilder sb_sendmessage = ExpressionUtil.prase(
					ChatRoomActivity.this, holder.tv_sendmessage, body);

			holder.tv_message.setText(sb_message);
			holder.tv_message.setOnLongClickListener(copyListener);
			holder.tv_sendmessage.setText(sb_sendmessage);
			holder.tv_sendmessage.setOnLongClickListener(copyListener);

			// The sender address from froms. It is what tv_time displays.
			String from = froms.get(position);

			// Rows the send button added carry this user's account and go on the send side.
			if (from.equals(XmppConnectionManager.account)) {
				holder.ll_send.setVisibility(View.VISIBLE);

				// 接收按钮和send按钮区别开，不然两个都会显示
				holder.ll_receive.setVisibility(View.GONE);
			} else {
				holder.ll_receive.setVisibility(View.VISIBLE);
				holder.ll_send.setVisibility(View.GONE);
			}
			// Despite its name, this view shows the sender address.
			holder.tv_time.setText(from);

			return view;
		}

	}

	/**
	 * viewholder 内部类
	 *
	 */
	class ViewHolder {
		/**
		 * Holds the sub-views of one inflated row so getView can set them.
		 */
		public TextView tv_time;

		public LinearLayout ll_receive;
		public LinearLayout ll_send;
		public ImageView iv_buddysend;
		public ImageView iv_buddyreceiver;
		public TextView tv_sendmessage;
		public TextView tv_message;

		public ImageView iv_receiverchat_image;
		public ImageView iv_sendchat_image;
	}

	private View.OnLongClickListener copyListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Attached to both message TextViews; a long press copies the shown text.
			TextView messageView = null;
			// The listener is attached to the two message TextViews themselves. View.findViewById
			// matches a view's own id, so messageView is v whenever its id is one of these two.
			if (R.id.tv_sendmessage == v.getId()) {
				messageView = (TextView) v
						.findViewById(R.id.tv_sendmessage);
			} else {
				messageView = (TextView) v.findViewById(R.id.tv_message);
			}

			if (messageView != null) {
				// Copies the displayed text, trimmed, including any text that prase produced for
				// expressions.
				String content = messageView.getText().toString().trim();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(content);
				Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
			}

			// Returning true consumes the long press, so no other long-click handling follows.
			return true;
		}
	};
}
