/*
 * Covers JPush handling. The first test pumps the looper until PushInfoDao marks the registration
 * uploaded. It then checks that Backend received exactly one post to the terminal-info link,
 * holding the user id and the registration id. The second test broadcasts a notification-opened
 * intent whose extra holds a JSON command. It checks that the main screen is started and, once
 * built, shows the command's message as a toast.
 */
package com.zalrivex.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.dao.PushInfoDao;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;

    @After
    public void reset() {
        // Singletons set by the tests are reset so their values do not reach other tests.
        if (backend != null) backend.stop();
        PushInfoDao.Instance = new PushInfoDao();
        AppUserInfo.Instance = new AppUserInfo();
        ConfigSet.Instance = new ConfigSet();
    }

    @Test
    public void registrationFromAppStartIsUploadedForLoggedInUser() throws Exception {
        backend = Backend.start(www.getRoot(), 9098);
        // The singletons are replaced before the looper runs, so the delivered registration sees
        // this user id and link.
        PushInfoDao.Instance = new PushInfoDao();
        AppUserInfo.Instance = new AppUserInfo();
        AppUserInfo.Instance.UserId = "u7";
        ConfigSet.Instance = new ConfigSet();
        ConfigSet.Instance.TermInfoUpdateLink = "http://files.example:9098/api/termInfoUpdate";

        // MainApplication's start has broadcast the registration; the looper delivers it now
        for (int i = 0; i < 250 && !PushInfoDao.Instance.IsUpload; i++) {
            // Polling is capped at 250 rounds, so a missing upload fails the assertions instead of
            // hanging.
            AppStart.runLooper(20);
        }
        // The same registration id is expected as both pushUserId and pushChannelId.
        String regId = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        List<String> sent = backend.termInfoReceived();
        assertEquals(1, sent.size());
        // Only the prefix is checked, so the fields after the last "&" may hold any values.
        assertTrue(sent.get(0), sent.get(0).startsWith("userId=u7&pushUserId=" + regId + "&pushChannelId=" + regId + "&"));
        assertTrue(PushInfoDao.Instance.IsUpload);
    }

    @Test
    public void tappedNotificationOpensMainAndRunsItsContent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        // The package limits delivery to this app's own receivers; the app package is also added
        // as a category.
        tap.setPackage(app.getPackageName());
        tap.addCategory(app.getPackageName());
        tap.putExtra(JPushInterface.EXTRA_EXTRA, "{\"funId\":\"36\",\"message\":\"您有新的订单\"}");
        app.sendBroadcast(tap);
        // Idling the main looper runs the receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        // Building the main screen with the opened intent runs the command, and its message must
        // appear as a toast.
        Robolectric.buildActivity(ActivityMain.class, open).setup();
        assertTrue(ShadowToast.showedToast("您有新的订单"));
    }
}
