/*
 * Drives ActivityMain's web bridge under Robolectric to open pop-up activities, then checks what
 * those pop-ups do and how their results flow back to main. Each test starts a local Backend
 * serving the temporary folder, then gets a main activity from BridgeTest. popup() sends a bridge
 * call from the current tab, keeps the started-for-result request in `started`, and builds the
 * activity that request names. returnToMain() replays that same request with the pop-up's result
 * code and intent. Each returnToMain call must therefore follow the popup call whose pop-up it
 * returns.
 */
package com.zalrivex.app.activity;

import static com.zalrivex.app.activity.BridgeTest.TAB1;
import static com.zalrivex.app.activity.BridgeTest.TAB2;
import static com.zalrivex.app.activity.BridgeTest.ask;
import static com.zalrivex.app.activity.BridgeTest.call;
import static com.zalrivex.app.activity.BridgeTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrivex.app.bean.Constants;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Pop-up pages (funId 54, 78, the zalrivex:// deep link) and what ActivityMain does with what they return. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    /**
     * The port in this URL matches the port Backend.start is given in startMain, so pop-ups load
     * their page from that backend.
     */
    static final String PAGE = "http://files.example:9098/p.html";
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;
    private ActivityMain main;
    /**
     * Holds only the most recent request captured by popup(). returnToMain delivers the pop-up's
     * result under this request.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void startMain() throws Exception {
        // The backend serves the temporary folder's root on PAGE's port. It is started before main
        // so main's first page can load.
        backend = Backend.start(www.getRoot(), 9098);
        main = BridgeTest.startMain(www.getRoot()).get();
    }

    @After
    public void stopBackend() {
        backend.stop();
        BridgeTest.timeOut(main);
    }

    /** The current tab's page asks for a pop-up, which is then started as Android would. */
    private BaseSetupActivity popup(String json) throws Exception {
        // The JSON goes through the current tab's bridge. If the call starts no activity for
        // result, `started` is null and the next line fails.
        call(main.GetCurrentWebView(), json);
        started = shadowOf(main).getNextStartedActivityForResult();
        // The activity class is looked up from the intent's component name and must extend
        // BaseSetupActivity, or asSubclass throws ClassCastException. setup() takes it through
        // create, start and resume.
        return Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(BaseSetupActivity.class), started.intent).setup().get();
    }

    /** The pop-up has finished: its result goes back to ActivityMain. */
    private void returnToMain(BaseSetupActivity popup) {
        // Checks that the pop-up closed itself before its result code and intent are handed to
        // main under the original request.
        assertTrue(popup.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    @Test
    public void popupPageCallsTheAppAndClosesWithParamsRunInMain() throws Exception {
        // funId 54 with type 1 is expected to open ActivityNavigate with request code 1101. The
        // header test below uses type 2 and expects 1100.
        BaseSetupActivity popup = popup("{'funId':'54','type':1,'url':'" + PAGE + "'}");
        assertTrue(popup instanceof ActivityNavigate);
        assertEquals(1101, started.requestCode);
        WebView inner = popup.GetCurrentWebView();
        assertEquals(PAGE, shadowOf(inner).getLastLoadedUrl());
        // The pop-up's inner WebView answers the same bridge calls as main: funId 55 reports the
        // device model, and a share of kind 4 starts an activity carrying the SMS text.
        assertEquals(Build.MODEL, ask(inner, "55").getString("model"));
        BridgeTest.share(inner, 4);
        assertEquals("好消息 " + TAB2, shadowOf(popup).getNextStartedActivity().getStringExtra("sms_body"));
        assertTrue(open(inner, TAB2));
        assertEquals(TAB2, shadowOf(inner).getLastLoadedUrl());
        // A call whose JSON cannot be parsed must leave the inner page on TAB2.
        call(inner, "{funId");
        assertEquals(TAB2, shadowOf(inner).getLastLoadedUrl());

        // funId 62 closes the pop-up. After the result returns, main runs the params string in its
        // current tab as a javascript: URL.
        call(inner, "{'funId':'62','params':'done(1)','target':'link2'}");
        returnToMain(popup);
        assertEquals("javascript:done(1)", shadowOf(main.GetCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void headerPopupShowsTitleAndColourAndBackRefreshesTheTab() throws Exception {
        WebView page = main.GetCurrentWebView();
        ask(page, "55");
        // This call adds a title, a header colour and isRefreshWhenBack to the type 2 request. The
        // asserts below check that each option takes effect.
        BaseSetupActivity popup = popup("{'funId':'54','type':2,'url':'" + PAGE + "','title':'详情','headerColor':'#FF8800','isRefreshWhenBack':'1'}");
        assertEquals(1100, started.requestCode);
        assertEquals("详情", ((TextView) popup.findViewById(R.id.txtHtmlTitle)).getText().toString());
        // "#FF8800" becomes the opaque ARGB value 0xFFFF8800, so the header background is that
        // colour with full alpha.
        assertEquals(0xFFFF8800, ((ColorDrawable) popup.findViewById(R.id.llHeader).getBackground()).getColor());
        popup.findViewById(R.id.imageBack).performClick();
        returnToMain(popup);
        // Because isRefreshWhenBack was '1', closing with the back arrow reloads TAB1 in the page
        // that opened the pop-up.
        assertEquals(TAB1, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void popupTargetSwitchesTabAndFinishClosesMain() throws Exception {
        BaseSetupActivity popup = popup("{'funId':'54','url':'" + PAGE + "'}");
        // funId 37 with target link2 inside the pop-up is applied by main once the result returns:
        // main's second tab then holds TAB2.
        call(popup.GetCurrentWebView(), "{'funId':'37','target':'link2'}");
        returnToMain(popup);
        assertEquals(TAB2, AppStart.tabUrls(main).get(1));

        popup = popup("{'funId':'54','url':'" + PAGE + "'}");
        // A second pop-up closes with finish set, and main finishes in turn when it receives that
        // result.
        call(popup.GetCurrentWebView(), "{'funId':'62','finish':true}");
        returnToMain(popup);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelledPaymentShowsTheFailPageInMainAndPopup() throws Exception {
        // BESTPAY_FAIL_URL is static state shared across tests, so the finally block resets it
        // whether or not the asserts pass.
        Constants.BESTPAY_FAIL_URL = PAGE + "?pay=fail";
        try {
            BaseSetupActivity popup = popup("{'funId':'54','url':'" + PAGE + "'}");
            // Main and the pop-up each handle a cancelled REQUEST_BESTPAY_BACK result by loading
            // the fail URL in their own WebView. Both are checked.
            main.onActivityResult(Constants.REQUEST_BESTPAY_BACK, Activity.RESULT_CANCELED, null);
            assertEquals(Constants.BESTPAY_FAIL_URL, shadowOf(main.GetCurrentWebView()).getLastLoadedUrl());
            popup.onActivityResult(Constants.REQUEST_BESTPAY_BACK, Activity.RESULT_CANCELED, null);
            assertEquals(Constants.BESTPAY_FAIL_URL, shadowOf(popup.GetCurrentWebView()).getLastLoadedUrl());
        } finally {
            Constants.BESTPAY_FAIL_URL = "";
        }
    }

    @Test
    public void landscapeCallAndDeepLinkOpenTheirPages() throws Exception {
        // funId 78 starts ActivityForLandscape with a plain startActivity rather than for result.
        // Its manifest entry is expected to fix landscape orientation.
        call(main.GetCurrentWebView(), "{'funId':'78','url':'" + PAGE + "'}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityForLandscape landscape = Robolectric.buildActivity(ActivityForLandscape.class, intent).setup().get();
        assertEquals(PAGE, shadowOf(landscape.GetCurrentWebView()).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                main.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation);

        // Uri.encode escapes ':' and '/' in PAGE, so the whole URL stays one value of the myurl
        // query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrivex://open?myurl=" + Uri.encode(PAGE)));
        // Resolving the intent through the package manager checks that the manifest routes this
        // scheme to ActivityScheme.
        assertEquals(ActivityScheme.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityScheme scheme = Robolectric.buildActivity(ActivityScheme.class, link).setup().get();
        // ActivityScheme finishes during setup and passes the decoded myurl on to
        // ActivityNavigate, which then loads PAGE.
        assertTrue(scheme.isFinishing());
        Intent next = shadowOf(scheme).getNextStartedActivity();
        assertEquals(ActivityNavigate.class.getName(), next.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(ActivityNavigate.class, next).setup().get().GetCurrentWebView();
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
    }
}
