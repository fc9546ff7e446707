/*
 * Shows the stored username and handles logout. Tapping the login_out row opens LoginActivity,
 * disconnects the shared XMPP connection, stops ChatService and BuddyService, and then finishes
 * the host activity.
 */
package com.zalrivex.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrivex.app.activity.LoginActivity;
import com.zalrivex.app.fragment.base.BaseFragment;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
	private Context mContext;

	private View mBaseView;

	private TextView name;
	private RelativeLayout login_out;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mContext = this.getActivity();
		mBaseView = inflater.inflate(getIdentifierByStr("fragment_mine", "layout"), null);
		init();
		return mBaseView;
	}

	private void init() {
		name = (TextView) mBaseView.findViewById(getIdentifierByStr("name", "id"));
		name.setText(ToolUtils.getSP(mContext, "username"));
		
		login_out = (RelativeLayout)mBaseView.findViewById(getIdentifierByStr("login_out", "id"));
		login_out.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only login_out registers this listener, so its id, looked up by name, is the single case
		// checked.
		int id = v.getId();
		/* 退出登录 */
		if (id == getIdentifierByStr("login_out", "id")) {
			Intent intent = new Intent(mContext,LoginActivity.class);
			mContext.startActivity(intent);
			
			// Any exception from disconnecting is swallowed, so both services are still stopped
			// and the activity still finishes.
			try {
				XmppConnectionManager.getInstance().getConnection().disconnect();
			} catch (Exception e) {
			}
			mContext.stopService(new Intent(mContext, ChatService.class));
			mContext.stopService(new Intent(mContext, BuddyService.class));
			
			// Finishing removes the host activity from the back stack, which leaves the
			// LoginActivity started above it.
			this.getActivity().finish();
		}
	}
}
