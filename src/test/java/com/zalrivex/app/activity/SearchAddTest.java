/*
 * Covers finding and adding buddies against a live XMPP server. Each test logs the app in as a new
 * user through LoginTest.appLogin, and another user's Smack connection in `peer` acts as the
 * friend, the asker or the scanned user. The app is driven through SearchActivity, InfoActivity,
 * the request notification and ActivityForScan. Tests then poll the looper in bounded loops until
 * roster changes, toasts or notifications appear. Native graphics mode gives real Bitmap pixels
 * and PNG encoding for the QR test. PhoneContacts is registered as the contacts provider for the
 * contacts test.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrivex.app.ImServer;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finding and adding buddies against prosody: the app is logged in as a fresh user; peers are other users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAddTest {
    /**
     * Appended to a user name to form the bare address used in "account" extras and roster
     * lookups.
     */
    private static final String HOST = "@im-server.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private XMPPConnection peer;

    @Before
    public void login() throws Exception {
        AppStart.startProviders();
        LoginTest.appLogin(ImServer.newUser("finder"));
    }

    @After
    public void disconnect() {
        // The app's connection is closed after every test; the peer's only when a test opened one.
        XmppConnectionManager.getInstance().getConnection().disconnect();
        if (peer != null) peer.disconnect();
    }

    private SearchActivity search(String name) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_buddy_account)).setText(name);
        // The search either starts InfoActivity for a found account or shows a toast when no
        // account matches.
        search.findViewById(R.id.btn_search).performClick();
        return search;
    }

    @Test
    public void searchOpensInfoWhichSendsRequestAndApprovalShowsToast() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().recreate(); // e.g. rotated
        String friend = ImServer.newUser("friend");
        peer = ImServer.peer(friend);
        // The found friend's InfoActivity receives the bare address, user name plus HOST, in its
        // "account" extra.
        Intent info = shadowOf(search(friend)).getNextStartedActivity();
        assertEquals(friend + HOST, info.getStringExtra("account"));

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // The add button sends the subscription request, and the success toast is checked at once.
        activity.findViewById(R.id.btn_addbuddy).performClick();
        assertEquals("好友请求发送成功！", ShadowToast.getTextOfLatestToast());
        // the friend's client approves the request, so the app's user joins its roster
        for (int i = 0; i < 50 && peer.getRoster().getEntry(XmppConnectionManager.account) == null; i++) AppStart.runLooper(100);
        assertNotNull(peer.getRoster().getEntry(XmppConnectionManager.account));
        // The approval arrives asynchronously, so poll up to 50 times, 100 ms each, for the
        // approval toast.
        for (int i = 0; i < 50 && !ShadowToast.showedToast("同意添加好友"); i++) AppStart.runLooper(100);
        assertTrue(ShadowToast.showedToast("同意添加好友"));
        // Waits out the online toast so it is already shown before the reset and is not counted
        // below.
        for (int i = 0; i < 50 && !ShadowToast.showedToast("好友上线"); i++) AppStart.runLooper(100);
        // Clearing the toasts makes the count below include only what the disconnect causes.
        ShadowToast.reset();
        peer.disconnect(); // the friend goes offline: one toast, from the screen that is shown
        for (int i = 0; i < 50 && !ShadowToast.showedToast("好友下线"); i++) AppStart.runLooper(100);
        // The extra looper pass gives any second offline toast time to appear before counting.
        AppStart.runLooper(300);
        assertEquals(1, ShadowToast.shownToastCount());

        // A nanoTime suffix gives a name no account has, so the search reports no such user.
        search("nosuch" + System.nanoTime());
        assertEquals("没有此用户", ShadowToast.getTextOfLatestToast());
    }

    /** A new user asks to add the app's user; the notification opens the request's InfoActivity. */
    private InfoActivity requestFromNewAsker() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        peer = ImServer.peer(ImServer.newUser("asker"));
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(XmppConnectionManager.account);
        // A raw subscribe presence is sent to the app's bare account, the same way another client
        // asks to add a buddy.
        peer.sendPacket(subscribe);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Poll up to 50 times, 100 ms each, until the app posts a notification. The first one is
        // taken as the request.
        for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) AppStart.runLooper(100);
        // The notification's content PendingIntent saves the intent that opens InfoActivity for
        // the asker.
        Intent info = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // split("/")[0] drops the resource from the peer's full address, leaving the bare address
        // the extra carries.
        assertEquals(peer.getUser().split("/")[0], info.getStringExtra("account"));
        return Robolectric.buildActivity(InfoActivity.class, info).setup().get();
    }

    /** The asker's roster entry for the app's user once the request has been answered. */
    private RosterEntry answerSeenByAsker() throws Exception {
        RosterEntry entry = null;
        // A non-null status marks a request still pending, so the loop waits until it clears.
        // After 50 tries it returns whatever entry it last read, possibly null or still pending.
        for (int i = 0; i < 50 && (entry == null || entry.getStatus() != null); i++) {
            AppStart.runLooper(100);
            entry = peer.getRoster().getEntry(XmppConnectionManager.account);
        }
        return entry;
    }

    @Test
    public void requestRaisesNotificationWhoseInfoAccepts() throws Exception {
        InfoActivity activity = requestFromNewAsker();
        // For an incoming request, the add button is labelled as an accept button.
        assertEquals("同意", ((TextView) activity.findViewById(R.id.btn_addbuddy)).getText().toString());
        AppStart.runLooper(500);
        RosterEntry before = peer.getRoster().getEntry(XmppConnectionManager.account);
        // Before the user chooses, the asker has no entry for the app's user, or one with no
        // subscription.
        assertTrue(before == null || before.getType() == RosterPacket.ItemType.none); // no answer before the user's choice
        activity.findViewById(R.id.btn_addbuddy).performClick();
        assertEquals("添加好友成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        AppStart.runLooper(300);
        // Accepting gives the asker a "to" subscription, meaning the asker now receives the app
        // user's presence.
        assertEquals(RosterPacket.ItemType.to, answerSeenByAsker().getType());
    }

    @Test
    public void declinedRequestLeavesAskerUnapprovedAndOutOfBuddies() throws Exception {
        InfoActivity activity = requestFromNewAsker();
        activity.findViewById(R.id.btn_cancelbuddy).performClick();
        assertTrue(activity.isFinishing());
        AppStart.runLooper(300);
        // After a decline the asker's subscription is none, and the app's own roster has no entry
        // for the asker.
        assertEquals(RosterPacket.ItemType.none, answerSeenByAsker().getType());
        assertNull(XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(peer.getUser().split("/")[0]));
    }

    @Test
    public void scanDecodesQrAndSearchesItsImId() throws Exception {
        String friend = ImServer.newUser("scanned");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.tv_sweep).performClick();
        Intent scanIntent = shadowOf(search).getNextStartedActivity();
        ActivityForScan scan = Robolectric.buildActivity(ActivityForScan.class, scanIntent).setup().get();
        // Camera permission is granted before the take button is tapped, so the tap starts a
        // capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.btn_scan_take).performClick();

        Intent camera = shadowOf(scan).getNextStartedActivity();
        // The QR code holds JSON whose gokIMID field is the new user's name, on a 300 by 300
        // module matrix.
        BitMatrix qr = new QRCodeWriter().encode("{\"gokIMID\":\"" + friend + "\"}", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Each set module becomes a black pixel and each clear one white, giving a readable image
        // of the code.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
        // The PNG is written to the file the capture intent's EXTRA_OUTPUT names, so the app reads
        // it from that file.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data. Receiving it makes ActivityForScan decode the saved photo
        // and finish.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(scan.isFinishing());

        shadowOf(search).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The scan's result leads SearchActivity to open InfoActivity for the decoded user's full
        // address.
        assertEquals(friend + HOST, shadowOf(search).getNextStartedActivity().getStringExtra("account"));
    }

    /** The phone's contacts (ContactsContract): keeps what is inserted, answers the Phone rows. */
    public static class PhoneContacts extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { rows.add(new Object[] { v.get(Phone.DISPLAY_NAME), v.get(Phone.NUMBER) }); return uri; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
    }

    private void addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /**
     * getChildAt reaches only laid-out rows, so populateItems must run before this helper is used.
     */
    private View row(ListView list, int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    @Test
    public void contactsListedWithAddedAddInvite() throws Exception {
        // Registering under ContactsContract.AUTHORITY makes Phone.CONTENT_URI queries and inserts
        // reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Both new users' names are stored as phone numbers below, so the app can match contacts
        // to accounts.
        String buddy = ImServer.newUser("138"), stranger = ImServer.newUser("139");
        // Putting the buddy on the app's roster makes its contact show as already added.
        XmppConnectionManager.getInstance().getConnection().getRoster().createEntry(buddy + HOST, null, null);
        addContact("老李", "0" + System.nanoTime()); // not on the server
        addContact("老张", stranger);
        addContact("老王", buddy);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.tv_contact).performClick();
        ListView list = (ListView) search.findViewById(R.id.lv_phone_contact);
        assertEquals(Constants.REQUEST_CONTACTS_CODE, shadowOf(search).getLastRequestedPermission().requestCode);
        // The contacts tap asks for READ_CONTACTS with REQUEST_CONTACTS_CODE. Until it is granted,
        // the list has no adapter.
        assertNull(list.getAdapter());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        search.onRequestPermissionsResult(Constants.REQUEST_CONTACTS_CODE,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Lays out the list's rows so getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        // The expected order here is the rostered buddy, then the registered stranger with an add
        // button, then the unknown number with an invite button. This is the reverse of insertion
        // order.
        assertEquals("老王", ((TextView) row(list, 0, R.id.tv_buddy)).getText().toString());
        assertEquals("已添加", ((TextView) row(list, 0, R.id.tv_already_add)).getText().toString());
        assertEquals(View.GONE, row(list, 0, R.id.btn_add).getVisibility());
        assertEquals("添加", ((TextView) row(list, 1, R.id.btn_add)).getText().toString());
        assertEquals("邀请", ((TextView) row(list, 2, R.id.btn_add)).getText().toString());
    }
}
