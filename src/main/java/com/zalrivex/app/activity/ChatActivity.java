/*
 * Runs the chat screen for one contact, whose account comes from the "account" intent extra. The
 * list shows the last ten stored messages of that session through a CursorAdapter, and it
 * re-queries and scrolls to the bottom whenever SmsProvider.uri changes. Text is sent over a Smack
 * Chat and then saved and recorded in the session through ToolUtils. A gallery image is
 * re-encoded, uploaded over HTTP, and the returned path is sent as a JSON body; voice is recorded
 * while a button is held and handed to VoiceRecorder with the chat. onCreate must run findView
 * before initChat, and queryChatMessage opens the helper that onDestroy closes.
 */
package com.zalrivex.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.adapter.FaceVPAdapter;
import com.zalrivex.app.bean.VoiceRecorder;
import com.zalrivex.app.helper.MyIMHelper;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.utils.ExpressionUtil;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity {

    /**
     * Request code for the gallery pick in myListener, which onActivityResult checks.
     */
    public static final int                        REQUSET                   = 1;              // 从相册选择图片请求

    /**
     * The message list. Its adapter wraps the cursor from queryChatMessage, and the observer moves
     * the selection to the last row after each requery.
     */
    private ListView                               listView;
    /**
     * Text input. It is prefilled from the "content" extra at start, and each emoji page built in
     * findView receives it.
     */
    private EditText                               chat_edit_input;                            // 输入框
    /**
     * Swapped with ib_chat_iamge: shown when the input has text and hidden when it is empty, by
     * the TextWatcher and by the voice and keyboard buttons.
     */
    private Button                                 chat_btn_send;                              // 消息发送
    private TextView                               tv_back;                                    // 返回按钮
    /**
     * Contact account from the "account" extra. It is used for the roster lookup, as the
     * session_id bound in queryChatMessage, and as the key when saving messages and updating the
     * session.
     */
    private String                                 account;                                    // 好友账号
    /**
     * Emoji panel. The emoji button toggles it, and a tap on the input box hides it.
     */
    private LinearLayout                           chat_face_container;                        // 装表情的容器
    /**
     * Holds one indicator dot per emoji page; the page listener selects dot i when page i is
     * shown.
     */
    private LinearLayout                           mDotsLayout;                                // 表情容器点的布局
    /**
     * Emoji page views in page order, filled by the loop in findView and handed to FaceVPAdapter.
     */
    private List<View>                             views                     = new ArrayList<View>();
    private ImageButton                            ib_chat_voice;                              // 语音按钮
    private ImageButton                            ib_chat_keyboard;                           // 键盘按钮
    /**
     * Row for the image and voice controls. It is visible only when the contact is in the roster.
     * It is assigned at the very end of findView, and initChat reads it afterwards.
     */
    private LinearLayout                           ll_btn;
    /**
     * Text of the message last long-pressed, written by copyListener and read by the copy and
     * forward actions in listener.
     */
    private String                                 copy_content;
    /**
     * Wraps the input box and emoji button; it is hidden in voice mode and shown again in keyboard
     * mode.
     */
    private LinearLayout                           ll_editandemoji;                            // 编辑框和表情
    private ImageButton                            ib_chat_iamge;                              // 图片加号按钮
    /**
     * Created in initChat only when toEntry is non-null. The text send, the image send and
     * VoiceRecorder.stop all use it.
     */
    private Chat                                   chat;                                       // 聊天对象
    private ChatManager                            chatManager;
    /**
     * Hold-to-talk button, shown only in voice mode.
     */
    private Button                                 chat_voice;                                 // 语音按钮

    /**
     * Column and row counts handed to ExpressionUtil, both for the page count and for laying out
     * each emoji page.
     */
    private int                                    columns                   = 6;
    private int                                    rows                      = 4;

    private MyChatAdapter                          adapter;
    /**
     * Roster entry for account, or null when the roster has no such entry. A null entry skips chat
     * creation and observer registration, and keeps ll_btn hidden.
     */
    private RosterEntry                            toEntry;
    /**
     * Copy/forward dialog most recently opened by copyListener; listener dismisses it after either
     * action.
     */
    private Dialog                                 dialog;
    /**
     * Emoji list from ExpressionUtil.initStaticFaces; its size drives the number of pages.
     */
    private List<String>                           staticFacesList;
    /**
     * Built in onCreate with this activity and the contact account; the chat_voice touch listener
     * starts and stops it.
     */
    private VoiceRecorder                          voiceRecorder;
    /**
     * Helper opened by queryChatMessage and closed in onDestroy, so queryChatMessage has to have
     * run before the activity is destroyed.
     */
    private MyIMHelper                             myIMHelper;

    /**
     * Refreshes the list when data under SmsProvider.uri changes. It is registered with
     * descendants included, so changes to sub-URIs also reach it. The no-argument Handler ties
     * callbacks to the thread that builds the activity, so the list is touched only from that
     * thread.
     */
    private ContentObserver                        observer                  = new ContentObserver(new Handler()) {

                                                                                 @Override
                                                                                 public void onChange(boolean selfChange) {
                                                                                     // requery re-runs the same newest-ten query, so the
                                                                                     // list never grows past ten rows. With c rows the
                                                                                     // selection goes to row c - 1, the newest message.
                                                                                     adapter.getCursor().requery();
                                                                                     listView.setSelection(adapter.getCursor().getCount() - 1);
                                                                                 }

                                                                                 // The platform calls one overload or the other
                                                                                 // depending on API level, so both do the same work;
                                                                                 // the uri is not used to filter.
                                                                                 @Override
                                                                                 public void onChange(boolean selfChange,
                                                                                                      Uri uri) {
                                                                                     adapter.getCursor().requery();
                                                                                     listView.setSelection(adapter.getCursor().getCount() - 1);
                                                                                 }

                                                                             };

    /**
     * Handles taps on the send, emoji, image, input and back views. Each branch compares the
     * tapped id with an id looked up by name through getIdentifierByStr, so these names must match
     * the ids in the layouts.
     */
    private OnClickListener                        myListener                = new OnClickListener() {

                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     int id = v.getId();
                                                                                     if (id == getIdentifierByStr("chat_btn_send",
                                                                                                                  "id")) {
                                                                                         // Trimmed before the empty test: "  hi " is sent as
                                                                                         // "hi", and input of only spaces sends nothing.
                                                                                         String content = chat_edit_input.getText()
                                                                                                                         .toString()
                                                                                                                         .trim();
                                                                                         if (!TextUtils.isEmpty(content)) {
                                                                                             // Addressed from the own account to the contact's
                                                                                             // user id from the roster entry, as a chat-type
                                                                                             // message.
                                                                                             Message msg = new Message();
                                                                                             msg.setFrom(XmppConnectionManager.account);
                                                                                             msg.setTo(toEntry.getUser());
                                                                                             msg.setType(Message.Type.chat);
                                                                                             msg.setBody(content);

                                                                                             try {
                                                                                                 // Sending comes before the network check. If the
                                                                                                 // check then fails, the message has already gone
                                                                                                 // out, but it is not saved locally, the input keeps
                                                                                                 // its text and only a toast appears.
                                                                                                 chat.sendMessage(msg);
                                                                                                 if (ToolUtils.isNetworkStatusOK(ChatActivity.this)) {
                                                                                                     // Local save, clearing the input and the session
                                                                                                     // update all happen only when the network status is
                                                                                                     // OK.
                                                                                                     ToolUtils.saveMessage(ChatActivity.this,
                                                                                                                           msg,
                                                                                                                           account);
                                                                                                     chat_edit_input.setText("");
                                                                                                     // The contact's session gets type "msg_type_text"
                                                                                                     // and the sent text as its latest content.
                                                                                                     ToolUtils.updateSession(ChatActivity.this,
                                                                                                                             account,
                                                                                                                             XmppConnectionManager.account,
                                                                                                                             "msg_type_text",
                                                                                                                             content);
                                                                                                 } else {
                                                                                                     Toast.makeText(ChatActivity.this,
                                                                                                                    "请检查网络",
                                                                                                                    Toast.LENGTH_SHORT)
                                                                                                          .show();
                                                                                                 }
                                                                                             } catch (Exception e) {
                                                                                                 // Any failure while sending or saving is only
                                                                                                 // printed; no toast is shown and the input keeps its
                                                                                                 // text.
                                                                                                 e.printStackTrace();
                                                                                             }
                                                                                         }
                                                                                     } else if (id == getIdentifierByStr("ib_chat_emoji",
                                                                                                                         "id")) {
                                                                                         // The keyboard is closed before the panel toggles,
                                                                                         // so the two do not show together.
                                                                                         hideSoftInputView();
                                                                                         if (chat_face_container.getVisibility() == View.GONE) {
                                                                                             chat_face_container.setVisibility(View.VISIBLE);
                                                                                         } else {
                                                                                             chat_face_container.setVisibility(View.GONE);
                                                                                         }
                                                                                     } else if (id == getIdentifierByStr("ib_chat_image",
                                                                                                                         "id")) {
                                                                                         // Opens the system image picker on external storage;
                                                                                         // the pick comes back in onActivityResult under
                                                                                         // REQUSET.
                                                                                         Intent intent = new Intent(
                                                                                                 Intent.ACTION_PICK,
                                                                                                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                                                         startActivityForResult(intent,
                                                                                                                REQUSET);
                                                                                     } else if (id == getIdentifierByStr("chat_edit_input",
                                                                                                                         "id")) {
                                                                                         // Tapping the input closes the emoji panel, so it
                                                                                         // does not stay open under the keyboard that comes
                                                                                         // up.
                                                                                         if (chat_face_container.getVisibility() == View.VISIBLE) {
                                                                                             chat_face_container.setVisibility(View.GONE);
                                                                                         }

                                                                                     } else if (id == getIdentifierByStr("tv_back",
                                                                                                                         "id")) {
                                                                                         finish();
                                                                                     }
                                                                                 }
                                                                             };

    // 打开信息界面
    private android.view.View.OnClickListener      buddyLableListenner       = new OnClickListener() {

                                                                                 // Opens InfoActivity for the tapped avatar. The own
                                                                                 // avatar (iv_buddysend) opens the own account, and
                                                                                 // every other avatar opens the contact; each launch
                                                                                 // also carries "rt" set to "rl".
                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     Intent intent = new Intent(ChatActivity.this,
                                                                                                                InfoActivity.class);
                                                                                     if (getIdentifierByStr("iv_buddysend",
                                                                                                            "id") == v.getId()) {
                                                                                         // 是自己
                                                                                         intent.putExtra("account",
                                                                                                         XmppConnectionManager.account);
                                                                                     } else {
                                                                                         intent.putExtra("account",
                                                                                                         account); // 点击好友信息
                                                                                     }
                                                                                     intent.putExtra("rt", "rl");
                                                                                     startActivity(intent);
                                                                                 }
                                                                             };

    /**
     * Handles the two actions of the dialog from getDialog. Both actions use copy_content and then
     * dismiss the dialog field, so they rely on copyListener having set both first.
     */
    private android.view.View.OnClickListener      listener                  = new OnClickListener() {

                                                                                 @Override
                                                                                 public void onClick(View v) {
                                                                                     int id = v.getId();
                                                                                     if (id == getIdentifierByStr("tv_copy",
                                                                                                                  "id")) {
                                                                                         // 复制到粘贴版
                                                                                         ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                                                         cmb.setText(copy_content); // 将文本复制到剪贴板
                                                                                         Toast.makeText(getApplicationContext(),
                                                                                                        "复制成功",
                                                                                                        Toast.LENGTH_SHORT)
                                                                                              .show();
                                                                                         // The dialog closes after copying, so a second copy
                                                                                         // needs another long press.
                                                                                         dialog.dismiss();
                                                                                     } else if (id == getIdentifierByStr("tv_forward",
                                                                                                                         "id")) {
                                                                                         // Shows a toast, then opens ForwardUserActivity with
                                                                                         // the pressed text under "mes_content", and closes
                                                                                         // the dialog.
                                                                                         Toast.makeText(ChatActivity.this,
                                                                                                        "转发",
                                                                                                        Toast.LENGTH_SHORT)
                                                                                              .show();
                                                                                         Intent intent = new Intent(ChatActivity.this,
                                                                                                                    ForwardUserActivity.class);
                                                                                         intent.putExtra("mes_content",
                                                                                                         copy_content);
                                                                                         startActivity(intent);
                                                                                         dialog.dismiss();
                                                                                     }
                                                                                 }
                                                                             };

    /**
     * Long-press handler on the two message text views. It is attached to tv_message and
     * tv_sendmessage themselves, and findViewById on a view matches the view itself first, so
     * messageView is the pressed view. Returning true consumes the long press, so no click follows
     * it.
     */
    private OnLongClickListener                    copyListener              = new OnLongClickListener() {

                                                                                 @Override
                                                                                 public boolean onLongClick(View v) {
                                                                                     TextView messageView = null;
                                                                                     if (getIdentifierByStr("tv_sendmessage",
                                                                                                            "id") == v.getId()) {
                                                                                         messageView = (TextView) v.findViewById(getIdentifierByStr("tv_sendmessage",
                                                                                                                                                    "id"));
                                                                                     } else {
                                                                                         messageView = (TextView) v.findViewById(getIdentifierByStr("tv_message",
                                                                                                                                                    "id"));
                                                                                     }
                                                                                     if (messageView != null) {
                                                                                         // The trimmed text is kept for copy and forward.
                                                                                         // getDialog already shows the dialog, and its return
                                                                                         // value replaces the dialog field.
                                                                                         copy_content = messageView.getText()
                                                                                                                   .toString()
                                                                                                                   .trim();
                                                                                         dialog = getDialog(ChatActivity.this);
                                                                                     }
                                                                                     return true;
                                                                                 }
                                                                             };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this line has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdentifierByStr("activity_chat", "layout"));
        account = getIntent().getStringExtra("account");
        System.out.println("好友账号:" + account);
        // Looks up the contact in the roster of the shared connection. An account the roster lacks
        // gives null, and the image, voice and chat setup is then skipped.
        toEntry = XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(this.account);
        voiceRecorder = new VoiceRecorder(ChatActivity.this, account);

        // The order matters: findView calls queryChatMessage, which opens myIMHelper, and assigns
        // ll_btn at its end, and initChat reads ll_btn.
        findView();
        initChat();

    }

    /**
     * Prepares sending for a roster contact. It shows ll_btn, creates a Smack chat to the
     * contact's user id with no message listener, and registers the observer on SmsProvider.uri.
     * onDestroy unregisters under the same toEntry test, so registration and removal stay paired.
     */
    private void initChat() {
        if (toEntry != null) {
            // toEntry不等于空，则显示发送图片和语音界面
            ll_btn.setVisibility(View.VISIBLE);
            chatManager = XmppConnectionManager.getInstance()
                                               .getConnection()
                                               .getChatManager();
            chat = chatManager.createChat(toEntry.getUser(), null);
            getContentResolver().registerContentObserver(SmsProvider.uri,
                                                         true,
                                                         observer);
        } else {
            // 隐藏发送图片和语音界面
            ll_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views and listeners, builds the emoji pager and its dots, sets the title and attaches
     * the message list. The first step, queryChatMessage, also creates the myIMHelper that
     * onDestroy closes.
     */
    private void findView() {
        Cursor cursor = queryChatMessage();
        chat_edit_input = (EditText) findViewById(getIdentifierByStr("chat_edit_input",
                                                                     "id"));
        // Optional prefill text. It is set before the TextWatcher is attached, so the watcher does
        // not see it and the send/image swap for it is done by hand further down.
        String content = getIntent().getStringExtra("content");
        chat_edit_input.setText(content);
        // Any character, spaces included, shows the send button and hides the image button; an
        // empty box reverses this.
        chat_edit_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!TextUtils.isEmpty(s)) {
                    ib_chat_iamge.setVisibility(View.GONE);
                    chat_btn_send.setVisibility(View.VISIBLE);
                } else {
                    ib_chat_iamge.setVisibility(View.VISIBLE);
                    chat_btn_send.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        chat_btn_send = (Button) findViewById(getIdentifierByStr("chat_btn_send",
                                                                 "id"));
        chat_face_container = (LinearLayout) findViewById(getIdentifierByStr("chat_face_container",
                                                                             "id"));
        chat_edit_input.setOnClickListener(myListener);
        chat_face_container = (LinearLayout) findViewById(getIdentifierByStr("chat_face_container",
                                                                             "id"));
        ImageButton ib_chat_emoji = (ImageButton) findViewById(getIdentifierByStr("ib_chat_emoji",
                                                                                  "id"));
        ib_chat_iamge = (ImageButton) findViewById(getIdentifierByStr("ib_chat_image",
                                                                      "id"));

        // Repeats the TextWatcher swap for prefilled text, since setText ran before the watcher
        // existed.
        if (!TextUtils.isEmpty(content)) {
            ib_chat_iamge.setVisibility(View.GONE);
            chat_btn_send.setVisibility(View.VISIBLE);
        }

        chat_voice = (Button) findViewById(getIdentifierByStr("chat_voice",
                                                              "id"));
        chat_voice.setBackground(ToolUtils.getOuterFrame());
        // Hold-to-talk. A press starts a recording named "voice" plus the current milliseconds,
        // and a release or a cancelled gesture stops it and hands it to chat.
        chat_voice.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events are ignored when there is no recorder, but true is still returned.
                if (voiceRecorder != null) {
                    // On press the button turns gray and asks the user to release, and recording
                    // starts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // 按下发送语音
                        chat_voice.setBackgroundColor(Color.GRAY);
                        chat_voice.setText("松开 结束");
                        voiceRecorder.start("voice" + System.currentTimeMillis()); // 开始录音
                    }
                    // Release and cancel both restore the label and frame and stop the recording,
                    // so a drag off the button still ends it.
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // 松开切换到按住 说话
                        chat_voice.setText("按住 说话");
                        chat_voice.setBackground(ToolUtils.getOuterFrame());
                        voiceRecorder.stop(chat); // 停止录音
                    }
                }
                // Consuming every event keeps the gesture on this button, so the later ACTION_UP
                // or ACTION_CANCEL reaches it and the recording is stopped.
                return true;
            }
        });

        ll_editandemoji = (LinearLayout) findViewById(getIdentifierByStr("ll_editandemoji",
                                                                         "id"));
        ib_chat_voice = (ImageButton) findViewById(getIdentifierByStr("ib_chat_voice",
                                                                      "id"));
        // Switches to voice mode. It hides the input row and send button, shows the hold-to-talk
        // button and the keyboard switch, and always brings back the image button.
        ib_chat_voice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ib_chat_voice.setVisibility(View.GONE);
                ib_chat_keyboard.setVisibility(View.VISIBLE);
                chat_voice.setVisibility(View.VISIBLE);
                chat_btn_send.setVisibility(View.GONE);
                ll_editandemoji.setVisibility(View.GONE);
                ib_chat_iamge.setVisibility(View.VISIBLE);
            }
        });

        ib_chat_keyboard = (ImageButton) findViewById(getIdentifierByStr("ib_chat_keyboard",
                                                                         "id"));
        ib_chat_keyboard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ib_chat_voice.setVisibility(View.VISIBLE);
                ib_chat_keyboard.setVisibility(View.GONE);
                chat_voice.setVisibility(View.GONE);
                // Back in keyboard mode, the choice of send or image uses the trimmed text, while
                // the TextWatcher tests untrimmed text. With "  " in the box, typing shows send,
                // but switching back from voice shows image.
                if (!TextUtils.isEmpty(chat_edit_input.getText().toString()
                                                      .trim())) {
                    chat_btn_send.setVisibility(View.VISIBLE);
                    ib_chat_iamge.setVisibility(View.GONE);
                } else {
                    chat_btn_send.setVisibility(View.GONE);
                    ib_chat_iamge.setVisibility(View.VISIBLE);
                }

                ll_editandemoji.setVisibility(View.VISIBLE);
            }
        });

        tv_back = (TextView) findViewById(getIdentifierByStr("tv_back", "id"));
        tv_back.setOnClickListener(myListener);
        ViewPager mViewPager = (ViewPager) findViewById(getIdentifierByStr("face_viewpager",
                                                                           "id"));
        // Keeps exactly one dot selected, the one for the shown page. mDotsLayout is assigned just
        // below, before any page change can fire. One dot has to exist for each page, and the loop
        // below adds them.
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                    mDotsLayout.getChildAt(i).setSelected(false);
                }
                mDotsLayout.getChildAt(position).setSelected(true);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mDotsLayout = (LinearLayout) findViewById(getIdentifierByStr("face_dots_container",
                                                                     "id"));

        staticFacesList = ExpressionUtil.initStaticFaces(this);
        // Number of pages for all faces at the given columns and rows.
        int pagesize = ExpressionUtil.getPagerCount(staticFacesList.size(),
                                                    columns, rows);
        // 遍历所有page

        for (int i = 0; i < pagesize; i++) {
            // Each page view gets its index, the full face list, the grid size and the input box.
            // The views list keeps page order, which FaceVPAdapter and the dot positions share.
            views.add(ExpressionUtil.viewPagerItem(this,
                                                   i,
                                                   staticFacesList,
                                                   columns,
                                                   rows,
                                                   chat_edit_input));
            // ViewGroup.LayoutParams takes raw pixels, so each dot is 16 by 16 pixels whatever the
            // screen density.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(16, 16);
            mDotsLayout.addView(dotsItem(i), params);
        }

        FaceVPAdapter faceVPAdapter = new FaceVPAdapter(views);
        mViewPager.setAdapter(faceVPAdapter);
        // Marks the first dot to match page 0, which the pager shows first; at least one page must
        // exist here.
        mDotsLayout.getChildAt(0).setSelected(true);
        ib_chat_emoji.setOnClickListener(myListener);
        ib_chat_iamge.setOnClickListener(myListener);
        TextView tv_account = (TextView) findViewById(getIdentifierByStr("tv_account",
                                                                         "id"));

        // The title uses the roster nickname when one is set. Otherwise, or without a roster
        // entry, it uses ToolUtils.getBuddyAccount(account), wrapped as "与" + name + "聊天".
        if (toEntry != null) {
            String nickName = toEntry.getName();
            if (TextUtils.isEmpty(nickName)) {
                tv_account.setText("与" + ToolUtils.getBuddyAccount(account)
                                   + "聊天");
            } else {
                tv_account.setText("与" + nickName + "聊天");
            }
        } else {
            tv_account.setText("与" + ToolUtils.getBuddyAccount(account) + "聊天");
        }
        chat_btn_send.setOnClickListener(myListener);
        listView = (ListView) findViewById(getIdentifierByStr("lv_chat", "id"));
        // Transparent selector and no divider, so rows show no press highlight or separator line.
        listView.setSelector(getIdentifierByStr("transparent", "color"));
        listView.setDivider(null);

        // The adapter wraps the cursor fetched on the first line of this method, and the list
        // starts scrolled to the newest of the up to ten rows.
        adapter = new MyChatAdapter(cursor);
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCursor().getCount() - 1);
        // Assigned last; initChat reads it only after findView has returned.
        ll_btn = (LinearLayout) findViewById(getIdentifierByStr("ll_btn",
                                                                "id"));
    }

    /**
     * 表情页指示点
     * 
     * @param position
     * @return
     */
    private ImageView dotsItem(int position) {
        // Builds the indicator dot for emoji page position by inflating dot_image and taking its
        // face_dot view, then sets the dot's id to position. findView adds the result to
        // mDotsLayout, and addView needs a view without a parent, so face_dot has to be the root
        // of that layout.
        View layout = View.inflate(this,
                                   getIdentifierByStr("dot_image", "layout"),
                                   null);
        ImageView iv = (ImageView) layout.findViewById(getIdentifierByStr("face_dot",
                                                                          "id"));
        iv.setId(position);
        return iv;
    }

    /**
     * dialog 复制弹框
     * 
     * @param context
     * @return
     */
    private Dialog getDialog(Context context) {
        // Builds, shows and returns the copy/forward dialog with the "dialog" style. The local
        // variable shadows the field, and copyListener stores the returned dialog in that field so
        // listener can dismiss it. Touching outside also closes the dialog, and both actions go to
        // listener.
        Dialog dialog = new Dialog(context,
                                   getIdentifierByStr("dialog", "style"));
        View view = View.inflate(context,
                                 getIdentifierByStr("dialog_copyandforward",
                                                    "layout"),
                                 null);
        TextView tv_copy = (TextView) view.findViewById(getIdentifierByStr("tv_copy",
                                                                           "id"));
        TextView tv_forward = (TextView) view.findViewById(getIdentifierByStr("tv_forward",
                                                                              "id"));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        tv_forward.setOnClickListener(listener);
        tv_copy.setOnClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * 聊天消息列表适配器
     */
    class MyChatAdapter extends CursorAdapter {

        /**
         * One BitmapUtils for the adapter loads image message bodies into the row image views.
         */
        BitmapUtils bitmapUtils = new BitmapUtils(ChatActivity.this);

        public MyChatAdapter(Cursor c) {
            super(ChatActivity.this, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; bindView fills it and keeps its ViewHolder in the tag.
            return View.inflate(ChatActivity.this,
                                getIdentifierByStr("item_chat", "layout"),
                                null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Columns are read by name: from_account, time, body, type and path. Depending on
            // type, body holds the text, the image location or the remote voice location, and path
            // holds the local audio file.
            String fromAccount = cursor.getString(cursor.getColumnIndex("from_account"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            final String audioNativePath = cursor.getString(cursor.getColumnIndex("path"));
            System.out.println("本地语音:" + audioNativePath);
            // imagePath is simply body. The voice listeners use it as the download and play
            // source, and the image listeners pass it to ChatImageActivity.
            final String imagePath = body;
            // The holder is built once per inflated row and reused when the list recycles that
            // row, so the findViewById lookups run only once per row view.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.ll_receive = (LinearLayout) view.findViewById(getIdentifierByStr("ll_receive",
                                                                                        "id"));
                holder.ll_send = (LinearLayout) view.findViewById(getIdentifierByStr("ll_send",
                                                                                     "id"));
                holder.iv_buddyreceiver = (ImageView) view.findViewById(getIdentifierByStr("iv_buddyreceiver",
                                                                                           "id"));
                holder.iv_buddysend = (ImageView) view.findViewById(getIdentifierByStr("iv_buddysend",
                                                                                       "id"));
                holder.tv_message = (TextView) view.findViewById(getIdentifierByStr("tv_message",
                                                                                    "id"));
                holder.tv_sendmessage = (TextView) view.findViewById(getIdentifierByStr("tv_sendmessage",
                                                                                       "id"));
                holder.tv_time = (TextView) view.findViewById(getIdentifierByStr("tv_time",
                                                                                 "id"));
                holder.iv_receiverchat_image = (ImageView) view.findViewById(getIdentifierByStr("iv_receiverchat_image",
                                                                                                "id"));
                holder.iv_sendchat_image = (ImageView) view.findViewById(getIdentifierByStr("iv_sendchat_image",
                                                                                            "id"));
                holder.iv_chat_voice_recevier = (ImageView) view.findViewById(getIdentifierByStr("iv_chat_voice_recevier",
                                                                                                 "id"));
                holder.iv_chat_voice_send = (ImageView) view.findViewById(getIdentifierByStr("iv_chat_voice_send",
                                                                                             "id"));
                view.setTag(holder);
            }

            // The content kind follows type. "msg_type_img" shows both image views,
            // "msg_type_voice" shows both voice icons, and any other value, null included, shows
            // both text views. Send and receive variants are always filled together, and the
            // from_account check below hides the other side.
            if ("msg_type_img".equals(type)) {
                // 图片显示
                holder.tv_message.setVisibility(View.GONE);
                holder.tv_sendmessage.setVisibility(View.GONE);
                holder.iv_chat_voice_recevier.setVisibility(View.GONE);
                holder.iv_chat_voice_send.setVisibility(View.GONE);
                holder.iv_receiverchat_image.setVisibility(View.VISIBLE);
                holder.iv_sendchat_image.setVisibility(View.VISIBLE);
                // body is passed as the image source for both the receive and send image views.
                bitmapUtils.display(holder.iv_receiverchat_image, body);
                bitmapUtils.display(holder.iv_sendchat_image, body);
            } else if ("msg_type_voice".equals(type)) {
                // 语音
                holder.tv_message.setVisibility(View.GONE);
                holder.tv_sendmessage.setVisibility(View.GONE);
                holder.iv_chat_voice_recevier.setVisibility(View.VISIBLE);
                holder.iv_chat_voice_send.setVisibility(View.VISIBLE);
                holder.iv_receiverchat_image.setVisibility(View.GONE);
                holder.iv_sendchat_image.setVisibility(View.GONE);
            } else {
                holder.tv_message.setVisibility(View.VISIBLE);
                holder.tv_sendmessage.setVisibility(View.VISIBLE);
                holder.iv_chat_voice_recevier.setVisibility(View.GONE);
                holder.iv_chat_voice_send.setVisibility(View.GONE);
                holder.iv_receiverchat_image.setVisibility(View.GONE);
                holder.iv_sendchat_image.setVisibility(View.GONE);
            }

            // 点好友标签进入好友信息界面，点自己标签将看见自己信息
            holder.iv_buddyreceiver.setOnClickListener(buddyLableListenner);
            // Both avatars share buddyLableListenner, which tells them apart by view id.
            holder.iv_buddysend.setOnClickListener(buddyLableListenner);

            // 点击语音播放播放动画
            final ImageView voice_recevier = holder.iv_chat_voice_recevier;
            // Listeners are set again on every bind because the closures hold this row's paths;
            // otherwise a recycled row would act on an older message. If the local file exists it
            // is played, otherwise the audio is downloaded from body and played from there.
            holder.iv_chat_voice_recevier.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 判断文件是否存在
                    File file = new File(audioNativePath);
                    if (file.exists()) {
                        ToolUtils.startAnimation(ChatActivity.this,
                                                 voice_recevier,
                                                 getIdentifierByStr("animation_voice_recevier",
                                                                    "drawable"),
                                                 getIdentifierByStr("chatfrom_voice_playing",
                                                                    "drawable"),
                                                 audioNativePath);
                    } else {
                        // The animation starts right after downloadAudio is called and is given
                        // the remote path in body, not the local path.
                        ToolUtils.downloadAudio(ChatActivity.this, imagePath); // 下载语音
                        ToolUtils.startAnimation(ChatActivity.this,
                                                 voice_recevier,
                                                 getIdentifierByStr("animation_voice_recevier",
                                                                    "drawable"),
                                                 getIdentifierByStr("chatfrom_voice_playing",
                                                                    "drawable"),
                                                 imagePath);
                    }
                }
            });
            final ImageView voice_send = holder.iv_chat_voice_send;
            // Same as the receive side, with the send-side animation and playing drawables.
            holder.iv_chat_voice_send.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 判断文件是否存在
                    File file = new File(audioNativePath);
                    if (file.exists()) {
                        ToolUtils.startAnimation(ChatActivity.this,
                                                 voice_send,
                                                 getIdentifierByStr("animation_voice_send",
                                                                    "drawable"),
                                                 getIdentifierByStr("chatto_voice_playing",
                                                                    "drawable"),
                                                 audioNativePath);
                    } else {
                        ToolUtils.downloadAudio(ChatActivity.this, imagePath); // 下载语音
                        ToolUtils.startAnimation(ChatActivity.this,
                                                 voice_send,
                                                 getIdentifierByStr("animation_voice_send",
                                                                    "drawable"),
                                                 getIdentifierByStr("chatto_voice_playing",
                                                                    "drawable"),
                                                 imagePath);
                    }
                }
            });

            // Both image views open ChatImageActivity with body under "imagePath".
            holder.iv_receiverchat_image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 放大图片
                    Intent intent = new Intent(ChatActivity.this,
                                               ChatImageActivity.class);
                    intent.putExtra("imagePath", imagePath);
                    startActivity(intent);
                }
            });

            holder.iv_sendchat_image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 放大图片
                    Intent intent = new Intent(ChatActivity.this,
                                               ChatImageActivity.class);
                    intent.putExtra("imagePath", imagePath);
                    startActivity(intent);
                }
            });
            // 判断是否是表情
            SpannableStringBuilder sb_message = ExpressionUtil.prase(ChatActivity.this,
                                                                     holder.tv_message,
                                                                     body);
            // Each text view gets its own result from ExpressionUtil.prase, which receives the
            // target view along with body.
            SpannableStringBuilder sb_sendmessage = ExpressionUtil.prase(ChatActivity.this,
                                                                         holder.tv_sendmessage,
                                                                         body);
            holder.tv_message.setText(sb_message);
            holder.tv_sendmessage.setText(sb_sendmessage);
            // 长按复制
            holder.tv_message.setOnLongClickListener(copyListener);
            // Long press on either text view opens the copy/forward dialog through copyListener.
            holder.tv_sendmessage.setOnLongClickListener(copyListener);
            // The side is chosen by comparing from_account with the own account: equal shows the
            // send container, any other value shows the receive container.
            if (fromAccount.equals(XmppConnectionManager.account)) { // 判断消息是自己发的还是好友发的
                holder.ll_send.setVisibility(View.VISIBLE);
                holder.ll_receive.setVisibility(View.GONE);
            } else {
                holder.ll_receive.setVisibility(View.VISIBLE);
                holder.ll_send.setVisibility(View.GONE);
            }
            // The stored time value is formatted for display by ToolUtils.getTime.
            holder.tv_time.setText(ToolUtils.getTime(time));

        }

    }

    /**
     * viewholder
     */
    class ViewHolder {
        /**
         * Container for messages from the contact; bindView shows it when from_account differs
         * from the own account.
         */
        public LinearLayout ll_receive;
        /**
         * Container for messages from the own account.
         */
        public LinearLayout ll_send;
        public ImageView    iv_buddyreceiver; // 好友标签
        public ImageView    iv_buddysend;     // 自己标签
        public ImageView    iv_sendchat_image;
        public TextView     tv_message;
        public TextView     tv_sendmessage;
        public TextView     tv_time;
        public ImageView    iv_receiverchat_image;
        /**
         * Voice icon on the receive side; its listener plays the local file or falls back to body.
         */
        public ImageView    iv_chat_voice_recevier;
        public ImageView    iv_chat_voice_send;
    }

    /**
     * Releases what onCreate set up. The observer is unregistered only when initChat registered
     * it, under the same toEntry test. The adapter's cursor is closed before the helper that owns
     * its database, and super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        if (toEntry != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        adapter.getCursor().close();
        myIMHelper.close();
        super.onDestroy();
    }

    /**
     * 关闭键盘
     */
    public void hideSoftInputView() {
        // Closes the soft keyboard only when the window's soft input mode is not STATE_HIDDEN and
        // some view has focus, since the focused view supplies the window token. HIDE_NOT_ALWAYS
        // leaves a keyboard the user opened on purpose in place.
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 查询聊天信息
     */
    public Cursor queryChatMessage() {
        // Opens the helper and stores it in the field for onDestroy. The SQL takes the ten newest
        // rows of this session by Time, then reverses them to oldest-first. For a session with
        // times 1 to 25, the inner query yields 25 down to 16 and the outer one 16 up to 25. Fewer
        // than ten rows are all returned. account is bound as a parameter.
        myIMHelper = new MyIMHelper(this);
        SQLiteDatabase database = myIMHelper.getWritableDatabase();
        String sql = "select te.* from (SELECT * FROM sms where session_id = ? "
                     + "order by Time desc LIMIT 0,10) te order by te.Time asc";
        return database.rawQuery(sql, new String[] { String.valueOf(account) });
    }

    /**
     * Handles only a successful pick under REQUSET. It reads the file path of the chosen image
     * from the MediaStore DATA column of the first result row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUSET && resultCode == RESULT_OK) {
            Uri originalUri = data.getData();
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(originalUri,
                                                       proj,
                                                       null,
                                                       null,
                                                       null);
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String imagePath = cursor.getString(columnIndex);

            // The network is checked before any file or HTTP work. Without it only a toast
            // appears, and the gallery cursor is still closed at the end.
            if (ToolUtils.isNetworkStatusOK(ChatActivity.this)) {
                System.out.println(imagePath);
                // The 60000 passed to HttpUtils is a timeout in milliseconds, that is 60 seconds.
                HttpUtils httpUtils = new HttpUtils(60000);
                RequestParams params = new RequestParams();
                // The image from ToolUtils.getImage is re-encoded as JPEG at quality 50 of 100
                // into temp_image.jpg at the external storage root. The file name is fixed, so
                // each upload overwrites the previous file.
                Bitmap bitmap = ToolUtils.getImage(imagePath);
                File imageFile = new File(Environment.getExternalStorageDirectory()
                                                     .getAbsolutePath()
                                          + "/temp_image.jpg");
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the temp file cannot be written, the user sees a toast, the gallery
                    // cursor is closed here, and the method returns without uploading.
                    Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    cursor.close();
                    return;
                }
                // Uploaded as the multipart field "picFile" with content type "image/jpg".
                params.addBodyParameter("picFile", imageFile, "image/jpg");
                      // The request is asynchronous, so the callbacks run after onActivityResult
                      // has returned; they do not use the gallery cursor closed below.
                      httpUtils.send(HttpMethod.POST,
                                "http://upload.example:9098/IMFileServer/UploadServlet",
                                params,
                                new RequestCallBack<String>() {

                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseinfo) {
                                        String json = responseinfo.result;
                                        System.out.println("响应:" + json);
                                        // 发送图片
                                        try {
                                            JSONObject jsonObject = new JSONObject(json);
                                            // The server reply must be JSON with a "path" field.
                                            // Parse errors, a missing "path" and a failed send
                                            // are shown, and an empty path sends nothing.
                                            String path = jsonObject.getString("path");
                                            if (!TextUtils.isEmpty(path)) {
                                                // Builds the message body from the returned path; a
                                                // path of "up/a.jpg" gives
                                                // {"MesType":"MesImage","path":"up/a.jpg"}.
                                                String jsonFormat = "{\"MesType\":\"%s\",\"path\":\"%s\"}";
                                                String mesjson = String.format(jsonFormat,
                                                                               "MesImage",
                                                                               path);
                                                Message msg = new Message();
                                                msg.setFrom(XmppConnectionManager.account);
                                                msg.setTo(toEntry.getUser());
                                                msg.setType(Message.Type.chat);
                                                msg.setBody(mesjson);
                                                // Same order as for text: send first, then the
                                                // network check, then the local save and a session
                                                // update with "msg_type_img" and the returned path.
                                                chat.sendMessage(msg);
                                                if (ToolUtils.isNetworkStatusOK(ChatActivity.this)) {
                                                    ToolUtils.saveMessage(ChatActivity.this,
                                                                          msg,
                                                                          account);
                                                    ToolUtils.updateSession(ChatActivity.this,
                                                                            account,
                                                                            XmppConnectionManager.account,
                                                                            "msg_type_img",
                                                                            path);
                                                } else {
                                                    Toast.makeText(ChatActivity.this,
                                                                   "请检查网络",
                                                                   Toast.LENGTH_SHORT)
                                                         .show();
                                                }

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    @Override
                                    public void onFailure(HttpException error,
                                                          String msg) {
                                        // An upload failure is logged and shown.
                                        System.out.println(msg);
                                        Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                    }
                                });

            } else {
                Toast.makeText(ChatActivity.this, "请检查网络", Toast.LENGTH_SHORT)
                     .show();
            }
            // Closes the gallery cursor for both network branches; the IOException branch has
            // already closed it before returning.
            cursor.close();
        }
    }
}
