package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.dao.PushInfoDao;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Pages in ActivityMain's tabs calling the app through gok_api:// links (JSON written here with ' for "). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Both tab pages use port 9098, the port the Backend listens on in startBackend, so that the
     * tabs' loads reach the test server.
     */
    static final String TAB1 = "http://files.example:9098/a.html", TAB2 = "http://files.example:9098/b.html";
    /**
     * The rule gives each test a fresh folder that the backend serves and that startMain writes
     * the configuration into.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;
    /**
     * This is kept in a field so that stopBackend can time it out. JUnit makes a new instance for
     * each test, so it stays null when a test fails before it builds the activity.
     */
    private ActivityMain main;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(www.getRoot(), 9098);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // The backend is stopped before the timeout message runs.
        timeOut(main);
    }

    /** ActivityMain's page-load timeout, due 10 s after its start, comes now rather than in a later test. */
    static void timeOut(ActivityMain main) {
        // Null when the test never got as far as creating ActivityMain.
        if (main == null) return;
        // The message is sent at once instead of after its 10 s delay. Idling the main looper then
        // handles it before the test instance is dropped.
        main.myHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The splash run against the backend, configuring two tabs, then the ActivityMain it hands over to. */
    static ActivityController<ActivityMain> startMain(File www) throws Exception {
        // The arguments are key/value pairs. link1 and link2 become the two tab URLs.
        // termInfoUpdateLink is the address that loginStoresTheUserAndSignOutForgetsIt later
        // expects the backend to receive a terminal-info request on.
        AppStart.writeConfig(www, "link1", TAB1, "link2", TAB2, "termInfoUpdateLink", "http://files.example:9098/termInfo");
        // The splash runs with a limit of 20000, and its next intent goes through passGuide. The
        // intent that results is what ActivityMain is built with.
        Intent next = AppStart.passGuide(AppStart.runUntilNextActivity(AppStart.startSplash(), 20000));
        // setup() takes the activity through create, start and resume, so the tab web views exist
        // before a test calls GetCurrentWebView.
        return Robolectric.buildActivity(ActivityMain.class, next).setup();
    }

    /** The page navigates to url: its web view asks its client, which returns true where the app took the link. */
    static boolean open(WebView page, String url) {
        // This goes through the client the WebView registered, the same path a real navigation
        // takes. A false result means the WebView would load the URL itself.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    static boolean call(WebView page, String json) {
        return open(page, "gok_api://" + Uri.encode(json.replace('\'', '"')));
    }

    /** Calls funId with callback cb and returns the argument of the javascript:cb(...) the app ran in the page. */
    static JSONObject ask(WebView page, String funId) throws Exception {
        assertTrue(call(page, "{'funId':'" + funId + "','callback':'cb'}"));
        // The app answers by loading a javascript: URL into the same page. By the time call
        // returns, that answer is the page's last loaded URL.
        String js = shadowOf(page).getLastLoadedUrl();
        // The loaded string is used as the failure message, so a wrong answer shows what was
        // actually run.
        assertTrue(js, js.startsWith("javascript:cb(") && js.endsWith(")"));
        // The code cuts off the 14-character prefix "javascript:cb(" and the final ")", which
        // leaves the JSON object the app passed.
        return new JSONObject(js.substring("javascript:cb(".length(), js.length() - 1));
    }

    @Test
    public void answersReachThePageCallback() throws Exception {
        main = startMain(www.getRoot()).get();
        WebView page = main.GetCurrentWebView();
        // These are set on the shared instance so that the app's answer to funId 67 reports them.
        AppUserInfo.Instance.UserName = "amy";
        AppUserInfo.Instance.TokenId = "t7";
        // Per these asserts, funId 55 answers "model", 65 answers "versionName", 67 answers the
        // user's name and token, and 72 answers "networkType".
        assertEquals(Build.MODEL, ask(page, "55").getString("model"));
        assertEquals("1.0", ask(page, "65").getString("versionName"));
        JSONObject user = ask(page, "67");
        assertEquals("amy", user.getString("UserName"));
        assertEquals("t7", user.getString("TokenId"));
        assertEquals("GPRS", ask(page, "72").getString("networkType"));
        // With Robolectric's default connectivity the app reports GPRS. Clearing the active
        // network makes it report "none".
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("none", ask(page, "72").getString("networkType"));
    }

    /** The page asks to share TAB2; the user taps the panel's item at position i. */
    static void share(WebView page, int i) {
        // funId 21 with ShareUrl and ShareContent opens a popup share panel. No callback is
        // involved.
        call(page, "{'funId':'21','ShareUrl':'" + TAB2 + "','ShareContent':'好消息'}");
        // The panel is found through the application shadow's latest popup window, not through the
        // activity.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The share grid is the first child of the pop_layout container inside the popup's content
        // view.
        GridView grid = (GridView) ((ViewGroup) panel.getContentView().findViewById(R.id.pop_layout)).getChildAt(0);
        // There are six targets. Per the test below, positions 0–5 are the WX session, the WX
        // timeline, Tencent, QzoneShare, an SMS intent and copying the link.
        assertEquals(6, grid.getAdapter().getCount());
        // The view comes from the adapter and is passed to performItemClick, with i used as both
        // the position and the id, just as a real tap on row i would do.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        // Each choice also has to dismiss the panel.
        assertFalse(panel.isShowing());
    }

    @Test
    public void eachSharePanelItemSharesThePage() throws Exception {
        main = startMain(www.getRoot()).get();
        WebView page = main.GetCurrentWebView();
        share(page, 0);
        // WXAPIFactory.lastRequest is a static field that holds the last request the app sent.
        // Tencent.lastParams and QzoneShare.lastParams below work the same way.
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(TAB2, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好消息", req.message.description);
        share(page, 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastRequest.scene);
        share(page, 2);
        assertEquals(TAB2, Tencent.lastParams.getString("targetUrl"));
        share(page, 3);
        assertEquals(TAB2, QzoneShare.lastParams.getString("targetUrl"));
        share(page, 4);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is the share content, then a space, then the shared URL.
        assertEquals("好消息 " + TAB2, sms.getStringExtra("sms_body"));
        share(page, 5);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TAB2, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginStoresTheUserAndSignOutForgetsIt() throws Exception {
        main = startMain(www.getRoot()).get();
        WebView page = main.GetCurrentWebView();
        // The flag is cleared on the shared PushInfoDao instance before the login. The test then
        // waits for the backend to receive a terminal-info request.
        PushInfoDao.Instance.IsUpload = false;
        // funId 1 logs the user in from the fields of the JSON. UserId 9 turns up later as
        // userId=9 in the terminal-info request.
        call(page, "{'funId':'1','UserId':'9','UserName':'bob','Password':'pw','TokenId':'tk'}");
        assertTrue(AppUserInfo.Instance.IsLogin);
        // A fresh AppUserInfo reads from storage. This shows the token was saved, not only set on
        // AppUserInfo.Instance.
        AppUserInfo stored = new AppUserInfo();
        stored.ReadConfig(main);
        assertEquals("tk", stored.TokenId);
        // The terminal-info request is sent asynchronously. The loop runs the looper in steps of
        // 20, for at most 100 rounds, until the backend has recorded a request.
        for (int i = 0; i < 100 && backend.termInfoReceived().isEmpty(); i++) AppStart.runLooper(20);
        assertTrue(backend.termInfoReceived().get(0).contains("userId=9"));

        // funId 2 signs out. Both the stored copy and the in-memory instance return to empty
        // strings, and IsLogin returns to false.
        call(page, "{'funId':'2'}");
        stored.ReadConfig(main);
        assertEquals("", stored.UserName);
        assertEquals("", AppUserInfo.Instance.TokenId);
        assertFalse(AppUserInfo.Instance.IsLogin);
    }

    @Test
    public void navigationCallsOpenTheirScreens() throws Exception {
        // The controller is kept so that a new intent can be delivered to the same running
        // activity later on.
        ActivityController<ActivityMain> controller = startMain(www.getRoot());
        main = controller.get();
        WebView tab1 = main.GetCurrentWebView();
        // funId 37 with target link2 is handled inside ActivityMain. The second tab still holds
        // TAB2 afterwards.
        call(tab1, "{'funId':'37','target':'link2'}");
        assertEquals(TAB2, AppStart.tabUrls(main).get(1));
        // funId 3 with a target and isRefresh does not switch tabs in place. It starts an intent
        // aimed back at ActivityMain.
        call(main.GetCurrentWebView(), "{'funId':'3','target':'link1','isRefresh':true}");
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), back.getComponent().getClassName());
        // The intent is delivered as a new intent to the paused activity and then resumed. The
        // current web view is the very same tab1 object, not a new page.
        controller.pause().newIntent(back).resume();
        assertEquals(tab1, main.GetCurrentWebView());

        // funId 59 starts ActivityForScan for a result. The scanCode extra in the result is passed
        // to the page's callback as {"scanCode":...}.
        call(tab1, "{'funId':'59','callback':'cb'}");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityForScan.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scanCode", "6901234"));
        assertEquals("javascript:cb({\"scanCode\":\"6901234\"})", shadowOf(tab1).getLastLoadedUrl());
        // funId 203 starts MainActivity. funId 205 starts ChatActivity and carries the content
        // field as an extra.
        call(tab1, "{'funId':'203'}");
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        call(tab1, "{'funId':'205','account':'carol','content':'hi'}");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("hi", chat.getStringExtra("content"));
    }

    @Test
    public void messagesShowAsToastAndDialogs() throws Exception {
        main = startMain(www.getRoot()).get();
        WebView page = main.GetCurrentWebView();
        // funId 36 shows its message field as a toast.
        call(page, "{'funId':'36','message':'已保存'}");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // funId 35 builds an alert from title, content and confirmName. confirmAction is run in
        // the page as javascript: once the button is clicked.
        call(page, "{'funId':'35','title':'删除','content':'确定删除？','confirmName':'确定','confirmAction':'del()'}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除？", shadowOf(alert).getMessage());
        // The confirm action is on the negative button: clicking it is what runs del().
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click handling is posted, so the looper has to idle before the loaded URL changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:del()", shadowOf(page).getLastLoadedUrl());
        // funId 66 shows a dialog whose tv_update text is the versionDesc field.
        call(page, "{'funId':'66','versionDesc':'新版本'}");
        assertEquals("新版本", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_update)).getText().toString());
        // funId 58 shows a dialog. Its btn_confirm starts an intent with data tel: followed by the
        // phone field.
        call(page, "{'funId':'58','phone':'10086'}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Uri.parse("tel:10086"), shadowOf(main).getNextStartedActivity().getData());
        // After funId 31 the page's last loaded URL is TAB1.
        call(page, "{'funId':'31'}");
        assertEquals(TAB1, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void otherLinksInvalidJsonAndUnknownCallsDoNothingInTheApp() throws Exception {
        main = startMain(www.getRoot()).get();
        WebView page = main.GetCurrentWebView();
        // Intents started during the splash hand-off are cleared, so the assertNull below counts
        // only the calls in this test.
        shadowOf(main).clearNextStartedActivities();
        // An ordinary http link is not taken, which leaves the WebView to load it.
        assertFalse(open(page, TAB2));
        // A link with another scheme and broken JSON is still taken (true) but has no effect.
        assertTrue(open(page, "xkd_api://{funId:"));
        // An unknown funId is taken too. It starts no activity, shows no toast and runs no
        // javascript:cb, so the last loaded URL remains TAB1.
        assertTrue(call(page, "{'funId':'999','callback':'cb'}"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(TAB1, shadowOf(page).getLastLoadedUrl());
    }

    /** A fix 3 s after the last one, the listener's minimum interval. */
    static void fix(LocationManager lm, double latitude, double longitude) {
        // The clock moves forward 3 s so that the new fix passes the listener's minimum interval.
        // The fix's elapsed time is set to the new now, so the fix is current.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(lm).simulateLocation(fix);
        // Idling runs whatever the listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithLocationAllowedListensAgainAfterStopAndGetsTheLastFix() throws Exception {
        // The permission is granted before ActivityMain starts, so the app can register for
        // updates when the page asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = startMain(www.getRoot()).get();
        assertEquals(2, AppStart.tabUrls(main).size());
        WebView page = main.GetCurrentWebView();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // funId 101 starts listening and funId 53 answers with the latest fix. After fixes at
        // 120.5 and then 121.25, the answer is 121.25.
        call(page, "{'funId':'101'}");
        fix(lm, 30.25, 120.5);
        fix(lm, 31.5, 121.25);
        assertEquals(121.25, ask(page, "53").getDouble("longitude"), 0);
        // funId 102 removes the listener. funId 101 below registers one again, and it receives the
        // new fix 22.5/114.0.
        call(page, "{'funId':'102'}");
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        call(page, "{'funId':'101'}");
        fix(lm, 22.5, 114.0);
        JSONObject last = ask(page, "53");
        assertEquals(22.5, last.getDouble("latitude"), 0);
        assertEquals(114.0, last.getDouble("longitude"), 0);
    }

    @Test
    public void deepLinkPageTargetBeforeAnyConfigurationOpensMainOnItsEmptyTabs() throws Exception {
        // A new, empty ConfigSet replaces the shared instance, so no tab links are configured.
        ConfigSet.Instance = new ConfigSet();
        // The deep link carries TAB1, encoded, as its myurl parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrivex://open?myurl=" + Uri.encode(TAB1)));
        ActivityScheme scheme = Robolectric.buildActivity(ActivityScheme.class, link).setup().get();
        // ActivityScheme hands the link on to ActivityNavigate, which is built from the intent it
        // started.
        ActivityNavigate popup = Robolectric.buildActivity(ActivityNavigate.class, shadowOf(scheme).getNextStartedActivity()).setup().get();
        // funId 3 in this page starts an intent back to ActivityMain.
        call(popup.GetCurrentWebView(), "{'funId':'3','target':'link2'}");
        Intent back = shadowOf(popup).getNextStartedActivity();
        main = Robolectric.buildActivity(ActivityMain.class, back).setup().get();
        // Built with no configuration, ActivityMain has no tab URLs.
        assertTrue(AppStart.tabUrls(main).isEmpty());
    }
}
