/*
 * Lets the user set a display name for one roster contact, whose JID arrives as the "account"
 * intent extra. Views are found by resource name through getIdentifierByStr. When the complete
 * label is tapped, a non-empty trimmed name is written to the XMPP roster entry and to the
 * matching local BuddyProvider row, then the screen closes. An empty name only shows a failure
 * toast.
 */
package com.zalrivex.app.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public class RemarkActivity extends BaseActivity {
	
	private EditText et_remark;
	/**
	 * JID of the contact being renamed. It also serves as the account filter for the local update.
	 */
	private String account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIdentifierByStr("activity_remarks", "layout"));
		account = getIntent().getStringExtra("account");
		findView();
	}

	private void findView() {
		TextView tv_back =  (TextView) findViewById(getIdentifierByStr("tv_back", "id"));
		TextView tv_complete =  (TextView) findViewById(getIdentifierByStr("tv_complete", "id"));
		et_remark =  (EditText) findViewById(getIdentifierByStr("et_remark", "id"));
		tv_back.setOnClickListener(listener);
		tv_complete.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Ids are looked up by name on each click and compared with the clicked view's id.
			if (id == getIdentifierByStr("tv_back", "id")) {
				finish();
			}else if (id == getIdentifierByStr("tv_complete", "id")) {
				final String nickName = et_remark.getText().toString().trim();
				if (!TextUtils.isEmpty(nickName)) {
					Roster roster = XmppConnectionManager.getInstance()
							.getConnection().getRoster();
					final RosterEntry rosterEntry = roster.getEntry(account);
					rosterEntry.setName(nickName);
					// 本地名称已先改好, 服务器推回的花名册与之相同, 不会触发entriesUpdated: 好友列表在这里更新
					ContentValues values = new ContentValues();
					values.put(BuddyProvider.Table.NAME, nickName);
					// Filtering on both account and sign changes only the row for this contact
					// whose sign equals XmppConnectionManager.account.
					getContentResolver().update(BuddyProvider.uri, values, "account=? and sign=?",
							new String[] { account, XmppConnectionManager.account });
					finish();
				} else {
					Toast.makeText(RemarkActivity.this, "修改失败", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

}
