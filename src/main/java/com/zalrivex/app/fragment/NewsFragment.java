/*
 * Lists the current IM account's chat sessions from MyIMHelper's session table, newest first, and
 * opens ChatActivity for the account of the tapped session. The query runs in onResume so the list
 * reflects changes made while the fragment was hidden. The adapter owns the cursor, and
 * onDestroyView hands the adapter null before closing the helper. Each row shows the buddy account
 * and a preview of the last message, with images and voice messages shown as placeholders.
 */
package com.zalrivex.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.activity.ChatActivity;
import com.zalrivex.app.fragment.base.BaseFragment;
import com.zalrivex.app.helper.MyIMHelper;
import com.zalrivex.app.utils.ExpressionUtil;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

/**
 * 消息页: 当前账号的会话(ToolUtils.updateSession记录的), 最新的在前. 点击进入聊天
 */
public class NewsFragment extends BaseFragment {
	private Context mContext;
	private MyIMHelper imHelper;
	private NewsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		imHelper = new MyIMHelper(mContext);
		// Layouts and view ids are looked up by name through getIdentifierByStr.
		View newsView = inflater.inflate(getIdentifierByStr("fragment_news", "layout"), null);
		ListView lv_news = (ListView) newsView.findViewById(getIdentifierByStr("lv_news", "id"));
		adapter = new NewsAdapter(mContext);
		lv_news.setAdapter(adapter);
		lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions match cursor rows because the adapter is built directly on this
				// cursor, so moving to the clicked position reads that session's account.
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("account", cursor.getString(cursor.getColumnIndex("account")));
				startActivity(intent);
			}
		});
		return newsView;
	}

	/**
	 * 每次显示时重新查询
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Sessions are filtered by my_account equal to XmppConnectionManager.account, the full
		// user@service address set after IM login, and sorted by time with the newest first.
		Cursor cursor = imHelper.getReadableDatabase().query(MyIMHelper.TABLE_SESSION, null, "my_account=?",
				new String[] { String.valueOf(XmppConnectionManager.account) }, null, null, "time desc");
		// changeCursor closes the previous cursor, so repeated resumes do not leave old cursors
		// open.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onDestroyView() {
		// The cursor is detached and closed before the helper's database is closed.
		adapter.changeCursor(null);
		imHelper.close();
		super.onDestroyView();
	}

	class NewsAdapter extends CursorAdapter {

		public NewsAdapter(Context context) {
			// Starts with no cursor and with flags 0, so the adapter does not requery on content
			// changes; the data arrives in onResume.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, getIdentifierByStr("item_news", "layout"), null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv_account = (TextView) view.findViewById(getIdentifierByStr("tv_news_account", "id"));
			TextView tv_content = (TextView) view.findViewById(getIdentifierByStr("tv_news_content", "id"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			tv_account.setText(ToolUtils.getBuddyAccount(cursor.getString(cursor.getColumnIndex("account"))));
			// Image and voice messages show a text placeholder instead of their content.
			if ("msg_type_img".equals(type)) {
				tv_content.setText("[图片]");
			} else if ("msg_type_voice".equals(type)) {
				tv_content.setText("[语音]");
			} else {
				// String.valueOf turns a null content into the text "null" before
				// ExpressionUtil.prase builds the displayed text.
				tv_content.setText(ExpressionUtil.prase(context, tv_content, String.valueOf(content)));
			}
		}
	}
}
