/*
 * Thin wrappers over Smack: adding a roster entry, sending a single chat message, and looking up a
 * user's display name through the server's search service. addUser and searchUserName turn
 * XMPPException into false or null, while sendMessage passes it on to the caller.
 */
package com.zalrivex.app.utils;

import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * XMPP操作
 */
public class XmppUtil {

	/**
	 * 添加好友(发送订阅请求)
	 */
	public static boolean addUser(Roster roster, String user, String name) {
		try {
			roster.createEntry(user, name, null);
			return true;
		} catch (XMPPException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void sendMessage(XMPPConnection connection, String content, String to) throws XMPPException {
		connection.getChatManager().createChat(to, null).sendMessage(content);
	}

	/**
	 * 通过搜索服务查用户的名称, 查不到返回null
	 */
	public static String searchUserName(XMPPConnection connection, String userName) {
		try {
			UserSearchManager search = new UserSearchManager(connection);
			// The search service address is "search." plus the connection's service name, e.g.
			// search.im-server.example.
			String service = "search." + connection.getServiceName();
			Form answerForm = search.getSearchForm(service).createAnswerForm();
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("search", userName);
			ReportedData data = search.getSearchResults(answerForm, service);
			// 搜索结果是名字包含userName的所有用户, 取账号正好是userName的那一行
			Iterator<ReportedData.Row> it = data.getRows();
			while (it.hasNext()) {
				ReportedData.Row row = it.next();
				// Matches on the part of the jid before "@", so "bob" matches bob@host but not
				// bobby@host. Only the first jid and name value of each row is read.
				if (userName.equals(ToolUtils.getBuddyAccount(row.getValues("jid").next().toString()))) {
					return row.getValues("name").next().toString();
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return null;
	}
}
