/*
 * Runs the app's main screen: a flipper of up to six web-page tabs built from configuration, plus
 * handling for sharing, photo capture and upload, push intents, location and connectivity.
 * onCreate reads ConfigSet first, because the tab links and splash image come from it. It then
 * builds the tabs, starts a 10-second load timer, registers a connectivity receiver, creates the
 * QQ and WeChat clients, refreshes the splash image and asks for location permission. myHandler is
 * the main-thread hub: the timer thread posts 1 to show a loading dialog when a page is slow, and
 * the upload worker posts 11 and 12 around its network call. onActivityResult chains camera or
 * gallery, then an optional crop or preview, then the upload, and sends popup, scan and payment
 * results back into the current tab.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.app.bean.UploadImageObject;
import com.zalrivex.app.customview.SelectPicPopupWindow;
import com.zalrivex.app.dao.PushInfoDao;
import com.zalrivex.app.helper.BaiduPushMessage;
import com.zalrivex.app.helper.GPSHandler;
import com.zalrivex.app.helper.IApiHandler;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.helper.MyHelper;
import com.zalrivex.app.manager.MyHttpUtilsManager;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.o2o.community.ht.custom.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.viewpagerindicator.FragmentAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IApiHandler, so code holding that interface can ask this screen to reload its current
 * page or open the share popup.
 */
public class ActivityMain extends FragmentActivity implements IApiHandler {
    /**
     * Static, so other classes can reach both clients without a reference to the activity;
     * onCreate assigns both again each time it runs.
     */
    public static IWXAPI wxApi;
    public static Tencent mTencent;
    /**
     * Created when myHandler gets message 11 and dismissed when it gets message 12; it stays null
     * until the first upload starts.
     */
    public ProgressDialog dialogForUpload;//显示上传图片的progressdialog

    private ViewFlipper mViewFlipper;
    private MyIconTabPageIndicator mIndicator;
    public ImageView iv_splash;

    /**
     * Set through SetCurrentFragment and null until a fragment registers itself; several handlers
     * below dereference it directly.
     */
    public BaseFragment CurrentFragment ;
    public String loadingFlag = "true";

    /**
     * Starts true and is updated by mReceiver on each connectivity change; being static, it
     * reflects the most recent broadcast seen by any instance.
     */
    public static boolean IsConnectToNetwork = true;

    public void SetCurrentFragment(BaseFragment bf)
    {
        CurrentFragment = bf;
    }

    /**
     * Returns null while no fragment is current, which is why callers check before using the
     * WebView.
     */
    public WebView GetCurrentWebView() {
        return CurrentFragment != null ? CurrentFragment.mainWebView : null;
    }

    @Override
    public void RefreshCurrentWebView() {
        // Does nothing when no page is current; otherwise clearCache(true) also drops cached disk
        // files, so the fragment's loadUrl fetches the page again from the network.
        if (GetCurrentWebView() != null) {
            Log.i("zalrivex", "刷新当前的webView...");
            GetCurrentWebView().clearCache(true);
            CurrentFragment.loadUrl();
        }
    }

    /**
     * Built while the activity is constructed, so its messages run on the main thread; the Timer
     * thread and the upload pool post here instead of touching views themselves. Codes: 0 stops
     * the process, 11 shows the upload dialog, 12 dismisses it and passes on the result, 1 is the
     * page-load timeout.
     */
    Handler myHandler = new Handler() {  // handle

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    MyHelper.stopActivityProcess(ActivityMain.this);
                    break;
                case 11:
                    dialogForUpload =ProgressDialog.show(ActivityMain.this, null, "文件上传中，请稍候！");
                    break;
                case 12:
                	// Any failure during dismissal, such as a dialog that was never created, is
                	// only logged, so the upload result still reaches the page in the next step.
                	try{
                		dialogForUpload.dismiss();
                	}catch(Exception e){
                		Log.e("zalrivex", e.getMessage());
                	}

                    // Message 12 is sent only after the worker has stored its result in
                    // UploadImageObject.Instance.resultForUploadImage, so that value is already
                    // set when this runs.
                    MyConst.SendImageInfoToWebPage(ActivityMain.this);
                    break;
                case 1:
                    Log.i("zalrivex", "ActivityMain TimeOut...........");
                    // Acts only when the current page is still below 100% after TimeOut: it hides
                    // the splash and shows the fragment's dialog. In every case the timer is
                    // stopped, so the timeout fires once per startTimer call.
                    if (GetCurrentWebView() != null && GetCurrentWebView().getProgress() < 100) {
                        if (iv_splash != null) {
                            iv_splash.setVisibility(View.GONE);
                        }
                        if (CurrentFragment.dialog!=null)
                        {
                            CurrentFragment.dialog.show();
                        }
                    }
                    stopTimer("myHandler");
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set when the activity is constructed, so a second back press within 2000 ms of launch, once
     * the page has no history left, closes the screen at once.
     */
    private long mExitTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before setContentView and initViews, because the splash name and every tab
        // link are read from ConfigSet.Instance.
        ConfigSet.Instance.ReadConfig(this);

		setContentView(R.layout.activity_main);
        iv_splash = (ImageView) findViewById(R.id.iv_splash);

        //显示欢迎界面
        if (!TextUtils.isEmpty(ConfigSet.Instance.CurrentSplashImageName)) {
            // Shows the image saved by an earlier DownloadSplashImage run if its file still
            // exists; a newer image fetched during this launch only appears on a later launch.
            String tempPath = MyConst.GetLocalPath(ActivityMain.this, "splash/", ConfigSet.Instance.CurrentSplashImageName);
            File f = new File(tempPath);
            if (f.exists()) {

                Log.i("zalrivex", "ActivityMain CurrentSplashImageName：" + ConfigSet.Instance.CurrentSplashImageName);

                Bitmap bm = BitmapFactory.decodeFile(tempPath);
                iv_splash.setImageBitmap(bm);
            }
        }

        initViews();

        // Started after the tabs exist; if the current page has not finished loading after
        // TimeOut, the timer posts message 1.
        startTimer("onCreate");

        // The extras link1 to link6 select tab indexes 0 to 5; a missing or unknown value leaves
        // the indicator on its default tab.
        String target = getIntent().getStringExtra("target");

        if (!TextUtils.isEmpty(target)) {
            if (target.equals("link1")) {
                mIndicator.setCurrentItem(0);
            } else if (target.equals("link2")) {
                mIndicator.setCurrentItem(1);
            } else if (target.equals("link3")) {
                mIndicator.setCurrentItem(2);
            } else if (target.equals("link4")) {
                mIndicator.setCurrentItem(3);
            } else if (target.equals("link5")) {
                mIndicator.setCurrentItem(4);
            } else if (target.equals("link6")) {
                mIndicator.setCurrentItem(5);
            }
        }

        // 动态注册广播接收者(用于检测网络连接状态)
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy; the receiver updates IsConnectToNetwork and
        // may request push-related permissions.
        registerReceiver(mReceiver, mFilter);

        String AppId_QQ = getResources().getString(R.string.share_key_qq);	//获取QQ分享消息
        String AppId_WebChat =getResources().getString(R.string.share_key_wx);	//获取微信分享消息
        // The QQ and WeChat app IDs come from string resources; shareToQQ needs mTencent, and
        // onActivityResult passes unmatched results to it.
        mTencent = Tencent.createInstance(AppId_QQ, getApplicationContext());
        wxApi=WXAPIFactory.createWXAPI(this,AppId_WebChat);	//微信注册
        wxApi.registerApp(AppId_WebChat);

        DownloadSplashImage();

        // Handles a push payload in the launch intent; onNewIntent does the same for intents that
        // reach an activity already running.
        HandleIntent(getIntent());

        // Asks only when neither fine nor coarse location is granted; if either one is already
        // granted, GPS listening starts at once. Results come back with code 202 to doNext, which
        // starts GPS listening once either is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    Constants.REQUEST_GPS_CODE);

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            //执行
            GPSHandler.Instance.StartGpsListen(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // doNext runs before the superclass sees the result, so a granted camera or GPS permission
        // takes effect immediately.
        doNext(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        Log.i("zalrivex", "ActivityMain requestCode：" + requestCode);
        // For the camera code only the first result is checked; an empty array, which a cancelled
        // request produces, opens nothing.
        if (requestCode == Constants.REQUEST_CAMMER_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MyConst.SelectImageFromCamery(this);
        } else if (requestCode == Constants.REQUEST_GPS_CODE) {
            // One grant is enough: results of {DENIED, GRANTED} (fine denied, coarse granted)
            // still start GPS listening, and the break keeps it from starting twice.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    GPSHandler.Instance.StartGpsListen(this);
                    break;
                }
            }
        }
    }

    /**
     * Compares the file name at the end of SplashImageUrl with the saved name and downloads only
     * when they differ or the saved file is missing. Example: a URL ending in /b.png while "a.png"
     * is current is downloaded to splash/b.png; on success the saved name becomes "b.png" and the
     * config is written.
     */
    public void DownloadSplashImage() {
        //下载欢迎页面图片
        String currentImage = ConfigSet.Instance.CurrentSplashImageName;
        String newImageUrl = ConfigSet.Instance.SplashImageUrl;
        String tempPath = MyConst.GetLocalPath(ActivityMain.this, "splash/", ConfigSet.Instance.CurrentSplashImageName);
        File f = new File(tempPath);
        if (newImageUrl != null && newImageUrl.length() != 0) {
            // If the URL has no slash, lastIndexOf returns -1, so substring(0) uses the whole URL
            // as the file name.
            int index = newImageUrl.lastIndexOf("/");
            String newImageName = newImageUrl.substring(index + 1);
            if (!newImageName.equals(currentImage) || !f.exists()) {
                HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();

                String newImagePath = MyConst.GetLocalPath(ActivityMain.this, "splash/", newImageName);

                Log.i("zalrivex", "新的图片路径：" + newImageUrl);

                http.download(newImageUrl,
                        newImagePath,
                        new RequestCallBack<File>() {
                            @Override
                            public void onFailure(HttpException error, String msg) {
                                Log.i("zalrivex", "欢迎页面下载失败" + error.toString() + "错误信息：" + msg);
                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo) {

                                // Stores the name of the file actually written, then persists the
                                // config so the next onCreate can show this image.
                                ConfigSet.Instance.CurrentSplashImageName = responseInfo.result.getName();
                                Log.i("zalrivex", "欢迎页面下载成功" + responseInfo.result);
                                ConfigSet.Instance.SaveConfig(ActivityMain.this);
                            }
                        });

            }
        }
    }

    /**
     * Each fragment's view is added to the flipper in list order, so child index i is tab i; the
     * adapter wraps the same list so the indicator's tabs match the flipper's children.
     */
    private void initViews() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_pager);
        mViewFlipper.setScrollContainer(false);
        mIndicator = (MyIconTabPageIndicator) findViewById(R.id.indicator);
        mIndicator.mainActivity = this;

        List<BaseFragment> fragments = initFragments();
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment bf = fragments.get(i);
            mViewFlipper.addView(bf.createView());
        }
        FragmentAdapter adapter = new FragmentAdapter(fragments,
                getSupportFragmentManager());

        mIndicator.setViewFlipper(mViewFlipper);
        mIndicator.setPagerAdapter(adapter);
    }

    /**
     * In milliseconds, so the timeout is 10 seconds.
     */
    private long TimeOut = 10 * 1000;//10s  超时

    private Timer timer;

    /**
     * Cancels any pending timer before scheduling, so at most one timeout is waiting. TimerTask
     * runs on the Timer's own thread, which is why it only posts message 1 to myHandler.
     */
    private void startTimer(String whoCall) {
        Log.i("zalrivex", whoCall + " startTimer...");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                myHandler.sendEmptyMessage(1);
            }
        };
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(timerTask, TimeOut);
    }

    /**
     * Does nothing when no timer exists; setting the field to null makes the next startTimer
     * create a new Timer, because a cancelled Timer cannot schedule again.
     */
    private void stopTimer(String whoCall) {
        Log.i("zalrivex", whoCall + " stopTimer...");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The links are nested, so a tab exists only when every lower-numbered link is non-empty.
     * Example: link1 and link2 set, link3 empty, link4 set gives two tabs, and link4 is ignored.
     * An empty link1 gives an empty list. This keeps tab i showing link(i+1), which SwitchByTarget
     * relies on.
     */
    private List<BaseFragment> initFragments() {

        ConfigSet cfg = ConfigSet.Instance;

        List<BaseFragment> fragments = new ArrayList<>();

        if (!TextUtils.isEmpty(cfg.link1)) {
            BaseFragment link1Fragment = new BaseFragment();
            // Each tab fragment is marked as needing the network and gets a back-reference to this
            // activity, which lets it register as CurrentFragment and use myHandler-driven
            // features.
            link1Fragment.isNeedNetwork = true;
            link1Fragment.SetMainActivity(this);
            Log.i("zalrivex", "从Josn中拿到link1的URL" + cfg.link1);

            link1Fragment.SetUrl(cfg.link1);
            link1Fragment.setIconId(R.drawable.link1_selector);
            fragments.add(link1Fragment);

            if (!TextUtils.isEmpty(cfg.link2)) {
                BaseFragment link2Fragment = new BaseFragment();
                link2Fragment.isNeedNetwork = true;
                link2Fragment.SetMainActivity(this);
                link2Fragment.SetUrl(cfg.link2);

                Log.i("zalrivex", "从Josn中拿到link2的URL" + cfg.link2);

                link2Fragment.setIconId(R.drawable.link2_selector);
                fragments.add(link2Fragment);

                if (!TextUtils.isEmpty(cfg.link3)) {
                    BaseFragment link3Fragment = new BaseFragment();
                    link3Fragment.isNeedNetwork = true;
                    link3Fragment.SetMainActivity(this);
                    link3Fragment.SetUrl(cfg.link3);

                    Log.i("zalrivex", "从Josn中拿到link3的URL" + cfg.link3);

                    link3Fragment.setIconId(R.drawable.link3_selector);
                    fragments.add(link3Fragment);

                    if (!TextUtils.isEmpty(cfg.link4)) {
                        BaseFragment link4Fragment = new BaseFragment();
                        link4Fragment.isNeedNetwork = true;
                        link4Fragment.SetMainActivity(this);
                        link4Fragment.SetUrl(cfg.link4);

                        Log.i("zalrivex", "从Josn中拿到link4的URL" + cfg.link4);

                        link4Fragment.setIconId(R.drawable.link4_selector);
                        fragments.add(link4Fragment);

                        if (!TextUtils.isEmpty(cfg.link5)) {
                            BaseFragment link5Fragment = new BaseFragment();
                            link5Fragment.isNeedNetwork = true;
                            link5Fragment.SetMainActivity(this);
                            link5Fragment.SetUrl(cfg.link5);

                            Log.i("zalrivex", "从Josn中拿到link5的URL" + cfg.link5);

                            link5Fragment.setIconId(R.drawable.link5_selector);
                            fragments.add(link5Fragment);

                            if (!TextUtils.isEmpty(cfg.link6)) {
                                BaseFragment link6Fragment = new BaseFragment();
                                link6Fragment.isNeedNetwork = true;
                                link6Fragment.SetMainActivity(this);
                                link6Fragment.SetUrl(cfg.link6);

                                Log.i("zalrivex", "从Josn中拿到link6的URL" + cfg.link6);

                                link6Fragment.setIconId(R.drawable.link6_selector);
                                fragments.add(link6Fragment);
                            }
                        }
                    }
                }
            }
        }
        return fragments;
    }

    /**
     * Kept as a field so itemlistener can reach the popup's ShareObject after an item is clicked.
     */
    SelectPicPopupWindow menuWindow;
    boolean isShowMenu = false;

    @Override
    public void ShowShareDialog(ShareObject so) {
        // The flag is set and reset inside the same call, because showAtLocation returns at once;
        // each call builds a new popup anchored at the bottom centre of R.id.main.
        if (!isShowMenu) {
            isShowMenu = true;
            menuWindow = new SelectPicPopupWindow(this, itemlistener);
            menuWindow.so = so;
            menuWindow.showAtLocation((View) this.findViewById(R.id.main),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            isShowMenu = false;

        }
    }

    /**
     * Dismisses the popup first, then passes the clicked item view and the ShareObject stored with
     * the popup to MyConst.DoActionWithShare.
     */
    private AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            menuWindow.dismiss();
            MyConst.DoActionWithShare(view, ActivityMain.this, menuWindow.so);
        }
    };

    /**
     * Only RESULT_OK results and the payment result are handled. Any other result code, including
     * a cancelled camera or gallery, is dropped without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment request passes even when not RESULT_OK, so a cancelled or failed payment can
        // still load the failure page.
        if (resultCode == Activity.RESULT_OK || requestCode == Constants.REQUEST_BESTPAY_BACK) {
            // The camera has already written the photo to picPath; this branch re-encodes it there
            // as JPEG quality 40, then opens the preview (isCut 0) or the crop screen (any other
            // value).
            if (requestCode == Constants.REQUEST_ASK_CAMERA) {
                //拍照
                //拍照之后压缩上传
                File vFile = new File(UploadImageObject.Instance.picPath);
                if (!vFile.exists()) {
                    vFile.getParentFile().mkdirs();
                } else {
                    vFile = new File(vFile.getAbsolutePath());
                }

                Log.i("zalrivex", "创建文件是否成功" + vFile);

                Bitmap bm = BitmapFactory.decodeFile(UploadImageObject.Instance.picPath);

                BufferedOutputStream bos;
                try {
                    bos = new BufferedOutputStream(new
                            FileOutputStream(UploadImageObject.Instance.picPath));

                    // Decoding happens before the FileOutputStream is opened, which matters
                    // because opening the stream truncates the same file; the pixels are already
                    // in memory when the file is rewritten.
                    bm.compress(Bitmap.CompressFormat.JPEG, 40, bos);
                    bos.flush();
                    bos.close();

                    //压缩完要释放内存
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                } catch (Exception e) {
                    Log.e("zalrivex", e.getMessage());
                }

                if (UploadImageObject.Instance.isCut == 0) {
                    MyConst.startPhotoPreview(this);
                } else {
                    MyConst.startPhotoZoom(this, Uri.fromFile(vFile));
                }
            } else if (requestCode == Constants.REQUEST_ASK_GALLERY) {
                //相册
                Uri uri = data.getData();//获得图片的uri

                try {
                    // Loads the chosen picture through the content resolver and writes a JPEG
                    // quality 40 copy to picPath, so the preview and the upload both read from
                    // picPath.
                    Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);


                    FileOutputStream fos = new FileOutputStream(UploadImageObject.Instance.picPath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bm.compress(Bitmap.CompressFormat.JPEG, 40, bos);
                    bos.flush();
                    bos.close();

                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                } catch (Exception e) {
                    Log.e("zalrivex", e.getMessage());
                }

                // Unlike the camera branch, only isCut equal to 1 crops here, and the crop screen
                // gets the original gallery URI, not the compressed copy.
                if (UploadImageObject.Instance.isCut == 1 && data != null) {

                    MyConst.startPhotoZoom(this, data.getData());

                } else {
                    MyConst.startPhotoPreview(this);
                    Log.i("zalrivex", "相册不截图");
                }

            } else if (requestCode == Constants.REQUEST_ASK_CROP) {
                //裁减
                if (data != null) {
                    Log.i("zalrivex", "拍照截图后的data是556=" + data);
                    // The cropped bitmap comes back in the "data" extra and overwrites picPath at
                    // quality 100; the upload below starts even when data is null, sending
                    // whatever picPath holds.
                    Bitmap photo = data.getExtras().getParcelable("data");
                    File tempFile = new File(UploadImageObject.Instance.picPath);
                    FileOutputStream fOut;
                    try {
                        fOut = new FileOutputStream(tempFile);
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                        fOut.flush();
                        fOut.close();
                    } catch (IOException e) {

                        Log.e("zalrivex", e.getMessage());
                    }

                    if (photo != null && !photo.isRecycled()) {
                        photo.recycle();
                    }
                }

                startUploadThread();
            } else if (requestCode == Constants.REQUEST_ASK_IMAGEPREVIEW) {
                //上传
                startUploadThread();
            } else if (requestCode == Constants.REQUEST_POPUP_TYPE_NOHEADER) {
                //type 1
                //1.如果是params方式直接执行
                //2.target 做跳转
                //3.isRefreshWhenBack ==1 做刷新,优先级大于2,且不管target是不是当前页面
                //			  ==0则执行2,不做刷新
                //4.finish == true 直接执行关闭当前页面
                String params = data.getStringExtra("params");
                // Precedence: non-empty params goes only to CloseWindowCallback; otherwise finish
                // wins; then isRefreshWhenBack "1" reloads the current page when no target is
                // given. Example: target "link2" with refresh "0" while tab index 1 is showing
                // still reloads, because SwitchByTarget refreshes when the index already matches.
                if (params != null && !"".equals(params)) {       //type 1.1方式
                    MyConst.CloseWindowCallback(this, params);
                } else {           //type 1.2方式
                    String target = data.getStringExtra("target");
                    String isRefreshWhenBack = data.getStringExtra("isRefreshWhenBack");
                    boolean isFinish = data.getBooleanExtra("finish", false);
                    if (isFinish) {
                        finish();
                    } else if ("1".equals(isRefreshWhenBack)) {
                        if (TextUtils.isEmpty(target)) {
                            CurrentFragment.loadUrl();
                        } else {
                            SwitchByTarget(target, false);
                        }
                    } else {//如果不刷新，且指定了target的话做跳转
                        if (!TextUtils.isEmpty(target)) {
                            SwitchByTarget(target, false);
                        }
                    }
                }
            } else if (requestCode == Constants.REQUEST_POPUP_TYPE_WITHHEADER) {
                //type 2
                //1.如果是params方式直接执行
                //2.target 做跳转
                //3.isRefreshWhenBack ==1 做刷新,优先级大于2,且不管target是不是当前页面
                //			  ==0则执行2,不做刷新
                //4.finish == true 直接执行关闭当前页面
                String params = data.getStringExtra("params");
                // Same rules as the header-less popup; TextUtils.isEmpty treats null and "" the
                // same way the earlier explicit check does.
                if (!TextUtils.isEmpty(params)) {       //type 2.1方式
                    MyConst.CloseWindowCallback(this, params);
                } else {           //type 2.2方式
                    String target = data.getStringExtra("target");
                    String isRefreshWhenBack = data.getStringExtra("isRefreshWhenBack");
                    boolean isFinish = data.getBooleanExtra("finish", false);
                    if (isFinish) {
                        finish();
                    } else if ("1".equals(isRefreshWhenBack)) {
                        if (TextUtils.isEmpty(target)) {
                            CurrentFragment.loadUrl();
                        } else {
                            SwitchByTarget(target, false);
                        }
                    } else {//如果不刷新，且指定了target的话做跳转
                        if (!TextUtils.isEmpty(target)) {
                            SwitchByTarget(target, false);
                        }
                    }
                }
            } else if (requestCode == Constants.REQUEST_POPUP_PDF_TYPE_1) {
                //PDF 返回
                String isRefreshWhenBack = data.getStringExtra("isRefreshWhenBack");
                // Reloads the current tab only when the returned extra is exactly "1".
                if (isRefreshWhenBack.equals("1")) {
                    //1说明刷新
                    CurrentFragment.loadUrl();
                }
            } else if (requestCode == Constants.REQUEST_SCANCODE) {
                // The scanner's result intent is passed unchanged to MyConst.HandleWithScanCode.
                MyConst.HandleWithScanCode(ActivityMain.this, data);
            } else if (requestCode == Constants.REQUEST_BESTPAY_BACK) {
                // Loads the fixed success or failure URL into the current tab's WebView, depending
                // only on resultCode.
                if (resultCode == Activity.RESULT_OK) {
                    /*处理交易成功*/
                    Log.i("zalrivex", "支付成功：" + data.getExtras().getString("result"));
                    GetCurrentWebView().loadUrl(Constants.BESTPAY_SUCCESS_URL);
                } else {
                    /*返回未支付,也有可能是失败了*/
                    Log.i("zalrivex", "支付失败：" + resultCode + "," + (data != null ? data.getStringExtra("result") : null));
                    GetCurrentWebView().loadUrl(Constants.BESTPAY_FAIL_URL);
                }
            } else if (mTencent != null) {
                mTencent.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on a pool thread. It posts 11 before the blocking uploadFile call and 12 after storing
     * the result. Both go to the same handler queue, so the dialog is always shown before the
     * dismissal is attempted.
     */
    public void startUploadThread() {
        MyPoolThreadManager.getInstance().execute(  new Runnable() {
            public void run() {

                Message message = new Message();
                message.what = 11;
                myHandler.sendMessage(message);

                File file = new File(UploadImageObject.Instance.picPath);
                String result = MyConst.uploadFile(file, UploadImageObject.Instance.httpUrl);

                UploadImageObject.Instance.resultForUploadImage = result;

                //结束loading这个动画
                Message doneMessage = new Message();
                doneMessage.what = 12;
                myHandler.sendMessage(doneMessage);
            }
        });
    }

    /**
     * Maps link1 to link6 to indexes 0 to 5; null or any other value maps to 0. Example: "link3"
     * gives 2; if tab 2 is already showing, its page is reloaded, otherwise the indicator switches
     * to tab 2.
     */
    public void SwitchByTarget(String target, boolean isRefresh) {
        int index = mIndicator.CurrentIndex;
        int selectedIndex = 0;
        if ("link1".equals(target)) {
            selectedIndex = 0;
        } else if ("link2".equals(target)) {
            selectedIndex = 1;
        } else if ("link3".equals(target)) {
            selectedIndex = 2;
        } else if ("link4".equals(target)) {
            selectedIndex = 3;
        } else if ("link5".equals(target)) {
            selectedIndex = 4;
        } else if ("link6".equals(target)) {
            selectedIndex = 5;
        }

        if (index == selectedIndex) {
            Log.i("zalrivex", "SwitchByTarget RefreshCurrentWebView...");

            RefreshCurrentWebView();

        } else {
            Log.i("zalrivex", "SwitchByTarget setCurrentItem...");
            mIndicator.setCurrentItem(selectedIndex);
        }
    }


    /**
     * QQ分享 回调
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            MyConst.showToast(ActivityMain.this,"分享取消");
        }
        @Override
        public void onComplete(Object response) {
            MyConst.showToast(ActivityMain.this,"分享成功 ");
        }
        // Errors produce no toast, while cancel and completion do.
        @Override
        public void onError(UiError e) {
        }
    };

    /**
     * Builds the QQ share bundle from the ShareObject's URL and text, with the title and app name
     * taken from resources; a missing mTencent only shows a toast.
     */
    public void shareToQQ(ShareObject so) {

        if (mTencent == null) {
            MyConst.showToast(this, "QQ appid 注册失败，无法进行分享");

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("targetUrl", so.ShareUrl);
            bundle.putString("title", getResources().getString(R.string.QQShare_Title));
            bundle.putString("summary", so.ShareContent);
            bundle.putString("appName", getResources().getString(R.string.QQShare_AppName));
            mTencent.shareToQQ(this, bundle, qqShareListener);
        }
    }

    /**
     * Only a non-empty custom-content string from the serialized BaiduPushMessage is passed to
     * MyConst.HandleWithAPIStr; an intent without that extra is ignored.
     */
    private void HandleIntent(Intent intent) {

        BaiduPushMessage content = (BaiduPushMessage) intent.getSerializableExtra(Constants.IntentString_BaiduYunPushMessage);

        if (content != null) {
            String customContentStr = content.getCustomContentString();
            if (!TextUtils.isEmpty(customContentStr)) {
                MyConst.HandleWithAPIStr("百度云推送数据", customContentStr, this);
            }
        }
    }


    /**
     * Asks the system crop screen for a 1:1 crop scaled to outputX by outputY and written to
     * outUri instead of being returned in the result intent; the result arrives under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY,
                              int requestCode, Uri outUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Back first goes back in the current page's history. Otherwise two presses within 2000 ms
     * close the screen. Example: a press at time t shows a toast and stores t; a press at t+1500
     * finishes, while one at t+2500 shows the toast again.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CurrentFragment != null && CurrentFragment.WvGoBack()) {
                return true;
            }

            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Holds the latest intent until onResume, which runs after onNewIntent when a running activity
     * is reused, so the tab switch happens once the screen resumes.
     */
    private Intent onNewIntent;

    @Override
    protected void onNewIntent(Intent intent) {
        onNewIntent = intent;
        HandleIntent(intent);
        super.onNewIntent(intent);
    }

    /////////////////////////////监听网络状态begin////////////////////////
    // (用于检测网络连接状态)
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a usable network it sets the flag; push permissions are requested only when no
            // channel ID is stored and all three listed permissions are missing. doNext has no
            // branch for this request code, so its result goes only to the superclass.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) ActivityMain.this
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();

                if (info != null && info.isAvailable()) {
                    Log.i("zalrivex", "网络连接成功...");
                    MyConst.showToast(ActivityMain.this, "网络已连接");
                    IsConnectToNetwork = true;
                    PushInfoDao pushDao = PushInfoDao.Instance;
                    if((pushDao.PushChannelId == null || pushDao.PushChannelId.length() == 0)
                            && ContextCompat.checkSelfPermission(ActivityMain.this,
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(ActivityMain.this,
                            Manifest.permission.WRITE_SETTINGS)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(ActivityMain.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(ActivityMain.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_SETTINGS,Manifest.permission.ACCESS_COARSE_LOCATION},
                                Constants.REQUEST_START_BAIDU_TUISONG_DODE);

                        ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this,
                                Manifest.permission.READ_PHONE_STATE);

                        ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this,
                                Manifest.permission.WRITE_SETTINGS);

                        ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION);
                    }


                } else {
                    Log.i("zalrivex", "网络连接断开...");
                    MyConst.showToast(ActivityMain.this, "当前网络不可用");
                    // Other code can read this static flag to see that the last broadcast reported
                    // no usable network.
                    IsConnectToNetwork = false;
                }
            }
        }
    };
    /////////////////////////////监听网络状态end////////////////////////

    @Override
    protected void onResume() {
        // Resume and pause notices go to both the JPush and Tencent statistics SDKs, matched in
        // onPause.
        super.onResume();
        JPushInterface.onResume(ActivityMain.this);
        StatService.onResume(ActivityMain.this);

        // A pending target is applied once and then cleared. isRefresh clears the current
        // WebView's cache before switching, but the switch itself always passes false.
        if (onNewIntent != null) {
            String target = onNewIntent.getStringExtra("target");
            boolean isRefresh = onNewIntent.getBooleanExtra("isRefresh", false);

            Log.i("zalrivex", "ActivityMain onResume target:" + target);

            if (!TextUtils.isEmpty(target)) {
                if (isRefresh) {
                    GetCurrentWebView().clearCache(true);
                }
                SwitchByTarget(target, false);
            }
            onNewIntent = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(ActivityMain.this);
        StatService.onPause(ActivityMain.this);
    }

    @Override
    protected void onDestroy() {
        // Releases the QQ client, unregisters the receiver, stops GPS and both chat services, and
        // drops queued handler messages so a timeout or upload message cannot run after teardown;
        // System.exit(0) then ends the whole process after super.onDestroy.
        if (mTencent != null) {
            mTencent.releaseResource();
        }

        unregisterReceiver(mReceiver);

        GPSHandler.Instance.StopGpsListen(this);

        Intent chatIntent = new Intent(ActivityMain.this, ChatService.class);
        stopService(chatIntent);

        Intent buddyIntent = new Intent(ActivityMain.this, BuddyService.class);
        stopService(buddyIntent);

        //清空所有未处理的消息
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();

        System.exit(0);
    }
}
