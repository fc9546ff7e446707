/*
 * Mirrors the XMPP roster of the logged-in account into the BuddyProvider content table. On
 * creation it takes the shared connection from XmppConnectionManager, registers itself as roster
 * listener and copies every current entry. Afterwards, added, updated and deleted entries are
 * applied as the callbacks arrive, until onDestroy removes the listener. Rows are keyed by buddy
 * JID plus the static XmppConnectionManager.account in the sign column, so one table keeps
 * separate lists per logged-in account.
 */
package com.zalrivex.app.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.app.utils.XmppUtil;

import java.util.Collection;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class BuddyService extends Service implements RosterListener{
	private XMPPConnection connection;
	private Roster roster;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initRoster();
	}
	
	private void initRoster() {
		connection = XmppConnectionManager.getInstance().getConnection();
		roster = connection.getRoster();
		// add listener for smack
		roster.addRosterListener(this);
		// The listener is registered before the initial copy, so changes arriving during the copy
		// still reach the table.
		Collection<RosterEntry> entries = roster.getEntries();
		for (RosterEntry entry : entries) {
			insertOrUpdate(entry);
		}
	}

	@Override
	public void onDestroy() {
		// 与initRoster里的添加配对
		roster.removeRosterListener(this);
		super.onDestroy();
	}

	@Override
	public void entriesAdded(Collection<String> accounts) {
		for (String account : accounts) {
			RosterEntry entry = roster.getEntry(account);
			String nickName = entry.getName();
			// An entry without a nickname gets the name found by searching the server for the
			// account part of its JID, and that name is also set on the roster entry before the
			// row is written.
			if (TextUtils.isEmpty(nickName)) {
				String name = XmppUtil.searchUserName(connection, ToolUtils.getBuddyAccount(entry.getUser()));
				System.out.println("用户名称：" + name);
				entry.setName(name);
			}
			insertOrUpdate(entry);
		}
	}

	@Override
	public void entriesDeleted(Collection<String > accounts) {
		for (String account : accounts) {
			// Only the logged-in account's row for this buddy is removed.
			getContentResolver().delete(BuddyProvider.uri, "account" + "=? and " + "sign" + "=?",
					new String[] { account, XmppConnectionManager.account });
		}
	}

	@Override
	public void entriesUpdated(Collection<String> accounts) {
		for (String account : accounts) {
			RosterEntry entry = roster.getEntry(account);
			insertOrUpdate(entry);
		}
	}

	@Override
	public void presenceChanged(Presence presence) {
	}

	/**
	 * Update first and insert when no row matched. The two calls are separate, so the roster
	 * callbacks on the connection's thread and the first sync on the main thread take turns here.
	 */
	private synchronized void insertOrUpdate(RosterEntry entry) {
		ContentValues values = new ContentValues();
		values.put("account", entry.getUser());
		values.put("name", entry.getName());
		values.put("sort", getPinyin(entry.getUser()));
		values.put("sign", XmppConnectionManager.account);
		
		int count = getContentResolver().update(BuddyProvider.uri, values, "account" + "=" + "? and " + "sign" + "=?",
				new String[] { entry.getUser(), XmppConnectionManager.account });
		// 如果在表里面没有找到相应的账号, 则插入
		if (count <= 0) {
			getContentResolver().insert(BuddyProvider.uri, values);
		}
	}
	
	private String getPinyin(String str) {
		// The sort key is the pinyin of the part before "@", without tones or separator; for
		// example "张三@host" gives "zhangsan". A JID without "@" makes substring throw.
		return PinyinHelper.convertToPinyinString(str.substring(0, str.indexOf("@")), "", PinyinFormat.WITHOUT_TONE);
	}
}
