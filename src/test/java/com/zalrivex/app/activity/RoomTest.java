/*
 * Exercises the chat-room screens against a live XMPP server through Smack. Each test logs the app
 * in as a freshly created user and opens separate connections for other users. Helpers create a
 * room through the app's XmppConnectionManager, join another user to a room, or open
 * ChatRoomActivity on one. Tests then click views and pump the main looper with AppStart.runLooper
 * in bounded polling loops while server traffic arrives, checking toasts, list rows and what the
 * other side receives. Rooms get names from System.nanoTime so that runs against the same server
 * do not collide. The `peer` field holds the other user's connection, which logout closes.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Group rooms against prosody: the app is logged in as a fresh user; peers are other clients. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The fresh account name. Tests derive room names and the expected invitee address from it.
     */
    private String user;
    /**
     * The last connection opened as another user. It is set by peerInRoom, madeByAnotherUser or a
     * test body.
     */
    private XMPPConnection peer;

    @Before
    public void login() throws Exception {
        // Providers are started before logging in; login happens before each test so every test
        // begins connected as a new user.
        AppStart.startProviders();
        user = ImServer.newUser("roomapp");
        ImServer.appLogin(user);
    }

    @After
    public void logout() throws Exception {
        ImServer.appLogout();
        // Stays null in tests that never open a second user's connection.
        if (peer != null) peer.disconnect();
    }

    private static String newRoom() {
        // Base 36 keeps the suffix short; for example, 1295 renders as "zz". Nanosecond time makes
        // repeated runs unlikely to reuse a room.
        return newRoom("room" + Long.toString(System.nanoTime(), 36));
    }

    private static String newRoom(String room) {
        // The room is created with the password "123". peerInRoom joins with the same password, so
        // peers can enter rooms made here.
        assertTrue(XmppConnectionManager.getInstance().createRoom(room, "123", "闲聊"));
        return room;
    }

    private MultiUserChat peerInRoom(String room) throws Exception {
        String name = ImServer.newUser("roompeer");
        peer = ImServer.peer(name);
        // The room's address is its bare name at the conference domain. The peer joins with its
        // user name as nickname and the shared password.
        MultiUserChat muc = new MultiUserChat(peer, room + "@conference.xmpp.example");
        muc.join(name, "123");
        return muc;
    }

    private static ActivityController<ChatRoomActivity> openRoom(String room) {
        // ChatRoomActivity receives the bare room name in the "roomname" extra, not the full room
        // address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class).putExtra("roomname", room);
        ActivityController<ChatRoomActivity> screen = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        System.gc(); // a device's collector may finalize what creating the room left at any time
        System.runFinalization();
        return screen;
    }

    @Test
    public void addMenuFindsBuddyOrCreatesRoom() throws Exception {
        // In MainActivity's add menu, ll_01 starts SearchActivity and ll_02 starts
        // MultiUserChatActivity. The latter is built from the intent main started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_01).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ll_02).performClick();
        MultiUserChatActivity create = Robolectric.buildActivity(MultiUserChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Tapping create with both fields empty must only toast the input error, before any room
        // name is typed.
        create.findViewById(R.id.btn_create_room).performClick();
        assertEquals("输入有误", ShadowToast.getTextOfLatestToast());
        String room = "room" + Long.toString(System.nanoTime(), 36);
        ((EditText) create.findViewById(R.id.et_room_name)).setText(room);
        ((EditText) create.findViewById(R.id.et_room_subject)).setText("周末出游");
        create.findViewById(R.id.btn_create_room).performClick();
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The room info read back from the server carries the typed subject as its description, so
        // the subject reached the server, not just the screen.
        assertEquals("周末出游", MultiUserChat.getRoomInfo(XmppConnectionManager.getInstance().getConnection(),
                room + "@conference.xmpp.example").getDescription());
    }

    @Test
    public void roomTabOpensRoomOfAnotherClientThatShowsOthersAndSendsOwn() throws Exception {
        String room = "hike" + Long.toString(System.nanoTime(), 36);
        // The peer joins first, which creates the room on its side. The configuration form then
        // gives the room a display name unique to this run, which the room list shows.
        MultiUserChat other = peerInRoom(room); // another client's room, listed under its display name
        Form form = other.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "周末爬山" + room);
        other.sendConfigurationForm(form);
        final LinkedBlockingQueue<Thread> askers = new LinkedBlockingQueue<Thread>();
        // Records the thread of every DiscoverItems packet the app's connection sends. The assert
        // below uses this to check room discovery runs off the test's main thread.
        XmppConnectionManager.getInstance().getConnection().addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                askers.add(Thread.currentThread());
            }
        }, new PacketTypeFilter(DiscoverItems.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttom_room).performClick();
        // One looper pass lets the room tab attach its list. The loop then polls up to 100 times,
        // 50 ms each, until the adapter has a row.
        AppStart.runLooper(50);
        ListView rooms = (ListView) ((ViewGroup) main.findViewById(R.id.fl_content)).getChildAt(0);
        for (int t = 0; t < 100 && rooms.getAdapter().getCount() == 0; t++) AppStart.runLooper(50);
        // Fails if no discovery request was sent at all, or if any was sent from the thread
        // running the test.
        assertFalse("rooms discovered on the UI thread", askers.isEmpty() || askers.contains(Thread.currentThread()));
        int i = 0;
        while (!("周末爬山" + room).equals(((TextView) rooms.getAdapter().getView(i, null, rooms).findViewById(R.id.tv_buddy)).getText())) i++;
        // A click with no view, at that position, makes main start ChatRoomActivity for the chosen
        // room.
        rooms.performItemClick(null, i, i);
        Intent next = shadowOf(main).getNextStartedActivity();
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class, next).setup().get();

        other.sendMessage("大家好");
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        // The peer's message arrives asynchronously; poll until the chat list has its first row.
        for (int t = 0; t < 100 && lv.getAdapter().getCount() == 0; t++) AppStart.runLooper(50);
        assertEquals(1, lv.getAdapter().getCount());
        AppStart.runLooper(50);
        // Unlike the adapter count, the child count counts only rows laid out after the extra
        // looper pass, so the message is visible on screen.
        assertEquals(1, lv.getChildCount()); // the row is on screen
        assertEquals("大家好", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_message)).getText().toString());

        ((EditText) chat.findViewById(R.id.chat_edit_input)).setText("你好");
        assertTrue(chat.findViewById(R.id.chat_btn_send).isShown());
        chat.findViewById(R.id.chat_btn_send).performClick();
        Message m;
        // Each nextMessage waits up to 5 s. Other messages are skipped until the app's text
        // arrives, and a timeout ends the loop with null.
        do m = other.nextMessage(5000); while (m != null && !"你好".equals(m.getBody()));
        assertNotNull("peer did not get the message", m);
        // The app's own sent message is the chat list's second row.
        assertEquals(2, lv.getAdapter().getCount());

        XmppConnectionManager.getInstance().getConnection().disconnect(); // the network drops
        ((EditText) chat.findViewById(R.id.chat_edit_input)).setText("在吗");
        chat.findViewById(R.id.chat_btn_send).performClick();
        // With the connection closed, the send does not go out, and the typed text stays in the
        // input field.
        assertEquals("在吗", ((EditText) chat.findViewById(R.id.chat_edit_input)).getText().toString());
    }

    @Test
    public void roomNamedAfterUserShowsPeerOnTheOtherSideAndOwnOnce() throws Exception {
        // The room's name starts with the app user's name. The app opens the room before the peer
        // joins it.
        ActivityController<ChatRoomActivity> screen = openRoom(newRoom(user + "team"));
        ChatRoomActivity chat = screen.get();
        MultiUserChat other = peerInRoom(user + "team");
        other.sendMessage("大家好");
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        for (int t = 0; t < 100 && lv.getAdapter().getCount() == 0; t++) AppStart.runLooper(50);
        ((EditText) chat.findViewById(R.id.chat_edit_input)).setText("你好");
        chat.findViewById(R.id.chat_btn_send).performClick();
        Message m;
        do m = other.nextMessage(5000); while (m != null && !"你好".equals(m.getBody()));
        assertNotNull("peer did not get the message", m);
        AppStart.runLooper(300); // the room's echo of the user's own message
        // Exactly two rows, the peer's greeting and the app's message, even after the room echoes
        // the app's message back.
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 uses the received layout and row 1 the sent layout, so the peer's message shows on
        // the receiving side.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_receive).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_send).getVisibility());
        screen.pause().stop().destroy(); // closing the room leaves it
        // Poll until the app's departure reaches the peer, leaving the peer as the only occupant.
        for (int t = 0; t < 100 && other.getOccupantsCount() > 1; t++) AppStart.runLooper(50);
        assertEquals(1, other.getOccupantsCount());
    }

    /** The room as another user makes it: that user's join creates it, its configuration opens it. */
    private MultiUserChat madeByAnotherUser(String room) throws Exception {
        String owner = ImServer.newUser("owner");
        peer = ImServer.peer(owner);
        MultiUserChat theirs = new MultiUserChat(peer, room + "@conference.xmpp.example");
        // The join sends no password. Until a configuration form is submitted, the room belongs to
        // this owner alone.
        theirs.join(owner);
        return theirs;
    }

    @Test
    public void roomWithAnotherPasswordShowsFailedJoinAndCloses() throws Exception {
        String room = "room" + Long.toString(System.nanoTime(), 36);
        MultiUserChat theirs = madeByAnotherUser(room);
        Form form = theirs.getConfigurationForm().createAnswerForm();
        // The room secret is set to something other than the "123" the app uses, so the app's join
        // is refused.
        form.setAnswer("muc#roomconfig_roomsecret", "abc");
        theirs.sendConfigurationForm(form);
        // The refused join makes ChatRoomActivity finish during setup and show the join-failure
        // toast.
        assertTrue(openRoom(room).get().isFinishing());
        assertEquals("进入房间失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addUsersInvitesBuddyAndDeclineIsToasted() throws Exception {
        String room = newRoom();
        ChatRoomActivity chat = openRoom(room).get();
        chat.findViewById(R.id.tv_addusers).performClick();
        // The first tap's activity is answered with RESULT_CANCELED and no data, the same as
        // pressing Back.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_CANCELED, null); // back key
        chat.findViewById(R.id.tv_addusers).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivity();
        InviteUserActivity back = Robolectric.buildActivity(InviteUserActivity.class, asked).setup().get();
        back.findViewById(R.id.tv_back).performClick(); // 返回
        // InviteUserActivity's own back button returns its result. The null toast check below
        // shows neither of these returns produced a toast.
        shadowOf(chat).receiveResult(asked, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertNull(ShadowToast.getLatestToast());
        String buddy = ImServer.newUser("roombuddy");
        peer = ImServer.peer(buddy);
        final LinkedBlockingQueue<String> invited = new LinkedBlockingQueue<String>();
        // The buddy's client declines every invitation with a reason and records which room it
        // came from.
        MultiUserChat.addInvitationListener(peer, new InvitationListener() {
            @Override
            public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
                MultiUserChat.decline(conn, room, inviter, "忙");
                invited.add(room);
            }
        });
        // The buddy's row, with sign set to the app's account, is stored in BuddyProvider so the
        // next InviteUserActivity lists it as the first row.
        ContentValues values = new ContentValues();
        values.put("account", buddy + "@im-server.example");
        values.put("sort", buddy);
        values.put("sign", XmppConnectionManager.account);
        chat.getContentResolver().insert(BuddyProvider.uri, values);

        chat.findViewById(R.id.tv_addusers).performClick();
        Intent request = shadowOf(chat).getNextStartedActivity();
        InviteUserActivity invite = Robolectric.buildActivity(InviteUserActivity.class, request).setup().get();
        ((ListView) invite.findViewById(R.id.lv_users)).performItemClick(null, 0, 0);
        assertTrue(invite.isFinishing());
        shadowOf(chat).receiveResult(request, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());

        // The invitation must reach the buddy within 5 s and name this room's full address.
        assertEquals(room + "@conference.xmpp.example", invited.poll(5, TimeUnit.SECONDS));
        // The decline travels back over the server, so the looper is pumped until chat shows the
        // decline toast.
        for (int t = 0; t < 100 && !"你的邀请被拒绝".equals(ShadowToast.getTextOfLatestToast()); t++) AppStart.runLooper(50);
        assertEquals("你的邀请被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationDialogOnTheOpenRoomOpensInvitedRoomOrDeclines() throws Exception {
        // A first room is opened, left with its back button and destroyed. The invitation should
        // then be shown only by the second room, which stays open.
        ActivityController<ChatRoomActivity> left = openRoom(newRoom());
        left.get().findViewById(R.id.tv_back).performClick();
        left.pause().stop().destroy();
        System.gc(); // a device's collector may run before the next room opens
        ActivityController<ChatRoomActivity> screen = openRoom(newRoom());
        ChatRoomActivity open = screen.get();
        String other = newRoom();
        // The app creates a third room and another user joins it. That user sends the invitations
        // below.
        MultiUserChat inviter = peerInRoom(other);
        final LinkedBlockingQueue<String> declined = new LinkedBlockingQueue<String>();
        inviter.addInvitationRejectionListener(new InvitationRejectionListener() {
            @Override
            public void invitationDeclined(String invitee, String reason) {
                declined.add(invitee);
            }
        });

        inviter.invite(XmppConnectionManager.account, "来聊");
        // Passing null waits for any alert dialog to appear.
        AlertDialog dialog = waitForDialog(null);
        AppStart.runLooper(300);
        int invitations = 0; // other tests' pages may still show their progress dialogs
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Counts shown alert dialogs whose message has the invitation text. Exactly one means
            // the room that was left did not show a copy.
            invitations += shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage().toString().contains("邀请我加入") ? 1 : 0;
        }
        assertEquals(1, invitations);
        // The dialog's context wraps the open ChatRoomActivity, so the room on screen raised it.
        assertSame(open, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // The message ends with the inviting room's full address.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("邀请我加入 " + other + "@conference.xmpp.example"));
        // Accepting shows the switch toast, finishes the current room and starts ChatRoomActivity
        // for the invited room.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.runLooper(50);
        assertEquals("切换房间成功", ShadowToast.getTextOfLatestToast());
        assertTrue(open.isFinishing());
        screen.pause().stop().destroy();
        ChatRoomActivity invited = Robolectric.buildActivity(ChatRoomActivity.class, shadowOf(open).getNextStartedActivity()).setup().get();
        // The new room screen shows the bare room name.
        assertEquals(other, ((TextView) invited.findViewById(R.id.tv_account)).getText().toString());
        inviter.sendMessage("欢迎");
        ListView lv = (ListView) invited.findViewById(R.id.lv_chat);
        for (int t = 0; t < 100 && lv.getAdapter().getCount() == 0; t++) AppStart.runLooper(50);
        assertEquals("欢迎", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_message)).getText().toString());

        inviter.invite(XmppConnectionManager.account, "再来");
        // Passing the earlier dialog makes waitForDialog wait for a new one. The neutral button
        // declines the second invitation.
        waitForDialog(dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppStart.runLooper(50);
        // The decline reaches the inviter within 5 s. The invitee address starts with the app
        // user's name.
        assertTrue(declined.poll(5, TimeUnit.SECONDS).startsWith(user + "@"));
    }

    private static AlertDialog waitForDialog(AlertDialog previous) throws Exception {
        // Polls up to 100 times, 50 ms each, until the latest alert dialog is no longer
        // `previous`. The assert then checks the new dialog is showing.
        for (int t = 0; t < 100 && ShadowAlertDialog.getLatestAlertDialog() == previous; t++) AppStart.runLooper(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != previous && dialog.isShowing());
        return dialog;
    }

    @Test
    public void creatingOverAnotherUsersRoomFailsAndLeavesIt() throws Exception {
        String room = "room" + Long.toString(System.nanoTime(), 36);
        MultiUserChat theirs = madeByAnotherUser(room);
        // Submitting the unchanged default form opens the room with this owner in charge.
        theirs.sendConfigurationForm(theirs.getConfigurationForm().createAnswerForm());
        MultiUserChatActivity create = Robolectric.buildActivity(MultiUserChatActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.et_room_name)).setText(room);
        ((EditText) create.findViewById(R.id.et_room_subject)).setText("抢房间");
        create.findViewById(R.id.btn_create_room).performClick();
        // Creating a room whose name another user already owns must fail with the failure toast.
        assertEquals("创建失败", ShadowToast.getTextOfLatestToast());
        AppStart.runLooper(300);
        // After the looper runs, the owner is still the only occupant, so the failed create did
        // not leave the app inside the room.
        assertEquals(1, theirs.getOccupantsCount());
    }
}
