/*
 * Reports this device's JPush registration ID and the logged-in user to the configured
 * terminal-info link with a GET request. UploadPushInfo sends only when the registration ID, the
 * user id and the link are all non-empty and IsUpload is still false. A reply whose status is "1"
 * sets IsUpload, so later calls stop sending. All state lives in the shared Instance.
 */
package com.zalrivex.app.dao;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.manager.MyHttpUtilsManager;
import com.zalrivex.o2o.community.ht.custom.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushInfoDao {
    public static PushInfoDao Instance = new PushInfoDao(); 	

    public String PushUserId = "";
    public String PushChannelId = "";
    public boolean IsUpload = false; //是否提交终端信息到服务器的标识
    public String TermCode = "";
    public String TermType = "3";
    public String AppId = "";

    //提交终端信息到服务器
    public void UploadPushInfo(final Context applicationContext)
    {
        AppId = applicationContext.getResources().getString(R.string.appId);
        // This local hides the PushChannelId field: the URL uses the fresh registration ID, and
        // the field keeps its own value.
        String PushChannelId = JPushInterface.getRegistrationID(applicationContext);
        if ((!IsUpload) && PushChannelId != null && PushChannelId.length() != 0
                && AppUserInfo.Instance.UserId != null && AppUserInfo.Instance.UserId.length() > 0
                && ConfigSet.Instance.TermInfoUpdateLink != null && ConfigSet.Instance.TermInfoUpdateLink.length() > 0)
        {
            Log.i("Tag", "上传pushInfo:"+ AppUserInfo.Instance.UserId);
            String reqUrl = ConfigSet.Instance.TermInfoUpdateLink;
            // Appends & when the link already has a query string and ? otherwise, so the
            // parameters join it correctly.
            if (reqUrl.contains("?"))
                reqUrl = reqUrl + "&";
            else
                reqUrl = reqUrl + "?";

            // termType is the literal 3 here; pushUserId and termCode come from fields that start
            // empty.
            reqUrl += "userId="+ AppUserInfo.Instance.UserId+"&pushUserId=" + this.PushUserId +
                    "&pushChannelId=" + PushChannelId + "&termCode=" + this.TermCode+"&termType=3&appId="+AppId+"&pushType=JPush";
            HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();
            http.send(HttpRequest.HttpMethod.GET, reqUrl, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        if (responseInfo.result != null && !responseInfo.result.isEmpty()) {
                            JSONObject jobj = new JSONObject(responseInfo.result);
                            if (jobj.getString("status").equals("1")) {
                                // IsUpload changes only here, when the reply arrives, so calls
                                // made before then still pass the check and send again.
                                IsUpload = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // On failure IsUpload stays false, so the next call retries.
                    Log.v("TAG", "onFailure " + error + " msg: " + msg);
                }
            });
        }

    }
}
