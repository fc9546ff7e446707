/*
 * Logs the user into the XMPP server and hands off to the main screen. findView prefills the
 * fields with the credentials saved by a previous successful login. On click, the listener first
 * configures the server address and port from preferences. Then, only if both fields are
 * non-empty, it connects and logs in on a background thread. Success saves the credentials, sets
 * the shared full account, starts the buddy and chat services and opens MainActivity; any failure
 * disconnects and shows a toast.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrivex.app.service.BuddyService;
import com.zalrivex.app.service.ChatService;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionConfiguration;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 登录页面
 *
 */
public class LoginActivity extends Activity {

    private EditText et_account;
    private EditText et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        findView();
    }

    private void findView() {
        // The keys "username" and "password" are the same ones written after a successful login,
        // so a returning user sees them prefilled.
        String username = ToolUtils.getSP(this, "username");
        String password = ToolUtils.getSP(this, "password");
        et_account = (EditText) findViewById(R.id.et_account);
        et_account.setText(username);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password.setText(password);
        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(loginListener);
    }

    private View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Input is trimmed, so input made only of spaces counts as empty and no login is
            // attempted.
            final String account = et_account.getText().toString().trim();
            final String password = et_password.getText().toString().trim();

            // IM地址和端口取自启动页配置写入的IMAddress/IMPort
            String address = PreferenceUtils.getString(LoginActivity.this, "IMAddress", "203.0.113.10");
            // Port 5222 is the default when no port has been stored.
            int port = PreferenceUtils.getInt(LoginActivity.this, "IMPort", 5222);
            // Configuration runs before the empty-field check, so it happens on every click, even
            // when no login follows.
            XmppConnectionConfiguration.initIMConifg(address, port);
            ToolUtils.putString(LoginActivity.this, "IMAddress", address);
            ToolUtils.putInt(LoginActivity.this, "IMPort", port);

            // An empty account or password returns silently, with no toast.
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                //连接服务器
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
                            connection.connect();
                            connection.login(account, password);
                            // Set before the services and MainActivity start; MainActivity's file
                            // receiver writes this value as the to_account of received files.
                            XmppConnectionManager.account = account + "@im-server.example";


                            // Saved only after login succeeds, so credentials that fail to log in
                            // are not stored.
                            ToolUtils.putSP(LoginActivity.this, "username", account);
                            ToolUtils.putSP(LoginActivity.this, "password", password);

                            Intent buddyService = new Intent(LoginActivity.this, BuddyService.class);
                            startService(buddyService);

                            Intent chatService = new Intent(LoginActivity.this, ChatService.class);
                            startService(chatService);

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the login screen, so pressing back in MainActivity
                            // does not return to it.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 断开失败的连接, 再次登录时重新连接
                            XmppConnectionManager.getInstance().getConnection().disconnect();
                            // Toasts must be shown from the UI thread, so the worker posts the
                            // message there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    };

}
