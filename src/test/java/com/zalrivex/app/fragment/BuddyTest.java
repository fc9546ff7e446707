/*
 * Exercises the roster and settings screens against an XMPP server reached through ImServer, with
 * a second connection, peer, acting as the user's other client. loginAndShowMain logs in through
 * LoginTest, builds BuddyService from the service intent that login recorded, and then shows
 * MainActivity. The first test renames a buddy through the long-press dialog and RemarkActivity,
 * and checks the new name both in the list and on the server. The second logs out, checks that
 * both services are stopped, then logs in again. It expects a buddy added in the meantime to be
 * listed and an incoming message to be stored through SmsProvider.
 */
package com.zalrivex.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.activity.LoginActivity;
import com.zalrivex.app.activity.LoginTest;
import com.zalrivex.app.activity.MainActivity;
import com.zalrivex.app.activity.RemarkActivity;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The buddy list and the settings page of the logged-in app (BuddyService run as the login starts it). */
@RunWith(RobolectricTestRunner.class)
public class BuddyTest {
    /**
     * Robolectric's application records started and stopped services and supplies the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private XMPPConnection peer;

    @After
    public void disconnect() {
        // The app's shared connection is closed after every test so the next login starts fresh;
        // peer is null if a test ends before creating one.
        XmppConnectionManager.getInstance().getConnection().disconnect();
        if (peer != null) peer.disconnect();
    }

    private MainActivity loginAndShowMain(String user) throws Exception {
        LoginTest.appLogin(user);
        // Robolectric only records started services, so BuddyService is built from the recorded
        // intent to run as the login asked.
        Robolectric.buildService(BuddyService.class, shadowOf(app).getNextStartedService()).create();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String firstName(ListView list) {
        // populateItems makes the ListView create its rows, without which getChildAt(0) would be
        // null.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_buddy)).getText().toString();
    }

    @Test
    public void rosterIsListedAndRenamedOnServer() throws Exception {
        String user = ImServer.newUser("buddy");
        // The buddy's full address carries the server domain, and split("@")[0] later recovers the
        // bare name the list shows.
        String buddy = ImServer.newUser("friend") + "@im-server.example";
        peer = ImServer.peer(user); // the user's other client puts the buddy on the roster
        peer.getRoster().createEntry(buddy, null, null);
        peer.disconnect(); // (both clients use one resource name: the later login replaces the earlier)

        MainActivity main = loginAndShowMain(user);
        ListView list = (ListView) main.findViewById(R.id.lv_friend);
        assertEquals(buddy.split("@")[0], firstName(list));
        assertEquals(1, list.getCount());

        // The listener is called directly for position 0 to open that buddy's option dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_setting_nick).performClick();
        Intent remark = shadowOf(main).getNextStartedActivity();
        RemarkActivity activity = Robolectric.buildActivity(RemarkActivity.class, remark).setup().get();
        ((EditText) activity.findViewById(R.id.et_remark)).setText("老王");
        activity.findViewById(R.id.tv_complete).performClick();
        assertTrue(activity.isFinishing());
        // The new name reaches the list only after the server round trip, so polling runs up to 50
        // rounds.
        for (int i = 0; i < 50 && !"老王".equals(firstName(list)); i++) AppStart.runLooper(100);
        assertEquals("老王", firstName(list));
        // A fresh peer login reads the roster from the server, showing the name was saved there
        // and not only on screen.
        peer = ImServer.peer(user);
        assertEquals("老王", peer.getRoster().getEntry(buddy).getName());
    }

    @Test
    public void logoutStopsServicesAndLoggingInAgainListsBuddiesAndStoresMessages() throws Exception {
        String user = ImServer.newUser("setting"), pal = ImServer.newUser("pal");
        MainActivity main = loginAndShowMain(user);
        // ChatService is built by hand so that logout has a running chat service to stop.
        ServiceController<ChatService> chat = Robolectric.buildService(ChatService.class).create();
        main.findViewById(R.id.buttom_setting).performClick();
        AppStart.runLooper(100);
        assertEquals(user, ((TextView) main.findViewById(R.id.name)).getText().toString());

        main.findViewById(R.id.login_out).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(XmppConnectionManager.getInstance().getConnection().isConnected());
        assertTrue(main.isFinishing());
        // Stopped services come out in order: ChatService first, then BuddyService.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BuddyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A recorded stop does not tear the service down, so its controller destroys it before the
        // second login.
        chat.destroy();

        peer = ImServer.peer(user); // meanwhile the user's other client adds a buddy
        peer.getRoster().createEntry(pal + "@im-server.example", null, null);
        peer.disconnect();
        // The returned intent is the screen that follows login, built at the end to check the
        // roster.
        Intent next = AppStart.runUntilNextActivity(LoginTest.login(user, ImServer.PASSWORD), 10000);
        Robolectric.buildService(BuddyService.class).create(); // the stopped services start anew
        Robolectric.buildService(ChatService.class).create();
        peer = ImServer.peer(pal);
        peer.getChatManager().createChat(user + "@im-server.example", null).sendMessage("又见面了");
        Cursor stored = null;
        // stored stays null until the first query, and the loop repeats until the message body
        // appears or 50 rounds pass.
        for (int i = 0; i < 50 && (stored == null || stored.getCount() == 0); i++) {
            AppStart.runLooper(100);
            stored = app.getContentResolver().query(SmsProvider.uri, null, "body=?", new String[] {"又见面了"}, null);
        }
        assertEquals(1, stored.getCount());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A new MainActivity must list the pal added while the user was logged out.
        assertEquals(pal, firstName((ListView) again.findViewById(R.id.lv_friend)));
    }
}
