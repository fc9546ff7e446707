package com.zalrivex.app;

import com.zalrivex.app.utils.XmppConnectionConfiguration;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import java.lang.reflect.Field;

/**
 * The test XMPP server (prosody from stubs/prosody on 127.0.0.1:5222): fresh accounts for each
 * test, and a second client for the other side of a conversation.
 */
public class ImServer {
    public static final String PASSWORD = "pass";

    /** Registers a new account (in-band) and returns its user name. */
    public static String newUser(String prefix) throws XMPPException {
        String name = prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
        XMPPConnection c = connection();
        c.connect();
        c.getAccountManager().createAccount(name, PASSWORD);
        c.disconnect();
        return name;
    }

    /** Another client, logged in as user. */
    public static XMPPConnection peer(String user) throws XMPPException {
        XMPPConnection c = connection();
        c.connect();
        c.login(user, PASSWORD);
        return c;
    }

    /** Logs the app in the way LoginActivity does, on a new connection as in a new process. */
    public static XMPPConnection appLogin(String user) throws Exception {
        appLogout();
        XmppConnectionConfiguration.initIMConifg("127.0.0.1", 5222);
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
        conn.connect();
        conn.login(user, PASSWORD);
        XmppConnectionManager.account = user + "@im-server.example";
        return conn;
    }

    /** Ends the app's connection and drops it, as the end of the process does. */
    public static void appLogout() throws Exception {
        Field f = XmppConnectionManager.class.getDeclaredField("connection");
        f.setAccessible(true);
        XMPPConnection c = (XMPPConnection) f.get(XmppConnectionManager.getInstance());
        if (c != null) c.disconnect();
        f.set(XmppConnectionManager.getInstance(), null);
    }

    private static XMPPConnection connection() {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "im-server.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        return new XMPPConnection(config);
    }
}
