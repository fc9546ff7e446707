// Stand-in for the QQ client token: the app id a share goes under.
package com.tencent.connect.auth;

public class QQToken {

	public final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
