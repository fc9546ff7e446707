/*
 * Shows a friend-verification screen for one account and lets the user act on a pending friend
 * request. The account and a request-type code arrive as the intent extras "account" and "rt".
 * findView reads them once, shapes the buttons by the code, and routes all three clickable views
 * to a single listener. That listener either adds the buddy and sends a request message, answers
 * an incoming request with a subscribed or unsubscribed presence, or just closes; every branch
 * ends by finishing the activity.
 */
package com.zalrivex.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.app.utils.XmppUtil;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 验证信息页面
 * 
 */
public class InfoActivity extends BaseActivity {

	/**
	 * Raw account from the "account" extra; it is both the roster entry that gets added and the
	 * recipient of presences and messages.
	 */
	private String account;
	/**
	 * Code from the "rt" extra: "ra" and "rr" drive the add and cancel branches, and "rl" hides
	 * both buttons. With any other value, or none, both buttons stay visible, but pressing either
	 * one only closes the screen.
	 */
	private String requestType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIdentifierByStr("activity_info", "layout"));
		findView();
	}

	private void findView() {
		account = getIntent().getStringExtra("account");
		requestType = getIntent().getStringExtra("rt");
		TextView tv_account = (TextView) findViewById(getIdentifierByStr("tv_account", "id"));
		if (!TextUtils.isEmpty(account)) {
			tv_account.setText(ToolUtils.getBuddyAccount(account));
		}
		Button btn_addbuddy = (Button) findViewById(getIdentifierByStr("btn_addbuddy", "id"));
		Button btn_cancelbuddy = (Button) findViewById(getIdentifierByStr("btn_cancelbuddy", "id"));
		TextView tv_back = (TextView) findViewById(getIdentifierByStr("tv_back", "id"));
		// The isEmpty checks come first, so a missing extra falls through both branches. With "rl"
		// only the back text stays usable; with "rr" the add button is relabelled to accept, and
		// its click sends a subscribed presence.
		if (!TextUtils.isEmpty(requestType) && requestType.equals("rl")) {
			btn_addbuddy.setVisibility(View.GONE);
			btn_cancelbuddy.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(requestType) && requestType.equals("rr")) {// 别人请求加我为好友
			btn_addbuddy.setText("同意");
		}
		tv_back.setOnClickListener(addOrCancelBuddyListener);
		btn_addbuddy.setOnClickListener(addOrCancelBuddyListener);
		btn_cancelbuddy.setOnClickListener(addOrCancelBuddyListener);
	}

	/**
	 * Dispatches by comparing the clicked view's id with ids looked up by name on every click, so
	 * the names must match those used in findView.
	 */
	private View.OnClickListener addOrCancelBuddyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (getIdentifierByStr("btn_addbuddy", "id") == id) {
				Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();// 获取花名册
				if (!TextUtils.isEmpty(requestType) && requestType.equals("ra")) {// 我请求加别人为好友
					XmppUtil.addUser(roster, account, "");
					// The request is a five-field string joined by 卍: the target account, this
					// user's full account, the msg_type_add_friend tag, a greeting and the time.
					String message = account + "卍" + XmppConnectionManager.account + "卍"
							+ "msg_type_add_friend" + "卍" + "你好" + "卍" + ToolUtils.getTime();
					try {
						XmppUtil.sendMessage(XmppConnectionManager.getInstance().getConnection(), message,
								account);
						Toast.makeText(InfoActivity.this, "好友请求发送成功！", Toast.LENGTH_SHORT).show();
					} catch (XMPPException e) {
						e.printStackTrace();
						Toast.makeText(InfoActivity.this, "好友请求发送失败！", Toast.LENGTH_SHORT).show();
					}
				} else if (!TextUtils.isEmpty(requestType) && requestType.equals("rr")) {// 同意别人加我为好友
					Presence presenceRes = new Presence(Presence.Type.subscribed);
					presenceRes.setTo(account);
					XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
					connection.sendPacket(presenceRes);
					Toast.makeText(InfoActivity.this, "添加好友成功！", Toast.LENGTH_SHORT).show();
				}
				// Reached for every request type, including none, so the add button always closes
				// the screen.
				finish();
			} else if (getIdentifierByStr("btn_cancelbuddy", "id") == id) {// 我取消与其交友
				// Only an incoming request gets an explicit refusal; for other types cancel just
				// closes.
				if (!TextUtils.isEmpty(requestType) && requestType.equals("rr")) {// 拒绝别人加我为好友
					Presence presenceRes = new Presence(Presence.Type.unsubscribed);
					presenceRes.setTo(account);
					XmppConnectionManager.getInstance().getConnection().sendPacket(presenceRes);
				}
				finish();
			} else if (getIdentifierByStr("tv_back", "id") == id) {
				finish();
			}
		}
	};

}
