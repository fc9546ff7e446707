package com.zalrivex.app.helper;

import android.webkit.WebView;

import com.zalrivex.app.bean.ShareObject;

public interface IApiHandler {
	/**获取当前正在显示的WebView
	 * @return 当前的WebView对象
	 */
	WebView GetCurrentWebView();
	
	/**
	 * @param sj 要分享的内容
	 */
	void ShowShareDialog(ShareObject sj);
	
	/**刷新当前的Web页面
	 * 
	 */
	void RefreshCurrentWebView();
}
