// Stand-in for the WeChat send request: only the members this app uses.
package com.tencent.mm.sdk.modelmsg;

public final class SendMessageToWX {

	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
