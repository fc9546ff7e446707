/*
 * Lists the local buddies and returns the one the user taps to the calling activity. initData
 * copies the "account" column of BuddyProvider, ordered by sort, into buddyList before findView
 * binds the adapter, so the list is already filled when the adapter first counts it. A tap
 * finishes with result code 0 and the account in the "username" extra; the back text finishes with
 * code 1 and no extras.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.o2o.community.ht.custom.R;

import java.util.ArrayList;

/**
 * 邀请用户进入群
 * 
 */
public class InviteUserActivity extends Activity {

	/**
	 * A snapshot of buddy accounts taken once in onCreate; positions in the ListView map
	 * one-to-one onto this list.
	 */
	private ArrayList<String> buddyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_in_room_users);
		initData();
		findView();
	}

	private void findView() {
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result code 1 with an empty intent tells the caller nothing was picked, unlike
				// code 0 from an item tap.
				setResult(1, intent);
				finish();
			}
		});

		ListView lv_users = (ListView) findViewById(R.id.lv_users);
		MyAdapter adapter = new MyAdapter();
		lv_users.setAdapter(adapter);
		lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Returns the raw account, not the display form shown in the row.
				intent.putExtra("username", buddyList.get(position));
				setResult(0, intent);
				finish();
			}
		});
	}

	private void initData() {
		Cursor buddyCursor = getContentResolver().query(BuddyProvider.uri, null, null, null, "sort ASC");
		buddyList = new ArrayList<String>();
		while (buddyCursor.moveToNext()) {
			// The column index is looked up for each row; the value read is the raw account later
			// returned to the caller.
			int index = buddyCursor.getColumnIndex("account");// 获取字段值
			String account = buddyCursor.getString(index);
			buddyList.add(account);
		}
		buddyCursor.close();
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buddyList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: an inflated item_buddy view is reused and only its text is
			// rewritten.
			if (convertView == null) {
				convertView = View.inflate(InviteUserActivity.this, R.layout.item_buddy, null);
			}

			TextView tv_buddy = (TextView) convertView.findViewById(R.id.tv_buddy);
			tv_buddy.setText(ToolUtils.getBuddyAccount(buddyList.get(position)));

			return convertView;
		}
	}
}
