/*
 * Sets up process-wide behaviour at startup: the application context is kept in a static field for
 * getContext, a default uncaught-exception handler is installed, JPush is initialised with debug
 * mode on, and activity lifecycle callbacks are registered. Each time an activity starts, the time
 * since ActivitySplash.date is checked. Past 30 minutes, login2webview loads the configured login
 * link with the stored user name and password in a hidden WebView attached to that activity. That
 * date is only read here and never reset, so once the gap is over 30 minutes every later start
 * repeats the login. Crashes and writeLog calls both append timestamped entries to errorLog.log
 * under UiUtils.getSdcardPackagePath(). After a crash, the chat and buddy services are also
 * stopped and the process is killed.
 */
package com.zalrivex.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.UiUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class MainApplication extends Application {
    /**
     * Assigned first thing in onCreate so that getContext and the crash handler's service intents
     * have a context; it stays null until then.
     */
    private static Context context;
    public static final String TAG = "zalrivex";
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        context = getApplicationContext();
        // Installed before super.onCreate and the JPush calls, so a crash during those steps is
        // also logged.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        super.onCreate();



        JPushInterface.setDebugMode(true);

        JPushInterface.init(MainApplication.this.getApplicationContext());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                // The reference time comes from the splash screen; while it is null, no re-login
                // is tried.
                final Date time = ActivitySplash.date;
                if(time != null) {
                    endTime = new Date();
                    Long sTime = time.getTime();
                    Long eTime = endTime.getTime();
                    // 30 minutes in milliseconds: 1000 × 60 × 30 = 1,800,000. Example: a splash
                    // time of 10:00:00 and a start at 10:31:00 give a gap of 1,860,000 ms, which
                    // is over the limit, so login2webview runs.
                    long timeCache = 1000 * 60 * 30;
                    if(eTime - sTime > timeCache) {
                        login2webview(activity);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.i(TAG, activity.getLocalClassName() + " onActivityDestroyed...");

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.i(TAG, activity.getLocalClassName() + " onActivityCreated...");
            }
        });
    }
    /**
     * Written only by onActivityStarted. It holds the most recent start time.
     */
    private Date endTime;

    /**
     * Every crash ends in a process kill, whether logging and stopping the services succeed or
     * throw into the catch block, so the handler that was in place before never receives the
     * exception.
     */
    private class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

        @Override
        public void uncaughtException(Thread t, Throwable e){
            try {
                File errerLog = new File(UiUtils.getSdcardPackagePath() + "/errorLog.log");
                FileWriter fw = new FileWriter(errerLog, true);
                fw.write("\n\n" + UiUtils.getTimestamp() + "\n");
                PrintWriter pw = new PrintWriter(fw);
                e.printStackTrace(pw);
                fw.close();
                pw.close();
                Intent durtyIntent = new Intent(context, ChatService.class);
                stopService(durtyIntent);
                durtyIntent = new Intent(context, BuddyService.class);
                stopService(durtyIntent);
                catheUnhanldeCatch();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                catheUnhanldeCatch();
            }
        }
    }
    /**
     * Appends a timestamp line, then logInfo, then the stack trace of ex when it is non-null, to
     * the same file the crash handler uses. An IOException while opening or writing is only
     * printed, and the finally block closes whichever writers were created.
     */
    public static void writeLog(String logInfo, Exception ex){
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            File errerLog = new File(UiUtils.getSdcardPackagePath() + "/errorLog.log");
            fw = new FileWriter(errerLog, true);
            fw.write("\n\n" + UiUtils.getTimestamp() + "\n");
            fw.write("\n\n" + logInfo + "\n");
            if(ex != null) {
                pw = new PrintWriter(fw);
                ex.printStackTrace(pw);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(fw != null) {
                try {
                    fw.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Runs only when a login link is configured and a user name is stored. The query string starts
     * with '&' if the link already has a '?', otherwise with '?'. The URI-encoded userName and
     * userPass follow. Example: a link ending '/login' and user 'a b' become
     * '/login?userName=a%20b&userPass=...'. The WebView is added to the activity's content with
     * GONE visibility, so the page loads without being shown.
     */
    private void login2webview(Activity activity) {

        Log.i(TAG, "login2webview.............start............");

        if(ConfigSet.Instance.AppLoginLink != null && ConfigSet.Instance.AppLoginLink.length() > 0 && AppUserInfo.Instance.UserName.length() > 0){

            String LoginUrl = ConfigSet.Instance.AppLoginLink;

            if(LoginUrl.contains("?")){
                LoginUrl += "&";
            }else{
                LoginUrl += "?";
            }
            LoginUrl += "userName=" + Uri.encode(AppUserInfo.Instance.UserName);
            LoginUrl += "&userPass=" + Uri.encode(AppUserInfo.Instance.Password);
            Log.i("Tag",  "ConfigSet.Instance.AppLoginLink：" + ConfigSet.Instance.AppLoginLink);

            WebView webView = new WebView(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            webView.setVisibility(View.GONE);
            activity.addContentView(webView, params);
            Log.i(TAG, "login2webview............." + ConfigSet.Instance.AppLoginLink);
            webView.loadUrl(LoginUrl);
        }
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Ends the process at once, so the app does not go on running after the crash.
     */
    private void catheUnhanldeCatch() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
