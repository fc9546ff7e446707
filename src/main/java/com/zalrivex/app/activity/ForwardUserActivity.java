/*
 * Lists the current account's buddies and forwards a text, given as the "mes_content" extra, to
 * the one tapped. initData opens a cursor on BuddyProvider, and findView hands that cursor to
 * BuddyAdapter. A tap reads the account at that position, sends the text as a chat message, saves
 * it locally only when the network check passes, and closes the screen. onDestroy closes the
 * cursor.
 */
package com.zalrivex.app.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * 选择转发给好友列表
 *
 */
public class ForwardUserActivity extends BaseActivity {

	/**
	 * Buddy rows whose sign column equals this account, sorted by the sort column; the adapter and
	 * the click handler both read it.
	 */
	private Cursor buddyCursor;

	/**
	 * Text to forward; null when the extra is missing.
	 */
	private String mes_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the invite screen's layout, looked up by name.
		setContentView(getIdentifierByStr("activity_inviteuser","layout"));
		// Must run before findView, which needs the cursor for the adapter.
		initData();
		findView();
	}

	private void findView(){
		TextView tv_back = (TextView) findViewById(getIdentifierByStr("tv_back","id"));
		TextView tv_title = (TextView) findViewById(getIdentifierByStr("tv_title","id"));
		
		tv_title.setText("选择联系人");
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView lv_users = (ListView) findViewById(getIdentifierByStr("lv_users","id"));
		BuddyAdapter adapter = new BuddyAdapter(buddyCursor);
		lv_users.setAdapter(adapter);
		lv_users.setOnItemClickListener(listener);
	}
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions map directly onto cursor rows, because the adapter is backed by this
			// same cursor.
			buddyCursor.moveToPosition(position);
			String account = buddyCursor.getString(buddyCursor.getColumnIndex("account"));
			if (forwardBuddy(account,mes_content)) {
				Toast.makeText(ForwardUserActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
			}
			// Closes whether or not the forward succeeded.
			finish();
		}
	};
	
	
	/**
	 * Returns false only when sending throws. Empty or null content sends nothing and still
	 * returns true, so the caller shows its success toast.
	 */
	private boolean forwardBuddy(String buddy , String content){
		Chat chat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(buddy, null);
		if (!TextUtils.isEmpty(content)) {
			Message msg = new Message();  
			msg.setFrom(XmppConnectionManager.account);  
			msg.setTo(buddy);  
			msg.setType(Message.Type.chat);
			msg.setBody(content);
			// A send failure is shown and nothing is saved.
			try {
				chat.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "转发失败", Toast.LENGTH_SHORT).show();
				return false;
			}
			
			// The message has already been sent here; when the check fails, only the local save
			// and the session update are skipped, and the method still returns true.
			if (ToolUtils.isNetworkStatusOK(this)) {
				ToolUtils.saveMessage(this, msg, buddy);
				ToolUtils.updateSession(this, buddy, XmppConnectionManager.account, "msg_type_text", content);
			}else {
				Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}
	
	private void initData(){
		mes_content = getIntent().getStringExtra("mes_content");
		buddyCursor = getContentResolver().query(BuddyProvider.uri, null, "sign=?", new String[]{XmppConnectionManager.account}, "sort ASC");
	}

	@Override
	protected void onDestroy() {
		// Releases the cursor that initData opened.
		buddyCursor.close();
		super.onDestroy();
	}
	
	class BuddyAdapter extends CursorAdapter{

		public BuddyAdapter(Cursor c) {
			super(ForwardUserActivity.this, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			 return View.inflate(ForwardUserActivity.this, getIdentifierByStr("item_buddy", "layout"), null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv_buddy = (TextView) view.findViewById(getIdentifierByStr("tv_buddy", "id"));
			String account = cursor.getString(cursor.getColumnIndex("account"));
			String nickName = cursor.getString(cursor.getColumnIndex("name"));
			// Falls back to the account form from getBuddyAccount when the buddy has no name.
			if (TextUtils.isEmpty(nickName)) {
				tv_buddy.setText(ToolUtils.getBuddyAccount(account));
			}else {
				tv_buddy.setText(nickName);
			}
		}
		
	}
	
}
