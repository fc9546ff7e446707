/*
 * Lets fragments look up a resource id by name and type in the host activity's package; the
 * fragment must be attached to an activity.
 */
package com.zalrivex.app.fragment.base;

import android.support.v4.app.Fragment;

/**
 * 基础父类
 */
public class BaseFragment extends Fragment
{
	/**
	 * 获取资源通过字符串
	 */
    protected int getIdentifierByStr(String name, String defType)
    {
        return getResources().getIdentifier(name, defType, getActivity().getPackageName());
    }
}
