/*
 * Tests incoming file transfers: a peer sends the logged-in app a picture and then a voice file.
 * The app has to save each file once under DCIM on external storage, store a message row in
 * SmsProvider that points at the file, and show or play both in ChatActivity. A ContentObserver on
 * SmsProvider.uri records the size of each new row's file at the moment the row is notified.
 * Comparing those sizes with the source files checks that rows are stored only once the file is
 * complete. send waits for the transfer to finish and then for the observer to record one more
 * row.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrivex.app.ImServer;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The sender's connection. tearDown disconnects it after the app logs out.
     */
    private XMPPConnection peer;

    @After
    public void tearDown() throws Exception {
        ImServer.appLogout();
        peer.disconnect();
    }

    /** Each received file's size at the time its message was stored. */
    private final List<Long> stored = new Vector<>();

    private void send(String to, File file, String description) throws Exception {
        OutgoingFileTransfer send = new FileTransferManager(peer).createOutgoingFileTransfer(to);
        send.sendFile(file, description);
        // Runs the main looper in steps of 20, for up to 500 rounds, until the transfer is done.
        // Then the transfer must have completed.
        for (int i = 0; i < 500 && !send.isDone(); i++) AppStart.runLooper(20);
        assertEquals(OutgoingFileTransfer.Status.complete, send.getStatus());
        // Afterwards it waits up to 50 rounds of 100 for the observer to record this transfer's
        // row.
        int before = stored.size();
        for (int i = 0; i < 50 && stored.size() == before; i++) AppStart.runLooper(100);
    }

    @Test
    public void pictureAndVoiceFromPeerAreSavedShownAndPlayedInChat() throws Exception {
        AppStart.startProviders();
        XMPPConnection app = ImServer.appLogin(ImServer.newUser("ft"));
        String sender = ImServer.newUser("sender");
        peer = ImServer.peer(sender);
        // MainActivity is recreated before any transfer arrives. The DCIM count below checks that
        // each file is still saved only once after that.
        Robolectric.buildActivity(MainActivity.class).setup().recreate(); // e.g. rotated
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(SmsProvider.uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The row is looked up by the _id in the last segment of the notified uri. The
                // size of the file at its "path" column is what gets recorded.
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SmsProvider.uri, null, "_id=?", new String[] {uri.getLastPathSegment()}, null);
                c.moveToFirst();
                stored.add(new File(c.getString(c.getColumnIndex("path"))).length());
                c.close();
            }
        });
        // Creates the DCIM folder on external storage. The received files are saved into it.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs(); // a device has its camera folder
        File photo = tmp.newFile("photo.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));

        send(app.getUser(), photo, "msg_type_img");
        File voice = tmp.newFile("voice.amr");
        // Six bytes that begin with the AMR file header.
        Files.write(voice.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
        send(app.getUser(), voice, "msg_type_voice");
        AppStart.runLooper(300);
        // Sizes are recorded in arrival order, so each row's file must already be complete when
        // the row is stored.
        assertEquals(Arrays.asList(photo.length(), voice.length()), stored);
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "DCIM").list().length); // each saved once

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("account", sender + "@im-server.example");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppStart.runLooper(500);
        // Row 0 is the received picture. Its decoded bitmap keeps the source width of 40.
        ImageView shown = (ImageView) ((ListView) chat.findViewById(R.id.lv_chat)).getChildAt(0).findViewById(R.id.iv_receiverchat_image);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Every source reports a 1000 ms duration and a preparation delay of 0. Tapping the voice
        // row then starts playback, and the icon's AnimationDrawable must be running.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device plays the file
        ImageView played = (ImageView) ((ListView) chat.findViewById(R.id.lv_chat)).getChildAt(1).findViewById(R.id.iv_chat_voice_recevier);
        played.performClick();
        assertTrue(((AnimationDrawable) played.getDrawable()).isRunning());
    }
}
