/*
 * Robolectric tests of the splash screen against a local backend on port 9098 that serves a config
 * written into a temporary folder. splashWithConfig writes the config, starts the backend and
 * launches the splash, and stopBackend shuts the backend down after each test. The tests cover the
 * first start through the guide to the main screen, going on after storage permission is denied
 * and then granted in settings, and the failure dialog when link1 is missing.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.o2o.community.ht.custom.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;

    private ActivitySplash splashWithConfig(String... fields) throws Exception {
        // Fields alternate key and value, e.g. "link1" followed by its URL; a null value is
        // allowed.
        AppStart.writeConfig(www.getRoot(), fields);
        backend = Backend.start(www.getRoot(), 9098);
        return AppStart.startSplash();
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    @Test
    public void firstStartShowsGuideThenMainWithThreeTabsAndTokenOnFirst() throws Exception {
        ActivitySplash splash = splashWithConfig("link1", "http://files.example:9098/a.html",
                "link2", "http://files.example:9098/b.html", "link3", "http://files.example:9098/c.html", "IMPort", "", "CacheConfig", "");
        // Waits up to 20 s for the splash to start another activity; null means it never handed
        // over.
        Intent guide = AppStart.runUntilNextActivity(splash, 20000);
        assertNotNull("splash did not hand over", guide);
        assertEquals(ActivityGuide.class.getName(), guide.getComponent().getClassName());
        Intent next = AppStart.passGuide(guide);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // A second start after the guide goes straight to the main screen, so passing the guide is
        // remembered.
        Intent again = AppStart.runUntilNextActivity(AppStart.startSplash(), 20000);
        assertEquals(ActivityMain.class.getName(), again.getComponent().getClassName());

        // User info is saved before ActivityMain is built, so the first tab's URL gets the token
        // appended.
        AppUserInfo.Instance.UserName = "u1";
        AppUserInfo.Instance.TokenId = "tok9";
        AppUserInfo.Instance.SaveUserInfo(splash);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();

        List<String> urls = AppStart.tabUrls(main);
        assertEquals(3, urls.size());
        assertEquals("http://files.example:9098/a.html?tokenId=tok9", urls.get(0));
        // Only the first tab carries ?tokenId=, and the second tab's URL is expected to be null
        // here.
        assertNull(urls.get(1));
    }

    @Test
    public void storageGrantedInAppSettingsAfterDenialGoesOn() throws Exception {
        // The first run stores the config; storage permission is then denied before a new splash
        // is built.
        AppStart.runUntilNextActivity(splashWithConfig("link1", "http://files.example:9098/a.html"), 20000);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Clears the activities started during setup, so the next started intent is the one that
        // answers the denial.
        shadowOf(splash).clearNextStartedActivities();
        // Simulates the permission dialog answering "denied" for request code 205; the splash
        // should then open the app's details page in settings.
        splash.onRequestPermissionsResult(205, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test returns RESULT_CANCELED, so going on rests on the permission now being granted,
        // not on the result code.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull("splash did not hand over", AppStart.runUntilNextActivity(splash, 20000));
    }

    @Test
    public void configWithoutLink1EndsOnInitFailureDialog() throws Exception {
        ActivitySplash splash = splashWithConfig("link1", null, "link2", "http://files.example:9098/b.html");
        // A shorter 3 s wait, since the splash is expected never to hand over here.
        assertNull(AppStart.runUntilNextActivity(splash, 3000));
        boolean shown = false; // other tests' main screens may still show their dialogs
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(R.id.tv_update);
            // Dialogs are matched by their tv_update text, and |= keeps true once any showing
            // dialog matches.
            shown |= dialog.isShowing() && message != null && "系统初始化失败！".equals(message.getText().toString());
        }
        assertTrue(shown);
    }
}
