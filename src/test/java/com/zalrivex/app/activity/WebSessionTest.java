/*
 * Covers two process-wide behaviours. The first is signing the stored user in again when a screen
 * starts long after the splash. The second is the crash handler writing uncaught exceptions to a
 * log file. ActivitySplash.date is moved back by a chosen number of minutes, and ActivityGuide's
 * content view is then checked for an extra hidden login WebView.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.utils.UiUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebSessionTest {

    @After
    public void reset() {
        // These statics are set by the tests and are reset so their values do not reach other
        // tests.
        ActivitySplash.date = null;
        AppUserInfo.Instance = new AppUserInfo();
        ConfigSet.Instance = new ConfigSet();
    }

    private ViewGroup contentOfGuideStartedAfterMinutes(int minutes) {
        // 1000L makes the product a long. For example, 31 minutes is 31 * 60 = 1860, which becomes
        // 1,860,000 ms back from now.
        ActivitySplash.date = new Date(System.currentTimeMillis() - minutes * 60 * 1000L);
        return (ViewGroup) Robolectric.buildActivity(ActivityGuide.class).setup().get().findViewById(android.R.id.content);
    }

    @Test
    public void activityStartedAfterThirtyMinutesSignsStoredUserInAgain() {
        ConfigSet.Instance = new ConfigSet();
        ConfigSet.Instance.AppLoginLink = "http://files.example:9098/login.html";
        AppUserInfo.Instance = new AppUserInfo();
        AppUserInfo.Instance.UserName = "u1";
        AppUserInfo.Instance.Password = "p&1";

        ViewGroup content = contentOfGuideStartedAfterMinutes(31);
        WebView login = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, login.getVisibility());
        // The "&" in the password is percent-encoded as %26 so it cannot split the query into
        // another parameter.
        assertEquals("http://files.example:9098/login.html?userName=u1&userPass=p%261", shadowOf(login).getLastLoadedUrl());

        // At 29 minutes no login view is added and the content keeps its single child; together
        // with the 31-minute case, this brackets a thirty-minute limit.
        assertEquals(1, contentOfGuideStartedAfterMinutes(29).getChildCount());
    }

    @Test
    public void uncaughtExceptionIsWrittenToErrorLog() throws Exception {
        Runnable crash = new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("页面崩溃");
            }
        };
        ShadowProcess.clearKilledProcesses();
        Thread failing = new Thread(crash); // no storage folder for the log yet: the process still ends
        failing.start();
        failing.join();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // With the folder present, the second crash can write errorLog.log.
        new File(UiUtils.getSdcardPackagePath()).mkdirs();
        failing = new Thread(crash);
        failing.start();
        failing.join();
        // Reading as UTF-8 keeps the non-ASCII message comparable.
        String log = new String(Files.readAllBytes(new File(UiUtils.getSdcardPackagePath(), "errorLog.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("java.lang.IllegalStateException: 页面崩溃"));
    }
}
