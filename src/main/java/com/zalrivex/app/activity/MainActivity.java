/*
 * Hosts the main tabbed screen and listens on the shared XMPP connection while it lives. onCreate
 * builds four fragments in a fixed order and shows the contacts one. It then wires the tab buttons
 * and shortcuts, registers a file-transfer listener, and adds a listener that receives every
 * Presence packet. Tabs swap the fragment in fl_content by index and mark the chosen button as
 * pressed by disabling it. Incoming files are accepted and saved under DCIM; once a transfer ends,
 * it is recorded as a message and a session update through the content providers.
 */
package com.zalrivex.app.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrivex.app.fragment.BuddyFragment;
import com.zalrivex.app.fragment.MultiUserChatFragment;
import com.zalrivex.app.fragment.NewsFragment;
import com.zalrivex.app.fragment.SettingFragment;
import com.zalrivex.app.listener.FriendsPacketListener;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * 主页
 *
 */
public class MainActivity extends FragmentActivity {

    public static final String TAG_CONN = "MY_XMPP";
    public static final String TAG = "MainActivity";

    private TextView tv_add_contact;
    private TextView tv_title;
    private TextView tv_back;

    /**
     * Kept so that onDestroy removes the packet listener from the same connection it was added to.
     */
    private XMPPConnection xmppConnection;
    private FriendsPacketListener friendsPacketListener;
    private FileTransferManager fileTransferManager;
    private FileTransferListener fileTransferListener;

    private ImageButton mNews;
    private ImageButton mConstact;
    private ImageButton mSetting;
    private ImageButton mRoom;
    private View currentButton;

    /**
     * Index order matters: 0 is news, 1 contacts, 2 settings and 3 group chat, matching the
     * indexes passed by each tab listener.
     */
    private ArrayList<Fragment> menus = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdentifierByStr("activity_main_im", "layout"));
        findView();

        // 页面集合
        NewsFragment newsFragment = new NewsFragment();
        menus.add(newsFragment);
        BuddyFragment buddyFragment = new BuddyFragment();
        menus.add(buddyFragment);
        SettingFragment settingFragment = new SettingFragment();
        menus.add(settingFragment);
        menus.add(new MultiUserChatFragment());
        // The contacts tab is loaded first, so mConstact starts disabled as the current button.
        loadFragment(mConstact, 1);// 默认显示联系人页面

        initListener();
        receiverFile();

        // 添加好友请求
        PacketFilter filter = new AndFilter(new PacketTypeFilter(Presence.class));
        xmppConnection = XmppConnectionManager.getInstance().getConnection();
        // The listener is given this activity, which is why onDestroy must remove it.
        friendsPacketListener = new FriendsPacketListener(this);
        xmppConnection.addPacketListener(friendsPacketListener, filter);
    }

    /**
     * 加载fragment并改变按钮状态为按下
     *
     * @param imageButton
     * @param i
     */
    private void loadFragment(ImageButton imageButton, int i) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace drops whatever fragment is in fl_content; the same Fragment objects from menus
        // are reused on each switch rather than recreated.
        ft.replace(getIdentifierByStr("fl_content", "id"), menus.get(i), TAG);
        ft.commit();
        setButton(imageButton);
    }

    /**
     * Resolves a resource id by name in this app's package; getIdentifier returns 0 when no
     * resource has that name.
     */
    protected int getIdentifierByStr(String name, String defType) {
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    private void findView() {
        mNews = (ImageButton) findViewById(getIdentifierByStr("buttom_news", "id"));
        mConstact = (ImageButton) findViewById(getIdentifierByStr("buttom_constact", "id"));
        mSetting = (ImageButton) findViewById(getIdentifierByStr("buttom_setting", "id"));
        mRoom = (ImageButton) findViewById(getIdentifierByStr("buttom_room", "id"));
        tv_add_contact = (TextView) findViewById(getIdentifierByStr("tv_add_contact", "id"));
        tv_title = (TextView) findViewById(getIdentifierByStr("tv_title", "id"));
        tv_back = (TextView) findViewById(getIdentifierByStr("tv_back", "id"));
    }

    private void initListener() {
        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNews.setOnClickListener(newsOnClickListener);
        mConstact.setOnClickListener(constactOnClickListener);
        mSetting.setOnClickListener(settingOnClickListener);
        mRoom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_title.setText("群聊");
                loadFragment(mRoom, 3);
            }
        });
        // Both shortcuts share addListener, which tells them apart by id.
        findViewById(getIdentifierByStr("ll_01", "id")).setOnClickListener(addListener);
        findViewById(getIdentifierByStr("ll_02", "id")).setOnClickListener(addListener);
        tv_add_contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the same search screen as the ll_01 shortcut.
                startActivity(new Intent(getApplicationContext(), SearchActivity.class));
            }
        });
    }

    private View.OnClickListener newsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tv_title.setText("消息");
            loadFragment(mNews, 0);
        }
    };

    private View.OnClickListener constactOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tv_title.setText("联系人");
            loadFragment(mConstact, 1);
        }
    };

    private View.OnClickListener settingOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tv_title.setText("我");
            loadFragment(mSetting, 2);
        }
    };
    private View.OnClickListener addListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (getIdentifierByStr("ll_01", "id") == id) {// 加好友
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            } else if (getIdentifierByStr("ll_02", "id") == id) {// 开启群聊
                startActivity(new Intent(MainActivity.this, MultiUserChatActivity.class));
            }
        }
    };


    /**
     * 改变按钮状态
     *
     * @param v
     */
    private void setButton(View v) {
        // A disabled button marks the current tab; the previous button is re-enabled only if it is
        // a different view. Example: going from contacts to news re-enables mConstact and disables
        // mNews. Because a disabled view takes no clicks, tapping the current tab again does
        // nothing.
        if (currentButton != null && currentButton.getId() != v.getId()) {
            currentButton.setEnabled(true);
        }
        v.setEnabled(false);
        currentButton = v;
    }

    public void receiverFile() {
        fileTransferManager = new FileTransferManager(XmppConnectionManager.getInstance().getConnection());
        fileTransferListener = new FileTransferListener() {// 接收到文件传输

            @Override
            public void fileTransferRequest(final FileTransferRequest request) {
                // Every request is accepted without asking the user.
                final IncomingFileTransfer incomingFileTransfer = request.accept();
                try {
                    // getName keeps only the last path segment of the sender's file name, so
                    // a/b.jpg is saved as b.jpg; a null name becomes the text "null".
                    String fileName = new File(String.valueOf(request.getFileName())).getName();
                    // The millisecond prefix keeps repeated names from colliding: a time of 123
                    // and the name b.jpg give .../DCIM/123b.jpg.
                    final String saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/DCIM/" + System.currentTimeMillis() + fileName;// 保存路径
                    File file = new File(saveFilePath);
                    // The file is created only when the path does not exist yet; the timestamp
                    // prefix makes that the usual case.
                    if (!file.exists()) {
                        file.createNewFile();// 保存到本地
                    }
                    incomingFileTransfer.recieveFile(file);
                    // recieveFile只是开始接收(在它自己的线程里): 在另一个线程等它结束再检查状态和记录,
                    // 这个监听所在的连接线程还要送来文件的数据
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Polls every 100 ms until the transfer reports done, whatever its
                                // outcome.
                                while (!incomingFileTransfer.isDone()) {
                                    Thread.sleep(100);
                                }
                                if (incomingFileTransfer.isDone()) {
                                    Log.i("info", "Done+status:" + incomingFileTransfer.getStatus());
                                    Log.i("info", "Done+process:" + incomingFileTransfer.getProgress());
                                }
                                // A complete transfer is only logged, while a failed one is also
                                // cancelled; either way, execution goes on to the record below.
                                if (incomingFileTransfer.getStatus().equals(FileTransfer.Status.complete)) {
                                    Log.i(TAG, "接收完成");
                                } else if (incomingFileTransfer.getStatus().equals(FileTransfer.Status.error)) {
                                    Log.i(TAG, "接收出错");
                                    incomingFileTransfer.cancel();
                                }
                                // After the wait, a row is written whatever the final status. It
                                // uses the saved path as both body and path and the sender as both
                                // from_account and session_id.
                                ContentValues values = new ContentValues();
                                values.put("body", saveFilePath);
                                values.put("path", saveFilePath);
                                values.put("from_account", ToolUtils.dealString(request.getRequestor()));
                                values.put("time", System.currentTimeMillis());
                                values.put("to_account", ToolUtils.dealString(XmppConnectionManager.account));
                                values.put("session_id", ToolUtils.dealString(request.getRequestor()));
                                // The transfer's description is stored as the message type.
                                values.put("type", request.getDescription());
                                getContentResolver().insert(SmsProvider.uri, values);
                                // Updates the sender's session entry with the same type and path.
                                ToolUtils.updateSession(MainActivity.this, ToolUtils.dealString(request.getRequestor()),
                                        XmppConnectionManager.account, request.getDescription(), saveFilePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        fileTransferManager.addFileTransferListener(fileTransferListener);
    }

    @Override
    protected void onDestroy() {
        // 移除onCreate加在连接上的监听, 它们引用着这个页面
        xmppConnection.removePacketListener(friendsPacketListener);
        fileTransferManager.removeFileTransferListener(fileTransferListener);
        super.onDestroy();
    }
}
