/*
 * Holds one process-wide HttpUtils. getInstance creates the manager on its first call under the
 * class lock, and getHttpUtils creates the client on its first call and returns that same client
 * afterwards.
 */
package com.zalrivex.app.manager;

import com.lidroid.xutils.HttpUtils;

/**
 * 保证内存中HttpUtils的实例对象只有一个
 */
public class MyHttpUtilsManager {
	
	private static MyHttpUtilsManager instance;
	private HttpUtils mHttpUtils;
	
	private MyHttpUtilsManager(){
	}
	public static synchronized MyHttpUtilsManager getInstance(){
		if(instance == null){
			instance = new MyHttpUtilsManager();
		}
		return instance;
	}
	
	public HttpUtils getHttpUtils(){
		if(mHttpUtils == null){
			mHttpUtils = new HttpUtils();
		}
		return mHttpUtils;
	}

}
