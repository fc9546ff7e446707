/*
 * Checks the conversation list on the main screen's news tab. While ChatService runs, two peers,
 * ann and ben, send messages to the logged-in account. say pumps the looper after each send so
 * messages arrive in order, and returns the sender's bare user name. The list must show one row
 * per sender, with the newest conversation first and its last message. An image message is shown
 * as placeholder text, and tapping a row opens ChatActivity for that sender.
 */
package com.zalrivex.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.activity.ChatActivity;
import com.zalrivex.app.activity.MainActivity;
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

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private XMPPConnection ann, ben;

    @After
    public void tearDown() throws Exception {
        ImServer.appLogout();
        ann.disconnect();
        ben.disconnect();
    }

    private String say(XMPPConnection from, String text) throws Exception {
        // The target is XmppConnectionManager.account, the app's own logged-in address.
        from.getChatManager().createChat(XmppConnectionManager.account, null).sendMessage(text);
        AppStart.runLooper(300);
        return from.getUser().split("@")[0];
    }

    @Test
    public void listsConversationsNewestFirstWithLastMessageAndTapOpensChat() throws Exception {
        AppStart.startProviders();
        ImServer.appLogin(ImServer.newUser("news"));
        ann = ImServer.peer(ImServer.newUser("ann"));
        ben = ImServer.peer(ImServer.newUser("ben"));
        Robolectric.buildService(ChatService.class).create();
        say(ann, "old");
        // A JSON body with MesType MesImage is listed as the placeholder checked below, not as its
        // raw text.
        String b = say(ben, "{\"MesType\":\"MesImage\",\"path\":\"http://files.example:9098/uploads/p.png\"}");
        // ann sends last, so her conversation moves to the top even though she also sent the
        // oldest message. Three messages from two senders give two rows.
        String a = say(ann, "new");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttom_news).performClick();
        AppStart.runLooper(300);
        ListView list = (ListView) main.findViewById(R.id.lv_news);
        assertEquals(2, list.getCount());
        assertEquals(a, ((TextView) list.getChildAt(0).findViewById(R.id.tv_news_account)).getText().toString());
        assertEquals("new", ((TextView) list.getChildAt(0).findViewById(R.id.tv_news_content)).getText().toString());
        assertEquals(b, ((TextView) list.getChildAt(1).findViewById(R.id.tv_news_account)).getText().toString());
        assertEquals("[图片]", ((TextView) list.getChildAt(1).findViewById(R.id.tv_news_content)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The account extra carries the full address, with the server domain added to the bare
        // name.
        assertEquals(b + "@im-server.example", chat.getStringExtra("account"));
    }
}
