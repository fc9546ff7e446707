/*
 * Runs app startup behind a splash screen: it obtains storage permission, prepares local files,
 * fetches a remote startup configuration, then chains handler messages through auto-login, a
 * version check and navigation. The startup work runs on a pool thread once WRITE_EXTERNAL_STORAGE
 * is granted, either straight from onCreate or through doNext after a permission prompt or a visit
 * to the settings screen. The HTTP callback fills the shared ConfigSet.Instance singleton and this
 * activity's version fields, and both its success and failure paths post message 2 to myHandler.
 * Message 2 ends in TransferToActivityMain, which posts 0 when link1 is set; 0 either posts 1 or
 * shows an update dialog whose cancel button posts 1, and 1 opens the guide or main screen and
 * finishes this activity.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.dao.SqliteMaster;
import com.zalrivex.app.dao.SystemLogDao;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.helper.UpdateAppVersion;
import com.zalrivex.app.helper.ZipHelper;
import com.zalrivex.app.manager.MyHttpUtilsManager;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.utils.AppInfoUtils;
import com.zalrivex.app.utils.CustomDialogUtils;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.UiUtils;
import com.zalrivex.o2o.community.ht.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash activity whose flow is driven by myHandler message codes 0, 1 and 2; it leaves the screen
 * through case 1, or through finish() in the permission and update paths.
 */
public class ActivitySplash extends Activity {

    /**
     * Set on the main thread when the auto-login request is handed to the WebView; it is public
     * and static, so other classes can read it after this activity is gone.
     */
    public static java.util.Date date;
    /**
     * Update prompt built in case 0; it is kept in a field so the button listeners can dismiss it.
     */
    private Dialog dialog;
    private ImageView imageSplash;

    /**
     * Shows the splash. Without storage permission it only asks for it, and
     * onRequestPermissionsResult continues from there; with permission it starts the same startup
     * work that doNext starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imageSplash = (ImageView) findViewById(R.id.imageSplash);

        int permissionCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            // The request code links the answer back to doNext and onActivityResult, which both
            // check for REQUEST_WRITE_SDCARD_CODE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_WRITE_SDCARD_CODE);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Config is read here, before the worker starts, because the splash image name it
            // holds is needed on the main thread at once; doNext reads it inside the worker
            // instead.
            ConfigSet.Instance.ReadConfig(this);
            if (!TextUtils.isEmpty(ConfigSet.Instance.CurrentSplashImageName)) {
                // CurrentSplashImageName names a file under the local splash/ folder; when that
                // file is absent, the layout's default image stays.
                String imagePath = MyConst.GetLocalPath(this, "splash/", ConfigSet.Instance.CurrentSplashImageName);
                File file = new File(imagePath);
                if (file.exists()) {
                    Log.i("zalrivex", "ActivitySplash CurrentSplashImageName：" + ConfigSet.Instance.CurrentSplashImageName);
                    Bitmap bm = BitmapFactory.decodeFile(imagePath);
                    imageSplash.setImageBitmap(bm);
                }
            }
            // Disk and network work runs on the pool thread; results reach the UI only as messages
            // to myHandler, which runs on the main thread.
            MyPoolThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Gives this pool thread a Looper, so code on it that needs one, such as a
                    // Handler built with the no-argument constructor, does not throw; loop() is
                    // not started.
                    Looper.prepare();

                    // The flag defaults to true. The first launch, and any launch after the update
                    // button sets it back to true, wipes the package folder on external storage
                    // before the local files are rebuilt.
                    if (PreferenceUtils.getBoolean(ActivitySplash.this, "firstInstall", true)) {// 判断当前应用是否是第一次安装
                        File file = new File(UiUtils.getSdcardPackagePath());
                        UiUtils.deleteAllFiles(file);
                        PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", false);
                    }

                    // Must run before the config is used, because it creates the storage folders
                    // and, on a fresh install, copies the bundled database and reloads ConfigSet.
                    ValidateFileInfo();

                    // Loads the saved user name, which is needed below for IM login and later in
                    // case 2.
                    AppUserInfo.Instance.ReadConfig(ActivitySplash.this);
                    HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();
                    String urlForSplash = ConfigSet.Instance.getUrlForSplash(ActivitySplash.this);
                    // The timestamp makes each request URL unique, e.g. url?random=123456, so no
                    // cached reply is served.
                    urlForSplash = urlForSplash + "?random=" + System.currentTimeMillis();//屏蔽缓存
                    // Five-second timeout; a timeout ends in onFailure, which still moves startup
                    // on.
                    http.configTimeout(5000);
                    // Both callbacks post message 2, so startup does not wait on the network
                    // result; when no reply arrives, ConfigSet keeps whatever ReadConfig loaded.
                    http.send(HttpRequest.HttpMethod.GET, urlForSplash, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                Log.i("zalrivex", "UrlForSplash配置：" + responseInfo.result);
                                // JSONObject.getString throws JSONException for a missing key, so
                                // link1 to link4, appLoginLink, termInfoUpdateLink,
                                // splashImageUrl, splashImageSize, versionCode, versionUrl,
                                // versionDesc and versionFlag are required. One missing key skips
                                // every later assignment and SaveConfig, while fields already set
                                // stay changed in memory.
                                JSONObject obj = new JSONObject(responseInfo.result);

                                ConfigSet set = ConfigSet.Instance;
                                set.link1 = obj.getString("link1");
                                set.link2 = obj.getString("link2");
                                set.link3 = obj.getString("link3");
                                set.link4 = obj.getString("link4");

                                // Optional keys are read only when present, so a config without
                                // them leaves the earlier values in place.
                                if (contains(obj, "link5")) {
                                    set.link5 = obj.getString("link5");
                                }
                                if (contains(obj, "link6")) {
                                    set.link6 = obj.getString("link6");
                                }


                                if(contains(obj,"testFlag")){
                                    set.testFlag=obj.getString("testFlag");
                                }

                                set.AppLoginLink = obj.getString("appLoginLink");
                                set.TermInfoUpdateLink = obj.getString("termInfoUpdateLink");
                                set.SplashImageUrl = obj.getString("splashImageUrl");
                                set.SplashImageSize = obj.getString("splashImageSize");
                                set.VersionCode = obj.getString("versionCode");
                                set.VersionUrl = obj.getString("versionUrl");
                                // Version data is kept on the activity, not in ConfigSet, for the
                                // check in case 0.
                                versionDesc = obj.getString("versionDesc");
                                versionFlag = obj.getString("versionFlag");
                                // A string copy that case 0 parses as an int.
                                updateVersionCode = set.VersionCode;

                                // The IM server address and port go to preferences, not to
                                // ConfigSet.
                                if (contains(obj, "IMAddress")) {
                                    PreferenceUtils.putString(ActivitySplash.this, "IMAddress", obj.getString("IMAddress"));
                                    System.out.println("IM-IP地址：" + obj.getString("IMAddress"));
                                }
                                if (contains(obj, "IMPort")) {
                                    // A numeric value such as 5223 or "5223" is stored as an int;
                                    // a value that cannot be read as an int falls back to the
                                    // stored port, or to 5222 if none is stored yet.
                                    PreferenceUtils.putInt(ActivitySplash.this, "IMPort", obj.optInt("IMPort", PreferenceUtils.getInt(ActivitySplash.this, "IMPort", 5222)));
                                    System.out.println("IM-IP端口：" + obj.getString("IMPort"));
                                }

                                // With a saved user, the IM login name is built as prefix + user +
                                // suffix from string resources and passed as both the second and
                                // third arguments of startLoginIM.
                                String username= AppUserInfo.Instance.UserName;
                                if(!TextUtils.isEmpty(username)){
                                    String im_username_prefix=UiUtils.getString(R.string.im_username_prefix);
                                    String im_username_suffix=UiUtils.getString(R.string.im_username_suffix);
                                    username=im_username_prefix+username+im_username_suffix;
                                    MyConst.startLoginIM(ActivitySplash.this, username, username);
                                    Log.i("zalrivex", "IM调用自动登录了...");
                                }

                                if (contains(obj, "CacheConfig")) {
                                    // The fallback is the stored TimeStamp, or 1 * 30 * 60 * 1000
                                    // = 1,800,000 ms (30 minutes) when none is stored; it applies
                                    // only when CacheConfig is not a number.
                                    long CacheConfig = obj.optLong("CacheConfig", PreferenceUtils.getLong(ActivitySplash.this, "TimeStamp", 1 * 30 * 60 * 1000));
                                    PreferenceUtils.putLong(ActivitySplash.this, "TimeStamp", CacheConfig);
                                }

                                // Persists the new values, so the next ReadConfig, including the
                                // one in onCreate, sees them.
                                set.SaveConfig(ActivitySplash.this);
                            } catch (JSONException e1) {
                                Log.e("zalrivex", e1.getMessage());
                            }
                            // Sits after the try, so even a malformed reply leads on to
                            // auto-login.
                            Message message = new Message();
                            message.what = 2;
                            myHandler.sendMessage(message);
                        }

                        // Scans the object's keys one by one. It returns true on the first exact,
                        // case-sensitive match, and false for an empty object or an absent key.
                        private boolean contains(JSONObject obj, String key) {
                            boolean is = false;
                            Iterator<String> it = obj.keys();
                            while (it.hasNext()) {
                                String jsonKey = it.next();
                                if (jsonKey.equals(key)) {
                                    is = true;
                                    break;
                                } else {
                                    is = false;
                                }
                            }
                            return is;
                        }

                        // A network failure takes the same path as success, with no config
                        // changes.
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            //网络故障
                            Message message = new Message();
                            message.what = 2;
                            myHandler.sendMessage(message);
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives the answer to the request made in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Continues startup once permission is granted, either from the dialog result or from
     * onActivityResult, which passes a one-element granted array. An empty result array, as when
     * the request is interrupted, counts as a denial.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == Constants.REQUEST_WRITE_SDCARD_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same worker sequence as in onCreate, except the splash image is not swapped and
                // ConfigSet is read after ValidateFileInfo.
                MyPoolThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        if (PreferenceUtils.getBoolean(ActivitySplash.this, "firstInstall", true)) {// 判断当前应用是否是第一次安装
                            File file = new File(UiUtils.getSdcardPackagePath());
                            UiUtils.deleteAllFiles(file);
                            PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", false);
                        }

                        ValidateFileInfo();

                        // Read here because onCreate skipped ReadConfig when permission was
                        // missing.
                        ConfigSet.Instance.ReadConfig(ActivitySplash.this);
                        AppUserInfo.Instance.ReadConfig(ActivitySplash.this);
                        HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();
                        String urlForSplash = ConfigSet.Instance.getUrlForSplash(ActivitySplash.this);
                        urlForSplash = urlForSplash + "?random=" + System.currentTimeMillis();//屏蔽缓存
                        http.configTimeout(5000);
                        http.send(HttpRequest.HttpMethod.GET, urlForSplash, new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // Uses the same required and optional keys as the onCreate
                                    // callback; keep both in step when the config format changes.
                                    JSONObject obj = new JSONObject(responseInfo.result);
                                    Log.i("zalrivex", "UrlForSplash配置：" + obj);
                                    ConfigSet set = ConfigSet.Instance;
                                    set.link1 = obj.getString("link1");
                                    set.link2 = obj.getString("link2");
                                    set.link3 = obj.getString("link3");
                                    set.link4 = obj.getString("link4");

                                    if (contains(obj, "link5")) {
                                        set.link5 = obj.getString("link5");
                                    }
                                    if (contains(obj, "link6")) {
                                        set.link6 = obj.getString("link6");
                                    }

                                    if(contains(obj,"testFlag")){
                                        set.testFlag=obj.getString("testFlag");
                                    }

                                    set.AppLoginLink = obj.getString("appLoginLink");
                                    set.TermInfoUpdateLink = obj.getString("termInfoUpdateLink");
                                    set.SplashImageUrl = obj.getString("splashImageUrl");
                                    set.SplashImageSize = obj.getString("splashImageSize");
                                    set.VersionCode = obj.getString("versionCode");
                                    set.VersionUrl = obj.getString("versionUrl");
                                    versionDesc = obj.getString("versionDesc");
                                    versionFlag = obj.getString("versionFlag");
                                    updateVersionCode = set.VersionCode;

                                    if (contains(obj, "IMAddress")) {
                                        PreferenceUtils.putString(ActivitySplash.this, "IMAddress", obj.getString("IMAddress"));
                                        System.out.println("IM-IP地址：" + obj.getString("IMAddress"));
                                    }
                                    if (contains(obj, "IMPort")) {
                                        PreferenceUtils.putInt(ActivitySplash.this, "IMPort", obj.optInt("IMPort", PreferenceUtils.getInt(ActivitySplash.this, "IMPort", 5222)));
                                        System.out.println("IM-IP端口：" + obj.getString("IMPort"));
                                    }

                                    String username= AppUserInfo.Instance.UserName;
                                    if(!TextUtils.isEmpty(username)){
                                        String im_username_prefix=UiUtils.getString(R.string.im_username_prefix);
                                        String im_username_suffix=UiUtils.getString(R.string.im_username_suffix);
                                        username=im_username_prefix+username+im_username_suffix;
                                        MyConst.startLoginIM(ActivitySplash.this, username, username);
                                        Log.i("zalrivex", "doNext IM调用自动登录了...");
                                    }

                                    if (contains(obj, "CacheConfig")) {
                                        long CacheConfig = obj.optLong("CacheConfig", PreferenceUtils.getLong(ActivitySplash.this, "TimeStamp", 1 * 30 * 60 * 1000));
                                        PreferenceUtils.putLong(ActivitySplash.this, "TimeStamp", CacheConfig);
                                    }

                                    set.SaveConfig(ActivitySplash.this);
                                } catch (JSONException e1) {
                                    Log.e("zalrivex", e1.getMessage());
                                }
                                // Posted in every case, as in onCreate, so auto-login follows even
                                // a failed parse.
                                Message message = new Message();
                                message.what = 2;
                                myHandler.sendMessage(message);
                            }

                            private boolean contains(JSONObject obj, String key) {
                                boolean is = false;
                                Iterator<String> it = obj.keys();
                                while (it.hasNext()) {
                                    String jsonKey = it.next();
                                    if (jsonKey.equals(key)) {
                                        is = true;
                                        break;
                                    } else {
                                        is = false;
                                    }
                                }
                                return is;
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                // Logs the failure, then continues startup the same way as the
                                // success path.
                                Log.i("zalrivex", "错误信息 "+error+" msg: "+ msg);
                                //网络故障
                                Message message = new Message();
                                message.what = 2;
                                myHandler.sendMessage(message);
                            }
                        });
                    }
                });
            } else {
                // On denial the user is sent to this app's system details page; the same request
                // code routes the return to onActivityResult.
                Toast.makeText(this, "为了您更好的使用本应用，请您务必接受此权限！！！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, Constants.REQUEST_WRITE_SDCARD_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_WRITE_SDCARD_CODE) {// 从设置页返回：已授权则继续启动，否则退出
            // The settings page returns no permission result, so the permission is checked again
            // here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                doNext(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                finish();
            }
        }
    }

    /**
     * Stays "0" until a config reply arrives, so without one case 0 prompts only if the installed
     * version code is below 0.
     */
    private String updateVersionCode = "0";
    private String versionDesc;
    /**
     * Case 0 reads this with Boolean.valueOf, so only "true", in any letter case, hides the cancel
     * button; null or any other text keeps it.
     */
    private String versionFlag;

    /**
     * Built during construction on the main thread with the no-argument constructor, so it is
     * bound to the main Looper and handleMessage runs there even for messages sent from the worker
     * or the HTTP callbacks. Codes: 2 auto-login, 0 version check, 1 leave the splash.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Both sides are compared as ints, so updateVersionCode must be a decimal
                    // integer string. For example, server "12" against installed 11 shows the
                    // prompt, and "11" against 11 goes straight on.
                    int version = AppInfoUtils.getVersionCode(ActivitySplash.this);
                    int code = Integer.parseInt(updateVersionCode);
                    if (code > version) {
                        // 服务器>本地，提示用户升级
                        dialog = new Dialog(ActivitySplash.this, R.style.dialog);
                        View view = View.inflate(ActivitySplash.this, R.layout.dialog_update,
                                null);
                        TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
                        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
                        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
                        tv_update.setText(versionDesc);//新版本描述
                        tv_update.setTextColor(Color.BLACK);
                        dialog.setContentView(view);
                        // The dialog can only be left through its buttons or the Back key.
                        dialog.setCanceledOnTouchOutside(false);

                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back closes the dialog and the splash, which ends startup;
                                // returning false means the key is not marked as consumed.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    finish();
                                }
                                return false;
                            }
                        });

                        btn_confirm.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 更新APP
                                UpdateAppVersion appVersion = new UpdateAppVersion(
                                        ActivitySplash.this);
                                // Setting firstInstall back to true makes the next launch wipe the
                                // package folder on external storage.
                                PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", true);
                                appVersion.checkUpdateInfo();
                                // The splash stays open behind the update flow; no navigation
                                // message is sent here.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // Forced update: with the cancel button gone, the only ways out are
                        // updating or Back.
                        if (Boolean.valueOf(versionFlag)) {
                            btn_cancel.setVisibility(View.GONE);
                        }
                        btn_cancel.setOnClickListener(new View.OnClickListener() {// 进入程序的主界面

                            @Override
                            public void onClick(View arg0) {
                                dialog.dismiss();
                                // Cancelling skips the update and moves on to case 1.
                                Message message = new Message();
                                message.what = 1;
                                myHandler.sendMessage(message);
                            }
                        });
                    } else {
                        // 跳转到程序的主界面
                        Message message = new Message();
                        message.what = 1;
                        myHandler.sendMessage(message);
                    }
                    break;

                case 1:
                    // An empty is_show_guide_page string turns off the guide page entirely. Any
                    // non-empty value turns it on, subject to the isShowGuidePage preference,
                    // which defaults to true.
                    String guide = getResources().getString(R.string.is_show_guide_page);
                    if (!TextUtils.isEmpty(guide)) {
                        boolean isShow = PreferenceUtils.getBoolean(ActivitySplash.this, "isShowGuidePage", true);
                        if (isShow) {//需要显示引导页
                            Intent intent = new Intent(ActivitySplash.this, ActivityGuide.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
                        startActivity(intent);
                        finish();
                    }
                    break;

                case 2: //自动登录处理
                    try {
                        // User info is read again, so this case sees the latest saved credentials.
                        AppUserInfo.Instance.ReadConfig(ActivitySplash.this);
                        String userName = AppUserInfo.Instance.UserName;
                        String appLoginLink = ConfigSet.Instance.AppLoginLink;
                        if (!TextUtils.isEmpty(appLoginLink)) {
                            //App登录查询
                            Log.i("zalrivex", "App自动登录UserName：" + userName);
                            // A zero-length name skips login but still moves on to the version
                            // check.
                            if (userName.length() > 0) {
                                String LoginUrl = ConfigSet.Instance.AppLoginLink;
                                // Picks the separator by whether the link already holds a query:
                                // "login" becomes "login?userName=...", and "login?a=1" becomes
                                // "login?a=1&userName=...". Uri.encode escapes reserved characters
                                // in the values, such as spaces and '&'.
                                if (LoginUrl.contains("?")) {
                                    LoginUrl += "&";
                                } else {
                                    LoginUrl += "?";
                                }
                                LoginUrl += "userName=" + Uri.encode(AppUserInfo.Instance.UserName);
                                // 日志中不记录密码
                                String logUrl = LoginUrl + "&userPass=***";
                                LoginUrl += "&userPass=" + Uri.encode(AppUserInfo.Instance.Password);
                                // Only the masked logUrl is written to the system log.
                                SystemLogDao.InsertSystemLog(ActivitySplash.this, "发起登录请求，连接为：" + logUrl);
                                // The request goes through a WebView from the splash layout; its
                                // client only logs errors and completion, and nothing waits on
                                // them.
                                WebView loginWebview = (WebView) findViewById(R.id.loginWebview);
                                loginWebview.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                        Log.i("zalrivex", "APP自动登录进入ERROR！" + "errorCode = " + errorCode + ",descrption = " + description + ",failingUrl=" + failingUrl);
                                    }

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        Log.i("zalrivex", "APP自动登录进入finished！url = " + url);
                                    }
                                });
                                loginWebview.loadUrl(LoginUrl);
                                // TransferToActivityMain is called right after loadUrl, so
                                // navigation does not wait for the login page to load.
                                date = new java.util.Date();
                                TransferToActivityMain();
                            } else {
                                //无用户名，不自动登录
                                Log.i("zalrivex", "校验link...");
                                TransferToActivityMain();
                            }
                        } else {
                            TransferToActivityMain();
                        }
                    } catch (Exception ex) {
                        Log.e("zalrivex", ex.getMessage());
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Moves startup on to the version check only when ConfigSet holds link1. Otherwise it shows
     * the init-failure dialog and sends nothing, so neither the check nor the navigation happens.
     */
    public void TransferToActivityMain() {
        Message message = new Message();
        if (isLinkTab()) {
            message.what = 0;
            myHandler.sendMessage(message);
        } else {
            CustomDialogUtils.getSystemInitErrorDialog(this, "系统初始化失败！");
        }
    }

    /**
     * True unless link1 is null or empty; link2 to link6 are not checked.
     */
    public boolean isLinkTab() {
        boolean is = true;
        ConfigSet set = ConfigSet.Instance;
        if (TextUtils.isEmpty(set.link1)) {
            Log.i("zalrivex", "不存在link连接...");
            is = false;
        }
        return is;
    }

    /**
     * Prepares local storage. When the storage root is missing it copies the bundled assets once;
     * on every call it then checks the missing-page folder, makes a fresh temp folder and restores
     * the app icon. Called on the worker thread before the config is used.
     */
    public void ValidateFileInfo() {
        //验证文件是否存在
        String path = MyConst.GetAppStoragePath(this);
        File file = new File(path);
        // The existence of the storage root is the only marker, so once the root exists this
        // method never copies the bundled database and splash images again.
        if (!file.exists()) {
            //如果不存在则复制database文件
            try {
                String destPath = "";
                destPath = path + "database/";
                File fileDest = new File(destPath);
                if (!fileDest.exists()) {
                    // mkdirs also creates the storage root, which is why the splash/ folder below
                    // needs only the single-level mkdir.
                    fileDest.mkdirs();
                }
                //复制database/db.sqlite文件……
                InputStream stream = getAssets().open("zalrivex/database/db.sqlite");
                File outFile = new File(destPath, "db.sqlite");
                // false opens the file for overwrite, so an older copy at that path is replaced,
                // not appended to.
                OutputStream outStream = new FileOutputStream(outFile, false);
                MyConst.copyFile(stream, outStream);

                //复制splash/splash.png文件
                destPath = path + "splash/";
                File splashDest = new File(destPath);
                splashDest.mkdir();
                stream = getAssets().open("zalrivex/splash/splash.png");
                outFile = new File(destPath, "splash.png");
                outStream = new FileOutputStream(outFile, false);
                MyConst.copyFile(stream, outStream);

                destPath = path + "splash/";
                splashDest = new File(destPath);
                splashDest.mkdir();
                stream = getAssets().open("zalrivex/splash/share_icon.png");
                outFile = new File(destPath, "share_icon.png");
                outStream = new FileOutputStream(outFile, false);
                MyConst.copyFile(stream, outStream);
            } catch (IOException ex1) {
                Log.e("zalrivex", ex1.getMessage());
            }
            // Runs only after a fresh copy; ConfigSet is then reloaded, and AppStorePath is set in
            // memory to the root path.
            SqliteMaster.ValidateDbInfo(this);

            ConfigSet.Instance.ReadConfig(this);
            ConfigSet.Instance.AppStorePath = path;
        }
        // These run on every call, not just on a fresh install.
        ValidateMissingPageExist();
        ValidateTempPathExist();

        try {//复制app_icon
            String destPath = MyConst.GetLocalPath(this, "splash/");
            File outFile = new File(destPath, "app_icon.png");
            // Copied only when absent, so a deleted icon comes back on the next launch.
            if (!outFile.exists()) {
                try {
                    InputStream stream = getAssets().open("zalrivex/splash/app_icon.png");
                    OutputStream outStream = new FileOutputStream(outFile, false);
                    MyConst.copyFile(stream, outStream);
                } catch (Exception ex) {
                    Log.e("zalrivex", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("zalrivex", ex.getMessage());
        }
    }

    /**
     * 将missing页解压到指定目录
     */
    private void ValidateMissingPageExist() {
        // The missing page file is the marker: when it is absent, the whole missing folder is
        // wiped and rebuilt from the bundled zip.
        try {
            String destPath = MyConst.GetLocalPath(this, MyConst.MissingPath);
            File fileMissingPath = new File(destPath);
            String fileMissingPage = MyConst.GetLocalPath(this, MyConst.MissingPath, MyConst.MissingPage);
            File fileInfo = new File(fileMissingPage);
            if (!fileInfo.exists()) {
                //如果不存在，就获取
                if (fileMissingPath.exists()) {
                    UiUtils.deleteAllFiles(fileMissingPath);
                }
                fileMissingPath.mkdirs();
                // The zip is copied out of the assets to a file, unpacked into destPath, then
                // deleted, so only the unpacked page stays.
                File outFile = new File(destPath, "missing.zip");
                if (!outFile.exists()) {
                    try {
                        InputStream stream = getAssets().open("zalrivex/missing/missing.zip");
                        OutputStream outStream = new FileOutputStream(outFile, false);
                        MyConst.copyFile(stream, outStream);
                        //解压该文件……
                        ZipHelper.upZipFile(outFile, destPath);
                        //然后删除……
                        outFile.delete();
                    } catch (Exception ex) {
                        Log.e("zalrivex", ex.getMessage());
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("zalrivex", ex.getMessage());
        }
    }

    /**
     * Empties and recreates the temp folder on each call, so nothing in it is kept from a previous
     * launch.
     */
    private void ValidateTempPathExist() {
        try {
            String destPath = MyConst.GetLocalPath(this, MyConst.TempPath);
            File fileMissingPath = new File(destPath);
            if (fileMissingPath.exists()) {
                UiUtils.deleteAllFiles(fileMissingPath);
            }
            fileMissingPath.mkdirs();
        } catch (Exception ex) {
            Log.e("zalrivex", ex.getMessage());
        }
    }

    /**
     * Drops the messages still queued so none of them runs after destruction; messages sent after
     * this point are not affected.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
    }

}
