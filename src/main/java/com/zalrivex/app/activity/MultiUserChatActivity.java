/*
 * Form for creating a chat room. The back label closes the screen. The submit button reads the
 * room name and subject, rejects either one if it is empty after trimming, and asks
 * XmppConnectionManager to create the room. A toast then reports success or failure.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;

public class MultiUserChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_multi_user_chat);
		findView();
	}

	private void findView() {
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		final EditText et_name = (EditText) findViewById(R.id.et_room_name);
		final EditText et_theme = (EditText) findViewById(R.id.et_room_subject);
		Button btn_submit = (Button) findViewById(R.id.btn_create_room);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				String theme = et_theme.getText().toString().trim();
				// Both fields must be non-empty after trim. Otherwise an input-error toast appears
				// and nothing is sent.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(theme)) {
					Toast.makeText(MultiUserChatActivity.this, "输入有误", Toast.LENGTH_SHORT).show();
					return;
				}
				// Called straight from the click handler, with a fixed second argument of "123".
				// The boolean result alone decides which toast appears.
				if (XmppConnectionManager.getInstance().createRoom(name, "123", theme)) {
					Toast.makeText(MultiUserChatActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MultiUserChatActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
