/*
 * Shows one web page in a pull-to-refresh WebView for the main activity, adding the user's token
 * to same-site URLs and clearing the WebView cache when a page's last refresh is too old. The
 * activity must call SetMainActivity and SetUrl before createView, which builds the views and
 * installs the clients; refreshWebContent or loadUrl then load mainUrl. mainUrl follows the user's
 * navigation while basicUrl keeps the start address, so a user refresh returns there and WvGoBack
 * stops there. Refresh times stored per URL in preferences are shared by loadUrl and the
 * pull-to-refresh listener.
 */
package com.zalrivex.app.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.customview.MyProgressDialog;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.utils.CustomDialogUtils;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.o2o.community.ht.custom.R;

@SuppressLint("SetJavaScriptEnabled")
public class BaseFragment extends Fragment {
	/**
	 * Limits the first-use dialog to one showing per fragment instance, even though onPageFinished
	 * runs for every page.
	 */
	boolean newFlag = true;
	private ActivityMain mainActivity;

	private String basicUrl; // 基础网址

	private String mainUrl; // 要在此页面刷新的网址;
	private PullToRefreshWebView pwv;

	public WebView mainWebView; // 内容浏览器;

	public MyProgressDialog dialog; // 网页载入进度提示;

	private String title;
	private int iconId;

	public boolean isNeedNetwork = true;

	public void SetMainActivity(ActivityMain activity) {
		mainActivity = activity;
	}

	public void SetUrl(String url) {
		mainUrl = url;
		basicUrl = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * isNeedloadUrl is never set false in this class, so the check in refreshWebContent always
	 * passes; isFirstloadUrl only records that a load has been asked for.
	 */
	private boolean isFirstloadUrl = true;
	private boolean isNeedloadUrl = true;

	// 刷新网页内容；userClick为true时回到基础网址
	public void refreshWebContent(boolean userClick) {
		if (userClick)
			mainUrl = basicUrl;

		Log.i("zalrivex", "refreshWebContent........第二步");

		// Because isNeedloadUrl stays true, every call reaches loadUrl, which reloads mainUrl even
		// when the page is already shown.
		if (isFirstloadUrl || isNeedloadUrl) {
			isFirstloadUrl = false;

			loadUrl();
		}
	}

	public void reloadCurrentWebContent() {
		if (mainWebView != null) {
			mainWebView.clearCache(true);
			// Reloading keeps the current page when it already matches mainUrl; otherwise mainUrl
			// is loaded fresh after the cache clear.
			if (mainUrl.equals(mainWebView.getUrl()))
				mainWebView.reload();
			else
				mainWebView.loadUrl(mainUrl);
		}
	}

	private FrameLayout fl_fullView;
	private View xprogressvideo; // 播放视频使用。
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallback = null;

	private TextView tv_refresh;
	private RelativeLayout rl_error_page;

	// 创建表层布局和初始化数据
	public View createView() {
		Log.i("zalrivex", "创建布局。。。");

		// Inflating with mainActivity as context means SetMainActivity must run before createView.
		View view = View.inflate(mainActivity, R.layout.fragment_base, null);
		pwv = (PullToRefreshWebView) view.findViewById(R.id.wv_navigate);
		rl_error_page = (RelativeLayout) view.findViewById(R.id.rl_error_page);
		tv_refresh = (TextView) view.findViewById(R.id.tv_refresh);

		tv_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the WebView and error page while retrying; onPageFinished makes the
				// WebView visible again and dismisses the dialog.
				dialog.show();
				mainWebView.setVisibility(View.GONE);
				rl_error_page.setVisibility(View.GONE);

				mainWebView.reload();
			}

		});

		mainWebView = pwv.getRefreshableView();
		mainWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		pwv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				if (ActivityMain.IsConnectToNetwork) {
					mainWebView.clearCache(true);
					if (mainUrl.equals(mainWebView.getUrl())) {
						mainWebView.reload();
					} else {
						mainWebView.loadUrl(mainUrl);
					}
					// Stores this refresh time under mainUrl, so loadUrl's expiry check counts
					// from the last pull-to-refresh.
					PreferenceUtils.putLong(mainActivity, mainUrl, System.currentTimeMillis());
				} else {
					// Offline, no load starts, so the spinner must be stopped here or it would
					// keep spinning.
					pwv.onRefreshComplete();

					MyConst.showToast(mainActivity, "当前网络不可用");
				}
			}
		});

		fl_fullView = (FrameLayout) view.findViewById(R.id.fl_fullView);

		StatService.bindJSInterface(mainActivity, mainWebView);

		mainWebView.getSettings().setJavaScriptEnabled(true);
		// 不保存表单数据
		mainWebView.getSettings().setSaveFormData(false);
		// 启用DOM存储
		mainWebView.getSettings().setDomStorageEnabled(true);
		// 不保存密码
		mainWebView.getSettings().setSavePassword(false);
		// 窄列布局
		mainWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 不使用宽视口
		mainWebView.getSettings().setUseWideViewPort(false);
		// 显示缩放栏
		mainWebView.getSettings().setBuiltInZoomControls(true);
		// 自适应屏幕
		mainWebView.getSettings().setLoadWithOverviewMode(true);

		mainWebView.getSettings().setSupportMultipleWindows(true);
		mainWebView.getSettings().setSupportZoom(false);

		mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Cached pages are used even when stale in this mode, which is why loadUrl and the refresh
		// paths clear the cache themselves.
		mainWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mainWebView.getSettings().setAllowFileAccessFromFileURLs(true);

		mainWebView.setWebChromeClient(new MyWebChromeClient());

		mainWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("zalrivex", "BaseFragment onPageStarted：" + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("zalrivex", "BaseFragment shouldOverrideUrlLoading：" + url);
				// A URL containing "tel:" keeps true and returns at once, so the WebView never
				// loads it and nothing else is done here.
				boolean result = true;

				if (url.indexOf("tel:") < 0) {
					if (MyConst.DoActionWithApi(mainActivity, url)) {
						Log.i("zalrivex", "程序处理跳转...");
						result = true;
					} else {
						// Unless the link ends with MyConst.MissingPage, mainUrl becomes the
						// tokenized link, so a later refreshWebContent(false) or
						// reloadCurrentWebContent reloads it; returning false lets the WebView
						// load the link itself.
						if (!url.endsWith(MyConst.MissingPage)) {
							mainUrl = linkWithToken(url);
						}

						Log.i("zalrivex", "浏览处理跳转...");
						result = false;
					}
				}

				return result;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i("zalrivex", "BaseFragment onReceivedError：" + "errorCode：" + errorCode + "," + "description：" + description
						+ "," + "failingUrl：" + failingUrl);

				// Only shows the error overlay; the retry text view's click listener reloads the
				// page.
				rl_error_page.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mainWebView.setVisibility(View.VISIBLE);

				Log.i("zalrivex", "BaseFragment onPageFinished：" + url);
				pwv.onRefreshComplete();

				if (dialog != null) {
					dialog.dismiss();
				}

				// The first page to finish also hides the activity's splash image.
				if (mainActivity.iv_splash.getVisibility() != View.GONE) {
					mainActivity.iv_splash.setVisibility(View.GONE);
				}
				// The preference "isNew" defaults to true, so the first-use dialog shows unless
				// another part of the app has stored false.
				if (PreferenceUtils.getBoolean(mainActivity, "isNew", true)) {
					if (newFlag) {
						CustomDialogUtils.getNewDialog(mainActivity);

						newFlag = false;
					}
				}
			}
		});

		return view;
	}

	/**
	 * 载入当前网址
	 */
	public void loadUrl() {
		if (mainWebView != null) {
			Log.i("zalrivex", "loadUrl....第三步");
			// The dialog is created once and reused; its first showing is skipped when the
			// activity's loadingFlag is "true", and cancelling it stops the page load.
			if (dialog == null) {
				dialog = new MyProgressDialog(mainActivity, R.style.dialog);
				if (!"true".equals(mainActivity.loadingFlag)) {
					dialog.show();
				}
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						mainWebView.stopLoading();
					}
				});
			} else {
				// 如果dialog已经存在，则恢复载入状态;
				dialog.show();
			}

			// Resetting the flag means every later load shows the dialog.
			mainActivity.loadingFlag = "false";

			if (ActivityMain.IsConnectToNetwork) {
				String tempUrl = linkWithToken(mainUrl);

				// 用于判断是否过期，如果过期则刷新;
				long timeStamp = PreferenceUtils.getLong(mainActivity, "TimeStamp", 1 * 30 * 60 * 1000);
				// The refresh time is keyed by mainUrl without the token, the same key onRefresh
				// writes.
				long lastTime = PreferenceUtils.getLong(mainActivity, mainUrl, 0);
				long currentTime = System.currentTimeMillis();
				Log.i("zalrivex", "上次刷新时间lastTime:" + lastTime + ",当前时间currentTime:" + currentTime + ",过期时间timeStamp:" + timeStamp);
				// Clear the cache when the last recorded refresh is older than timeStamp. With the
				// default of 30 * 60 * 1000 = 1,800,000 ms, a refresh 40 minutes ago (2,400,000
				// ms) triggers it. A URL with no stored time reads 0, so it always matches.
				if ((currentTime - lastTime) > timeStamp || currentTime == lastTime) {
					Log.i("zalrivex", "过期了，当前URL" + mainWebView.getUrl());
					mainWebView.clearCache(true);
					PreferenceUtils.putLong(mainActivity, mainUrl, System.currentTimeMillis());
				}

				mainWebView.loadUrl(tempUrl);
			} else {
				// Offline, the cache is kept and not checked for expiry, so under
				// LOAD_CACHE_ELSE_NETWORK a cached copy of the page can still be shown.
				String tempUrl = linkWithToken(mainUrl);
				mainWebView.loadUrl(tempUrl);
			}
		}
	}

	// 仅对基础网址所在站点的网址附加用户令牌
	private String linkWithToken(String url) {
		if (url == null) {
			return null;
		}
		// A URL gets the token when it starts with basicUrl or has the same host, ignoring case; a
		// link to another host is returned unchanged, and a null basicUrl gives a null baseHost,
		// so only the prefix test could match.
		String host = Uri.parse(url).getHost();
		String baseHost = basicUrl == null ? null : Uri.parse(basicUrl).getHost();
		if ((basicUrl != null && url.startsWith(basicUrl)) || (host != null && host.equalsIgnoreCase(baseHost))) {
			return MyConst.CreateLink(url, AppUserInfo.Instance.TokenId);
		}
		return url;
	}

	/**
	 * 执行网页返回<br/>
	 * 
	 * @return 如果处理了返回操作，则返回true;否则返回false;
	 */
	public boolean WvGoBack() {

		boolean result = false;
		// Returns false while the page is under basicUrl, leaving the back key to the caller;
		// elsewhere it steps back through WebView history, or returns false when there is none.
		if (!TextUtils.isEmpty(mainWebView.getUrl()) && mainWebView.getUrl().startsWith(basicUrl)) {
			Log.i("zalrivex", "mainUrl：" + mainUrl + "basicUrl：" + basicUrl + "mainWebView.getUrl()：" + mainWebView.getUrl());

			return false;
		} else if (mainWebView.canGoBack()) {
			mainWebView.goBack();
			result = true;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(this);

		mainWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		StatService.onPause(this);

		mainWebView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After this the WebView cannot be used, so no load or lifecycle call may reach it.
		mainWebView.destroy();
	}

	/* 设置一个WebChromeClient */

	public class MyWebChromeClient extends WebChromeClient
	{
		/*
		 * 加载进度有变化时触发
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		/**
		 * onJsAlert 截获alert网页内提示框，以Toast显示并自行处理;
		 */
		@Override
		@JavascriptInterface
		public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
			if (message != null) {
				Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			// Cancelling closes the page's alert at once so its script continues, and returning
			// true stops the WebView from showing its own dialog.
			result.cancel();
			return true;
		}

		/**
		 * 其中onJsConfirm截获confirm网页内提示框 返回false交给webkit内核自行处理；返回true自行处理
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Confirm and prompt are left to the default WebView handling.
			return super.onJsConfirm(view, url, message, result);
		}

		/**
		 * 其中onJsPrompt截获prompt网页内提示框 返回false交给webkit内核自行处理；返回true自行处理 默认显示为webkit输入框
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		/*--------------------------视频播放管理-----------------------------*/

		/**
		 * 播放网络视频时全屏会被调用的方法
		 */
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// 设置全屏
			mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 横屏
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			// The window flags, orientation and hidden WebView are applied before the check below,
			// so they take effect even when a second request is refused.
			mainWebView.setVisibility(View.INVISIBLE);
			// 如果一个视图已经存在，则立即结束新的全屏请求
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// myView and myCallback stay set until onHideCustomView, which uses them to remove the
			// view and notify the page.
			fl_fullView.addView(view);
			myView = view;
			myCallback = callback;
			fl_fullView.setVisibility(View.VISIBLE);
		}

		/**
		 * 视频播放退出全屏会被调用的
		 */
		@Override
		public void onHideCustomView() {
			// The null check makes repeated hide calls do nothing after the first.
			if (myView != null) {
				// 不显示全屏
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// 竖屏
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				myView.setVisibility(View.GONE);
				fl_fullView.removeView(myView);
				myView = null;
				fl_fullView.setVisibility(View.GONE);
				// The page is told the custom view is gone only after it has been removed from the
				// frame.
				myCallback.onCustomViewHidden();

				mainWebView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 视频加载时进程loading
		 */
		@Override
		public View getVideoLoadingProgressView() {
			// The progress view is inflated once and the same view is returned on later calls.
			if (xprogressvideo == null) {
				LayoutInflater inflater = LayoutInflater.from(mainActivity.getApplicationContext());
				xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
			}
			return xprogressvideo;
		}
	}
}
