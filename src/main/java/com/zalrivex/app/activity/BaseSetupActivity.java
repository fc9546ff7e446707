/*
 * Hosts a web page in a WebView and links it to native features. onCreate inflates the layout
 * chosen by loadViewId, configures the WebView and its clients, reads the url, title, header
 * colour and refresh flag from the launching Intent, and calls loadUrl. When a link is clicked,
 * CMBKeyboardFunc sees it first, then MyConst.DoActionWithApi; otherwise the link is reloaded in
 * place with the user's token. onActivityResult receives camera, gallery, crop, preview, scan,
 * popup and payment results. Image results end in startUploadThread, which reports to myHandler on
 * the main thread with messages 11 and 12.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmb.pb.util.CMBKeyboardFunc;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.bean.ShareObject;
import com.zalrivex.app.bean.UploadImageObject;
import com.zalrivex.app.customview.MyProgressDialog;
import com.zalrivex.app.customview.SelectPicPopupWindow;
import com.zalrivex.app.helper.IApiHandler;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.o2o.community.ht.custom.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseSetupActivity extends Activity implements IApiHandler {

	TextView txtHtmlTitle;
	ImageView imageBack;
	RelativeLayout llHeader;
	WebView mainWebView;
	/**
	 * Each load passes this through MyConst.CreateLink with AppUserInfo.Instance.TokenId, and
	 * shouldOverrideUrlLoading replaces it on each in-place navigation, so RefreshCurrentWebView
	 * reloads the latest page.
	 */
	String mainUrl = "";
	/**
	 * onCreate overwrites this with the Intent extra, so it is null when the launcher does not set
	 * one; btnBackHandle hands it back to the caller.
	 */
	String isRefreshWhenBack = "1";// 在返回上一页是否刷新
	/**
	 * The layout returned by loadViewId; the header fields are looked up and used only when this
	 * equals R.layout.activity_navi_header, and otherwise they stay null.
	 */
	private int viewId;
	/**
	 * Created by the first loadUrl call and reused afterwards; onPageFinished dismisses it.
	 */
	private MyProgressDialog dialog;
	/**
	 * A non-null value marks that full-screen video is showing; onKeyDown and onHideCustomView
	 * test it, and myCallback is kept with it so the view can be released later.
	 */
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallback = null;
	/**
	 * Inflated on the first request and then reused.
	 */
	private View xprogressvideo;
	private FrameLayout fl_fullView;
	private MyWebChromeClient chromeClient;
	/**
	 * Set in shouldOverrideUrlLoading when CMBKeyboardFunc claims a URL and never cleared, so
	 * every later onPause skips mainWebView.onPause().
	 */
	private boolean cmbPayment = false;//是否是招行快捷支付，若是，不需要暂停WebView
	/**
	 * Shown by message 11 and dismissed by message 12 in myHandler.
	 */
	public ProgressDialog dialogForUpload;
	@Override
	public WebView GetCurrentWebView() {
		return mainWebView;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadViewId must return a layout that contains wv_navigate and fl_fullView, since both
        // are used below without null checks.
        viewId = loadViewId();
        setContentView(viewId);
        if (viewId == R.layout.activity_navi_header) {
        	txtHtmlTitle = (TextView) findViewById(R.id.txtHtmlTitle);
        	imageBack = (ImageView) findViewById(R.id.imageBack);
        	llHeader = (RelativeLayout) findViewById(R.id.llHeader);
        	imageBack.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			btnBackHandle();
        		}
        	});
		}
        mainWebView = (WebView) findViewById(R.id.wv_navigate);
        fl_fullView = (FrameLayout) findViewById(R.id.fl_fullView);

        StatService.bindJSInterface(this, mainWebView); // 百度统计

		mainWebView.setBackgroundColor(Color.TRANSPARENT);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.getSettings().setDomStorageEnabled(true);//开启 dom storage API 功能

		// 设置不缓存表单数据
		mainWebView.getSettings().setSaveFormData(false);

		// 设置不保存密码数据
		mainWebView.getSettings().setSavePassword(false);

		mainWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mainWebView.getSettings().setUseWideViewPort(false);
		mainWebView.getSettings().setBuiltInZoomControls(true);// 设置内置的缩放控件
		mainWebView.getSettings().setLoadWithOverviewMode(true);// 设置自适应屏幕
		mainWebView.getSettings().setSupportMultipleWindows(true);
		mainWebView.getSettings().setSupportZoom(false);// 不支持缩放
		mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开窗口
		
		// 不使用缓存
		mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		chromeClient = new MyWebChromeClient();
		mainWebView.setWebChromeClient(chromeClient);

		mainWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				CMBKeyboardFunc kbFunc = new CMBKeyboardFunc(BaseSetupActivity.this); 
				if (!kbFunc.HandleUrlCall(view, url)) {
					// Shows the header again in case loadErrorPage hid it.
					if (viewId == R.layout.activity_navi_header) {
						llHeader.setVisibility(View.VISIBLE);
					}
					if (MyConst.DoActionWithApi(BaseSetupActivity.this, url)) {
						Log.i("zalrivex", "BaseSetupActivity 程序处理跳转...");
					} else {
						Log.i("zalrivex", "BaseSetupActivity 浏览器处理跳转...");
						mainUrl = MyConst.CreateLink(url, AppUserInfo.Instance.TokenId);
						loadUrl();
					}
				} else {//招行快捷支付，此处不能暂停WebView
					cmbPayment = true;
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with the local missing page.
				loadErrorPage();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (dialog!= null) {
					dialog.dismiss();
				}
			}
		});

        Intent intent = getIntent();
        // Read only after both clients are installed, so the first load below already goes through
        // them.
        mainUrl = intent.getStringExtra("url");
		Log.i("zalrivex", "BaseSetupActivity mainUrl：" + mainUrl);
        isRefreshWhenBack = intent.getStringExtra("isRefreshWhenBack");
        if (viewId == R.layout.activity_navi_header) {
        	txtHtmlTitle.setText(intent.getStringExtra("title"));
        	String headerColor = intent.getStringExtra("headerColor");
        	if (!TextUtils.isEmpty(headerColor)) {
        		// headerColor must be a string that Color.parseColor accepts, such as "#FF3300".
        		llHeader.setBackgroundColor(Color.parseColor(headerColor));
        	}
		}
        loadUrl();
    }
    /**
     * Shows the progress dialog, creating it on first use, then loads mainUrl with the token
     * added; onPageFinished closes the dialog.
     */
    private  void  loadUrl() {
    	if (dialog== null) {
        	dialog = new MyProgressDialog(this, R.style.dialog);
        	dialog.show();
		} else {
			Log.i("zalrivex", "显示加载进度圈...");
			dialog.show();
		}
    	mainWebView.loadUrl(MyConst.CreateLink(mainUrl, AppUserInfo.Instance.TokenId));
    }
    /**
     * Turns JS alerts into toasts, moves HTML5 full-screen video into fl_fullView in landscape,
     * and sends pages opened as new windows back into mainWebView.
     */
    public class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			if (message!= null) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			// Cancelling the result right away lets the page's alert() return without a native
			// dialog.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			//设置全屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			// 通过setRequestedOrientation()来固定横竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//  ActivityInfo 强制横屏
			
	        mainWebView.setVisibility(View.INVISIBLE);  

	        if(myView != null){  
	            callback.onCustomViewHidden();  
	            return;  
	        }

	        fl_fullView.addView(view);  
	        myView = view;  
	        myCallback = callback;  
	        fl_fullView.setVisibility(View.VISIBLE);
	        if (llHeader!= null) {
	        	llHeader.setVisibility(View.GONE);
			}
		}

		@Override
		public void onHideCustomView() {
			if(myView == null) return;  
	            
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//  ActivityInfo 强制竖屏
	        myView.setVisibility(View.GONE);  
	        fl_fullView.removeView(myView);  
	        myView = null;  
	        fl_fullView.setVisibility(View.GONE);  
	        myCallback.onCustomViewHidden();  
	        mainWebView.setVisibility(View.VISIBLE);
	        if (llHeader!= null) {
	        	llHeader.setVisibility(View.VISIBLE);
	        } 
		}

		@Override
		public View getVideoLoadingProgressView() {	
			if (xprogressvideo==null)  
	        {  
			xprogressvideo=View.inflate(getApplicationContext(), R.layout.video_loading_progress, null);  
	        }
			return xprogressvideo;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// 步骤2：新建一个WebView
			WebView newWebView = new WebView(view.getContext());  
            newWebView.setWebViewClient(new WebViewClient() {  
                @Override  
                public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                	// 步骤3. 跳转的目标的URL在这里WebView有侦测
                    mainWebView.loadUrl(url);  
                    return true;  
                }  
            });
            
            // 4. 把新创建的WebView设置到消息对象WebViewTransport里，调用这个消息通知接口的发送者从消息对象里获取之前设置的WebView对象。
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;  
            transport.setWebView(newWebView);  
            // Sending the message back is what makes the engine adopt newWebView.
            resultMsg.sendToTarget(); 
            
            return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {//加载进度
			Log.i("zalrivex", "BaseSetupActivity onProgressChanged 加载进度：" + newProgress + "%");
		}
	}
    /**
     * Returns RESULT_OK with isRefreshWhenBack and closes the activity; a receiver such as
     * onActivityResult below reloads only when the value is "1".
     */
    public void btnBackHandle() {
		Intent intent = new Intent();
		intent.putExtra("isRefreshWhenBack", isRefreshWhenBack);
		Log.i("zalrivex", "是否刷新" + isRefreshWhenBack);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
    /**
     * Called once, at the start of onCreate, before any view exists.
     */
    public abstract int loadViewId();
    
    @Override
	public void RefreshCurrentWebView() {
		loadUrl();
	}
    /**
     * Hides the header so the local page fills the screen; the next link click shows it again.
     */
    private void loadErrorPage() {
    	// 加载本地错误页面
    	if (viewId == R.layout.activity_navi_header) {
        	llHeader.setVisibility(View.GONE);
		}
    	String errorPath = "file://" + MyConst.GetLocalPath(BaseSetupActivity.this, MyConst.MissingPath, MyConst.MissingPage);
		mainWebView.loadUrl(errorPath);
    }
    /**
     * Kept in a field because itemlistener reads menuWindow.so when a share item is tapped.
     */
    SelectPicPopupWindow menuWindow;
	@Override
	public void ShowShareDialog(ShareObject so) {
		menuWindow = new SelectPicPopupWindow(BaseSetupActivity.this, itemlistener);
		menuWindow.so = so;
		menuWindow.showAtLocation((View) findViewById(R.id.wv_navigate), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	/**
	 * Closes the popup first, then passes the tapped view and the stored ShareObject to
	 * MyConst.DoActionWithShare.
	 */
	private AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			menuWindow.dismiss();
			MyConst.DoActionWithShare(view, BaseSetupActivity.this, menuWindow.so);
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == Constants.REQUEST_CAMMER_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			MyConst.SelectImageFromCamery(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK passes, except for the payment request, which passes either way so that
		// failures reach the fail page; super.onActivityResult sits inside the same check.
		if (resultCode == RESULT_OK || requestCode == Constants.REQUEST_BESTPAY_BACK) {
			// The photo at picPath is rewritten in place as JPEG quality 40; isCut 0 opens the
			// preview, and any other value opens cropping.
			if (requestCode == Constants.REQUEST_ASK_CAMERA) {	
				File full = new File(UploadImageObject.Instance.picPath);
				Bitmap bm = BitmapFactory.decodeFile(UploadImageObject.Instance.picPath);
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(UploadImageObject.Instance.picPath));
					bm.compress(Bitmap.CompressFormat.JPEG, 40, bos);
					bos.flush();
					bos.close();
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
					}
				} catch (Exception e) {
					Log.e("zalrivex", e.getMessage());
				}
				if (UploadImageObject.Instance.isCut == 0) {
					MyConst.startPhotoPreview(BaseSetupActivity.this);
				} else {
					MyConst.startPhotoZoom(BaseSetupActivity.this, Uri.fromFile(full));	
				}
			} else if (requestCode == Constants.REQUEST_ASK_GALLERY) {
				// The chosen picture is recompressed into picPath at quality 40, so later steps
				// read the same file the camera path writes. Cropping runs only when isCut is
				// exactly 1, so with isCut 2 a camera photo is cropped but a gallery photo is
				// previewed.
				Uri uri = data.getData();
				try {
					Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(UploadImageObject.Instance.picPath));
					bm.compress(Bitmap.CompressFormat.JPEG, 40, bos);
					bos.flush();
					bos.close();
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
					}
				} catch (Exception e) {
					Log.e("zalrivex", e.getMessage());
				}
				if (UploadImageObject.Instance.isCut == 1) {
					MyConst.startPhotoZoom(BaseSetupActivity.this, data.getData());
				} else {
					MyConst.startPhotoPreview(BaseSetupActivity.this);
				}
			} else if (requestCode == Constants.REQUEST_ASK_CROP) {
				// The cropped bitmap from the "data" extra is saved to picPath at quality 100
				// before the upload; preview also leads straight to upload.
				Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
				File f = new File(UploadImageObject.Instance.picPath);
				 try {
			            FileOutputStream fOut = new FileOutputStream(f);
			            photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);   
			            fOut.flush();   
			            fOut.close();   
			        } catch (IOException e) {  
			        	Log.e("zalrivex", e.getMessage());   
			        }
			        if (photo != null && !photo.isRecycled()) {
			        	photo.recycle();
			        }
				startUploadThread();				
			} else if (requestCode == Constants.REQUEST_ASK_IMAGEPREVIEW) {
				startUploadThread();
			} else if (requestCode == Constants.REQUEST_SCANCODE) {
				MyConst.HandleWithScanCode(this, data);
			} else if (requestCode == Constants.REQUEST_POPUP_TYPE_NOHEADER) {
				String params = data.getStringExtra("params");
				if (params != null && !"".equals(params)) {
					MyConst.CloseWindowCallback(this, params);
				}
				String isFresh = data.getStringExtra("isRefreshWhenBack");
				// Reloads only when the popup returned exactly "1".
				if (isFresh != null && "1".equals(isFresh) && mainWebView != null) {
					mainWebView.reload();//刷新
				}
			} else if (requestCode == Constants.REQUEST_POPUP_TYPE_WITHHEADER) {
				String params = data.getStringExtra("params");
				if (params != null && !"".equals(params)) {
					MyConst.CloseWindowCallback(this, params);
				}
			} else if (requestCode == Constants.REQUEST_BESTPAY_BACK) {
				// Success and failure each load a fixed result page into the current WebView.
				if (resultCode == RESULT_OK) {  
					Log.i("zalrivex", "支付成功：" + data.getExtras().getString("result"));
					GetCurrentWebView().loadUrl(Constants.BESTPAY_SUCCESS_URL);
				} else { 
					Log.i("zalrivex", "支付失败：" + resultCode + "," + (data != null ? data.getStringExtra("result") : null));
					GetCurrentWebView().loadUrl(Constants.BESTPAY_FAIL_URL);
				} 
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Runs on the looper of the thread that creates the activity, so pool threads post UI work
	 * here: 0 finishes, 11 shows the upload dialog, and 12 closes it and passes the result to the
	 * page.
	 */
	Handler myHandler = new Handler() { 
        public void handleMessage(Message msg) { 
            switch (msg.what) {
	            case 0:
	            	finish();
	            	break;
				case 11://开始
					dialogForUpload = ProgressDialog.show(BaseSetupActivity.this, null, "文件上传中，请稍候！");
					break;
				case 12:
					// If dismiss throws, the error is logged and the page still receives the
					// result.
					try {
						dialogForUpload.dismiss();
					} catch (Exception e) {
						Log.e("zalrivex", e.getMessage());
					}
					MyConst.SendImageInfoToWebPage(BaseSetupActivity.this);
					break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * On a pool thread it posts 11, uploads picPath to httpUrl synchronously, stores the response
     * in UploadImageObject.Instance.resultForUploadImage, and only then posts 12, so the handler
     * runs after the result is set.
     */
    public void startUploadThread() {
    	MyPoolThreadManager.getInstance().execute(new Runnable() {
    		@Override
    		public void run() {
    			Message message = new Message();
    			message.what = 11;
    			myHandler.sendMessage(message);
    			File file = new File(UploadImageObject.Instance.picPath);
    			String result = MyConst.uploadFile(file, UploadImageObject.Instance.httpUrl);  
				UploadImageObject.Instance.resultForUploadImage = result;
				Message message1 = new Message();
    			message1.what = 12;
    			myHandler.sendMessage(message1);
    		}
    	});
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.i("zalrivex", "当前屏幕的方向：" + newConfig.orientation);// 竖屏1,横屏2
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag = false;
    	if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回键
    		if (mainWebView != null) {
    			if (myView!= null) {// 忽略视频播放时的返回事件
    				chromeClient.onHideCustomView();
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
				} else {
					if (mainWebView.canGoBack()) {
	    				Log.i("zalrivex", "go back...");
	    				mainWebView.goBack();
	    			} else {
	    				Log.i("zalrivex", "btnBackHandle...");
	    				btnBackHandle();
	    			}
				}
			} else {
				Log.i("zalrivex", "finish......");
				finish();
			}
    		flag = true;
    	} else {
    		flag = super.onKeyDown(keyCode, event);
    	}
    	return flag;
    }
    /*******************推送SDK*****************/
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        StatService.onResume(this);//百度统计
        mainWebView.onResume();
        // Forces portrait unless landscape was requested, so a resume during full-screen video
        // keeps landscape.
        if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE!= getRequestedOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		}
    }
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        StatService.onPause(this);//百度统计
        // Skips pausing the WebView once a CMB payment URL has been handled.
        if (!cmbPayment) {
        	mainWebView.onPause();
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any load in progress before destroying the WebView.
		mainWebView.stopLoading();
		mainWebView.destroy();
	}
}
