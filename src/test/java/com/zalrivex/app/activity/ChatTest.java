/*
 * Tests ChatActivity and the chat services against an IM server, with a second user's connection
 * acting as the peer. setUp logs the app in as a fresh user and logs in the peer as a buddy. It
 * then adds the buddy to the app's roster with a nickname and waits for the roster entry to
 * appear. Finally it starts the Backend and reports external storage as mounted. The tests open
 * ChatActivity for the buddy's full address and drive emoji, picture, voice, viewing, copying and
 * forwarding. Between steps they run the main looper until the peer's collector has a message or
 * the list has bound its rows.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.bean.VoiceRecorder;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;
    /**
     * The buddy's own connection. It receives what the app sends and sends messages into the app.
     */
    private XMPPConnection peer;
    /**
     * This collector picks up chat-type messages arriving at the peer, and nextBody reads from it.
     */
    private PacketCollector got;
    /**
     * The buddy's full address. It is the "account" extra and the roster entry.
     */
    private String other;

    /** Stands in for the system gallery (media provider): the picked picture is the uri's "path" parameter. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { uri.getQueryParameter("path") });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        AppStart.startProviders();
        String me = ImServer.newUser("chat");
        String buddy = ImServer.newUser("buddy");
        // The address is the user name plus "@im-server.example". LoginTest expects the same
        // domain on XmppConnectionManager.account.
        other = buddy + "@im-server.example";
        XMPPConnection conn = ImServer.appLogin(me);
        peer = ImServer.peer(buddy);
        got = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        // The roster name is the buddy name plus "nick". The notification test expects this
        // nickname as the notification title.
        conn.getRoster().createEntry(other, buddy + "nick", null);
        while (conn.getRoster().getEntry(other) == null) Thread.sleep(20);
        backend = Backend.start(www.getRoot(), 9098);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        ImServer.appLogout();
        peer.disconnect();
        backend.stop();
    }

    private ChatActivity open() {
        // The "account" extra selects which conversation ChatActivity shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("account", other);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private String nextBody() throws Exception {
        // Makes up to 500 polls, running the main looper for 20 between them so that the app's
        // posted send work can go on. It returns null if nothing arrives.
        for (int i = 0; i < 500; i++) {
            Message m = (Message) got.pollResult();
            if (m != null) return m.getBody();
            AppStart.runLooper(20);
        }
        return null;
    }

    private View row(ChatActivity chat, int position) throws Exception {
        // Running the looper lets the list bind newly added rows first. getChildAt takes a view
        // index, so the adapter position is shifted by the first visible position.
        AppStart.runLooper(200);
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void sendsTextWithEmojiPictureAndVoice() throws Exception {
        ChatActivity chat = open();
        // This opens the emoji panel, taps the first item on its first page and appends " hi". The
        // peer receives the text "[f001] hi".
        chat.findViewById(R.id.ib_chat_emoji).performClick();
        AppStart.runLooper(100);
        ((GridView) ((ViewPager) chat.findViewById(R.id.face_viewpager)).getChildAt(0)).performItemClick(null, 0, 0);
        ((EditText) chat.findViewById(R.id.chat_edit_input)).append(" hi");
        chat.findViewById(R.id.chat_btn_send).performClick();
        assertEquals("[f001] hi", nextBody());

        File photo = www.newFile("photo.png");
        // Writes a 40×30 PNG. The gallery result points at it through the "path" parameter.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Robolectric.setupContentProvider(Gallery.class, "media");
        chat.findViewById(R.id.ib_chat_image).performClick();
        // The image button starts a picker for a result. The result's data uri carries the photo's
        // path.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1?path=" + photo)));
        // The picture is uploaded, and then a JSON body is sent: MesType MesImage with a path
        // under upload.example:9098/uploads/.
        String image = nextBody();
        assertTrue(image, image.startsWith("{\"MesType\":\"MesImage\",\"path\":\"http://upload.example:9098/uploads/"));

        chat.findViewById(R.id.ib_chat_voice).performClick();
        View talk = chat.findViewById(R.id.chat_voice);
        // ACTION_DOWN on the talk view starts recording. ACTION_UP below stops it, uploads the
        // file and sends the message.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder and the file it writes to are private, so reflection reaches the recording
        // file of the VoiceRecorder in use.
        Field recorder = ChatActivity.class.getDeclaredField("voiceRecorder"), file = VoiceRecorder.class.getDeclaredField("audioFile");
        recorder.setAccessible(true);
        file.setAccessible(true);
        // the host's MediaRecorder records nothing: the recording is put where it writes
        Files.write(((File) file.get(recorder.get(chat))).toPath(), new byte[] { 1, 2, 3 });
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String voice = nextBody();
        // Voice messages use MesType MesAudio, and their path is under
        // files.example:9098/uploads/, which is the Backend's address.
        assertTrue(voice, voice.startsWith("{\"MesType\":\"MesAudio\",\"path\":\"http://files.example:9098/uploads/"));
        // The file name is the text between the last '/' and the body's last two characters, "}.
        // The uploaded copy in www/uploads must have the same 3 bytes that were written.
        assertEquals(3, new File(www.getRoot(), "uploads/" + voice.substring(voice.lastIndexOf('/') + 1, voice.length() - 2)).length());

        // Row 0 holds the text message and row 1 the picture. Tapping the picture opens
        // ChatImageActivity, which must load a drawable within the looper run.
        View sentImage = row(chat, 1).findViewById(R.id.iv_sendchat_image);
        assertEquals(View.VISIBLE, sentImage.getVisibility());
        sentImage.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatImageActivity.class.getName(), viewer.getComponent().getClassName());
        ChatImageActivity big = Robolectric.buildActivity(ChatImageActivity.class, viewer).setup().get();
        AppStart.runLooper(500);
        assertTrue(((ImageView) big.findViewById(R.id.iv_chat_image)).getDrawable() != null);

        // With the backend stopped, a second picture and then a second recording both end in the
        // 发送失败 toast. ShadowToast.reset() between them makes the second check see only a new
        // toast.
        backend.stop(); // uploads fail
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1?path=" + photo)));
        for (int i = 0; i < 50 && !ShadowToast.showedToast("发送失败"); i++) AppStart.runLooper(100);
        assertTrue(ShadowToast.showedToast("发送失败"));
        ShadowToast.reset();
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(((File) file.get(recorder.get(chat))).toPath(), new byte[] { 1, 2, 3 });
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (int i = 0; i < 50 && !ShadowToast.showedToast("发送失败"); i++) AppStart.runLooper(100);
        assertTrue(ShadowToast.showedToast("发送失败"));
    }

    @Test
    public void receivedMessageIsStoredShownNotifiedCopiedAndForwarded() throws Exception {
        // ChatService is created directly, so incoming messages are handled while no ChatActivity
        // is open.
        Robolectric.buildService(ChatService.class).create();
        // The peer opens a chat to the address the app logged in as.
        Chat from = peer.getChatManager().createChat(XmppConnectionManager.account, null);
        from.sendMessage("hello [f002]");
        AppStart.runLooper(1000);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification shows the sender's roster nickname as its title and the raw body as its
        // text.
        assertEquals(other.split("@")[0] + "nick", shadowOf(n).getContentTitle());
        assertEquals("hello [f002]", shadowOf(n).getContentText());
        // The conversation is opened after the first message, so row 0 is read back from storage.
        // The second message arrives while it is open and becomes row 1.
        ChatActivity chat = open();
        from.sendMessage("second");
        AppStart.runLooper(1000);
        assertEquals("second", ((TextView) row(chat, 1).findViewById(R.id.tv_message)).getText().toString());
        TextView shown = (TextView) row(chat, 0).findViewById(R.id.tv_message);
        // "hello [f002]" is 12 characters long, so the range covers all of it. The single
        // ImageSpan stands for its one emoji token.
        assertEquals(1, ((Spanned) shown.getText()).getSpans(0, 12, ImageSpan.class).length);

        // A long press opens a dialog. tv_copy puts the raw text, token included, on the
        // clipboard. tv_forward starts ForwardUserActivity.
        shown.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_copy).performClick();
        ClipboardManager cb = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello [f002]", cb.getPrimaryClip().getItemAt(0).getText().toString());
        shown.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_forward).performClick();
        Intent forward = shadowOf(chat).getNextStartedActivity();
        // BuddyService is created before the buddy picker is built.
        Robolectric.buildService(BuddyService.class).create();
        ForwardUserActivity pickBuddy = Robolectric.buildActivity(ForwardUserActivity.class, forward).setup().get();
        ListView users = (ListView) pickBuddy.findViewById(R.id.lv_users);
        // Tapping the first user forwards the message. It reaches the peer with the same body.
        shadowOf(users).performItemClick(0);
        assertEquals("hello [f002]", nextBody());

        // After the app's connection drops, a second picker from the same intent shows 转发失败
        // instead of sending.
        XmppConnectionManager.getInstance().getConnection().disconnect(); // the connection drops
        users = (ListView) Robolectric.buildActivity(ForwardUserActivity.class, forward).setup().get().findViewById(R.id.lv_users);
        shadowOf(users).performItemClick(0);
        assertEquals("转发失败", ShadowToast.getTextOfLatestToast());
        Cursor saved = RuntimeEnvironment.getApplication().getContentResolver().query(SmsProvider.uri, null, "body=?", new String[] {"hello [f002]"}, null);
        // Only the received message and the one successful forward are stored with this body. The
        // failed forward adds no row.
        assertEquals(2, saved.getCount()); // received and forwarded once
    }
}
