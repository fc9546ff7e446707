/*
 * Keeps one process-wide XMPP connection behind a lazily created singleton. The constructor
 * registers a creation listener that gives each new connection an AutoConnectListener, a
 * placeholder invitation listener and a close tracker. getConnection builds a fresh connection
 * when there is none, when the held one was closed, or when it is disconnected and the configured
 * host or port has changed. Rooms joined or created are kept in mucs for the life of that
 * connection and dropped when it is replaced.
 */
package com.zalrivex.app.utils;

import com.zalrivex.app.listener.AutoConnectListener;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 持有唯一的XMPP连接, 地址和端口取自XmppConnectionConfiguration
 */
public class XmppConnectionManager {
	public static final String SERVICE_NAME = "im-server.example";
	public static final String CONFERENCE_SERVICE = "conference.xmpp.example";

	/**
	 * 当前登录的账号(user@im-server.example)
	 */
	public static String account;

	private static XmppConnectionManager instance;

	/**
	 * Smack 3只弱引用连接的邀请监视器: 房间页面都关了(各自的邀请监听都移除了)后它会被回收, 之后再加邀请监听就失败.
	 * 连接上一直留着这个空监听, 监视器就不会被回收
	 */
	private static final InvitationListener KEEP_INVITATIONS_MONITOR = new InvitationListener() {
		@Override
		public void invitationReceived(Connection conn, String room, String inviter, String reason,
				String password, Message message) {
		}
	};

	private XMPPConnection connection;
	/**
	 * 已断开的连接: Smack断开时丢掉了它的花名册和包监听, 不能再用
	 */
	private Connection closed;
	/**
	 * 这个连接上建过和进过的房间. Smack 3的MultiUserChat被回收(finalize)时按房间名注销监听,
	 * 会把之后为同一房间打开的页面的监听也注销掉, 所以连接在用时都留着
	 */
	private final List<MultiUserChat> mucs = new ArrayList<MultiUserChat>();

	/**
	 * Construction goes only through getInstance; a second instance would register its creation
	 * listener again, and every connection would get each listener twice.
	 */
	private XmppConnectionManager() {
		// 连接建立后才能加ConnectionListener, 调用者自己connect
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(final Connection conn) {
				conn.addConnectionListener(new AutoConnectListener());
				MultiUserChat.addInvitationListener(conn, KEEP_INVITATIONS_MONITOR);
				conn.addConnectionListener(new AbstractConnectionListener() {
					@Override
					public void connectionClosed() {
						// Only the connection currently held is marked. A close from an older
						// connection that was already replaced leaves closed unchanged.
						if (conn == connection) {
							closed = conn;
						}
					}
				});
			}
		});
	}

	/**
	 * synchronized so that two first callers cannot create two managers.
	 */
	public static synchronized XmppConnectionManager getInstance() {
		if (instance == null) {
			instance = new XmppConnectionManager();
		}
		return instance;
	}

	/**
	 * 还未连接的连接由调用者connect和login; 断开后, 或未连接时地址或端口变了(启动页配置写入后)就按新地址重建.
	 * 好友请求由用户同意或拒绝(InfoActivity)
	 */
	public synchronized XMPPConnection getConnection() {
		// && binds tighter than ||, so an address change matters only while disconnected. closed
		// is set only on a normal close, not on a close by error. Example: the configuration moves
		// from port 5222 to 5223 while disconnected; the strings differ and a new connection is
		// built. While still connected, the old one is kept.
		if (connection == null || connection == closed || !connection.isConnected() && !(XmppConnectionConfiguration.IP_ADDRESS + ":"
				+ XmppConnectionConfiguration.PORT).equals(connection.getHost() + ":" + connection.getPort())) {
			ConnectionConfiguration config = new ConnectionConfiguration(
					XmppConnectionConfiguration.IP_ADDRESS, XmppConnectionConfiguration.PORT, SERVICE_NAME);
			// 服务器允许不加密的PLAIN认证
			config.setSecurityMode(SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			connection = new XMPPConnection(config);
			// Rooms that belonged to the old connection are dropped along with it.
			mucs.clear();
			connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		}
		return connection;
	}

	public void setMuc(MultiUserChat muc) {
		// The list holds strong references; entries leave only when the connection is replaced.
		mucs.add(muc);
	}

	/**
	 * 加入房间, 失败返回null
	 */
	public MultiUserChat joinRoom(String nickName, String password, String roomName) {
		// 邀请里带的是完整的房间地址
		String room = roomName.contains("@") ? roomName : roomName + "@" + CONFERENCE_SERVICE;
		try {
			// Expects getConnection to return a connection that is already logged in.
			MultiUserChat multiUserChat = new MultiUserChat(getConnection(), room);
			multiUserChat.join(nickName, password);
			// Only a successful join is kept in mucs.
			setMuc(multiUserChat);
			return multiUserChat;
		} catch (XMPPException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 创建公开的永久房间, 成功返回true.
	 * Smack 3只保留presence的最后一个状态码, MultiUserChat.create()在这台服务器上会失败,
	 * 所以先加入(服务器新建房间), 再提交房间配置表单
	 */
	public boolean createRoom(String roomName, String password, String subject) {
		MultiUserChat multiUserChat = new MultiUserChat(getConnection(), roomName + "@" + CONFERENCE_SERVICE);
		// The room is added before joining, so it is kept even if the join or configuration fails.
		setMuc(multiUserChat);
		try {
			// The local part of the logged-in account is the nickname, so account must be set
			// before this call.
			multiUserChat.join(ToolUtils.getBuddyAccount(account));
			Form form = multiUserChat.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_publicroom", true);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			// Optional fields are set only when the server's form offers them; setAnswer on a
			// field the form lacks throws.
			if (submitForm.getField("muc#roomconfig_roomname") != null) {
				submitForm.setAnswer("muc#roomconfig_roomname", roomName);
			}
			if (submitForm.getField("muc#roomconfig_roomdesc") != null) {
				submitForm.setAnswer("muc#roomconfig_roomdesc", subject);
			}
			// A null or empty password leaves the room without a secret.
			if (password != null && password.length() > 0 && submitForm.getField("muc#roomconfig_roomsecret") != null) {
				submitForm.setAnswer("muc#roomconfig_roomsecret", password);
			}
			multiUserChat.sendConfigurationForm(submitForm);
			// The subject is set after the room is configured, and then the creator leaves; the
			// room stays because it was configured as persistent.
			multiUserChat.changeSubject(subject);
			multiUserChat.leave();
			return true;
		} catch (XMPPException e) {
			e.printStackTrace();
			// 别人的房间: 加入了但不能配置, 退出
			multiUserChat.leave();
			return false;
		}
	}
}
