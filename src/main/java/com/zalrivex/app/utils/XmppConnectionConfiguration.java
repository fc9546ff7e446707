/*
 * Holds the XMPP server host and port as static fields, which stay null and 0 until initIMConifg
 * sets them.
 */
package com.zalrivex.app.utils;

public class XmppConnectionConfiguration {
	public static String IP_ADDRESS;
	public static int PORT;
	
	static {
		System.out.println("class loading..............");
	}
	
	public static void initIMConifg(String address, int port) {
		System.out.println("config init..............");
		IP_ADDRESS = address;
		PORT = port;
	}
}
