/*
 * Logs each Smack connection event (closed, closed on error, reconnect pending, reconnect
 * succeeded, reconnect failed) at error level under one tag; it keeps no state and ignores the
 * exception and seconds arguments.
 */
package com.zalrivex.app.listener;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;

public class AutoConnectListener implements ConnectionListener {

	public final static String TAG_CONN = "ZALRIVEX_IM"; 
	
	
    //重连成功
	public void reconnectionSuccessful() { 
		Log.e(TAG_CONN, "重连成功"); 
	} 
	
	//重连失败
	public void reconnectionFailed(Exception exception) { 
		Log.e(TAG_CONN, "重连失败"); 
	} 
	
	//重连中
	public void reconnectingIn(int seconds) { 
		Log.e(TAG_CONN, "重连中");
	} 
	
	//连接出错
	public void connectionClosedOnError(Exception exception) { 
		Log.e(TAG_CONN, "连接出错"); 
	} 
	
	//连接关闭 
	public void connectionClosed() { 
		Log.e(TAG_CONN, "连接关闭"); 
	} 


}
