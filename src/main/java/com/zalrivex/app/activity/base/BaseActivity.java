/*
 * Base activity that gives subclasses a lookup of resource ids by name and type within the app's
 * own package.
 */
package com.zalrivex.app.activity.base;

import android.app.Activity;

/**
 * 基础父类
 */
public class BaseActivity extends Activity
{
	/**
	 * 获取资源通过字符串
	 */
    protected int getIdentifierByStr(String name, String defType)
    {
        return getResources().getIdentifier(name, defType, getPackageName());
    }
}
