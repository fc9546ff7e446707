/*
 * Covers the app's IM login paths: the login screen's fields, the splash with a stored user name,
 * and the bridge's funId 201. login and appLogin are static helpers that let other tests log the
 * app in. A successful login leaves the shared connection authenticated and
 * XmppConnectionManager.account set to the user plus "@im-server.example". It also starts
 * BuddyService and then ChatService, in that order, which assertLoggedIn checks. After each test
 * the shared connection is disconnected, and the backend is stopped when a test started one.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** IM login from the login screen, the splash and the page bridge, against prosody. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    /**
     * Gives access to the application's shadow, which records the services started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void disconnect() {
        XmppConnectionManager.getInstance().getConnection().disconnect();
        // Only the splash test starts a backend, so the field may be null.
        if (backend != null) backend.stop();
    }

    /** Logs in through the login screen. */
    public static LoginActivity login(String user, String password) {
        // Without a splash run, nothing else sets the IM address the login screen connects to.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "IMAddress", "127.0.0.1"); // as the splash configuration writes it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Waits for the app's login and checks the services it starts. */
    private void assertLoggedIn(String user) throws Exception {
        // Waits up to 100 rounds of 100 for a first started service. getNextStartedService
        // consumes the services in start order, so BuddyService must come before ChatService.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) AppStart.runLooper(100);
        assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
        assertEquals(user + "@im-server.example", XmppConnectionManager.account);
        assertEquals(BuddyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Logs the app in through MyConst.startLoginIM (as the splash and the bridge do) and waits for its services. */
    public static void appLogin(String user) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.startProviders();
        PreferenceUtils.putString(app, "IMAddress", "127.0.0.1");
        // The login runs asynchronously. The loop below waits for the first service the login
        // starts, in the same way as assertLoggedIn.
        MyConst.startLoginIM(app, user, ImServer.PASSWORD);
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) AppStart.runLooper(100);
    }

    @Test
    public void loginStartsServicesAndShowsMain() throws Exception {
        String user = ImServer.newUser("login");
        // Returns the intent the login screen started within the limit of 10000. That intent must
        // be for MainActivity.
        Intent next = AppStart.runUntilNextActivity(login(user, ImServer.PASSWORD), 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertLoggedIn(user);
        // Providers are started before MainActivity is built from the login's intent.
        AppStart.startProviders();
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void wrongPasswordStaysOnLoginAndRetryLogsIn() throws Exception {
        LoginActivity login = login(ImServer.newUser("login"), "wrong");
        // A wrong password starts nothing within 3000, shows 登录失败 and leaves the screen open and
        // the connection unauthenticated. A retry on the same screen then succeeds.
        assertNull(AppStart.runUntilNextActivity(login, 3000));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(XmppConnectionManager.getInstance().getConnection().isAuthenticated());

        ((EditText) login.findViewById(R.id.et_password)).setText(ImServer.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), AppStart.runUntilNextActivity(login, 10000).getComponent().getClassName());
    }

    @Test
    public void splashLogsInAtConfiguredAddress() throws Exception {
        String user = ImServer.newUser("splash");
        XMPPConnection peer = ImServer.peer(user);
        // The password is set to the user name itself, the credentials the splash logs in with.
        peer.getAccountManager().changePassword(user); // the splash logs in with the user name as the password
        peer.disconnect();
        // The configuration file sets IMAddress and IMPort. The splash reads it from the backend.
        Files.copy(Paths.get("stubs/www/config.json"), new File(www.getRoot(), "config.json").toPath()); // IMAddress, IMPort
        backend = Backend.start(www.getRoot(), 9098);
        // After the first run, the user name is saved, and the second splash run logs in with it.
        AppStart.runUntilNextActivity(AppStart.startSplash(), 20000); // the first run installs the database
        AppUserInfo.Instance.UserName = user;
        AppUserInfo.Instance.SaveUserInfo(app);
        AppStart.runUntilNextActivity(AppStart.startSplash(), 20000);
        assertLoggedIn(user);
    }

    @Test
    public void bridgeLogsIn() throws Exception {
        String user = ImServer.newUser("bridge");
        PreferenceUtils.putString(app, "IMAddress", "127.0.0.1");
        // HandleWithAPIStr is called directly with funId 201 and a userName and password. A built
        // LoginActivity is passed as the activity the call runs in.
        MyConst.HandleWithAPIStr("网页调用", "{\"funId\":\"201\",\"userName\":\"" + user + "\",\"password\":\"pass\"}",
                Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertLoggedIn(user);
    }
}
