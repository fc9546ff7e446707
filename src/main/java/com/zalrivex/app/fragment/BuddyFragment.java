/*
 * Shows the buddy rows of the signed-in account from BuddyProvider in a list and keeps that list
 * current. onCreate queries the cursor and then registers a content observer whose callbacks
 * requery the same cursor, so the CursorAdapter built in onCreateView redraws when the provider
 * reports a change. Tapping a row reads its account column and opens ChatActivity. Long-pressing a
 * row opens a dialog whose button opens RemarkActivity for that account, and the add-contact row
 * opens SearchActivity. onDestroy unregisters the observer before closing the cursor.
 */
package com.zalrivex.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.activity.ChatActivity;
import com.zalrivex.app.activity.RemarkActivity;
import com.zalrivex.app.activity.SearchActivity;
import com.zalrivex.app.fragment.base.BaseFragment;
import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

public class BuddyFragment extends BaseFragment {
    private Context mContext;

    private ListView lv_friend;
    private LinearLayout ll_add_constact;

    private Cursor buddyCursor;

    /**
     * The Handler is tied to the Looper of the thread that constructs the fragment, so onChange
     * runs there; both overloads requery, so a change is handled whichever one the platform
     * invokes.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            buddyCursor.requery();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            buddyCursor.requery();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // initAdapter has to run before onCreateView, which hands buddyCursor to the adapter;
        // onCreate comes first in the fragment lifecycle, so the cursor exists by then, and the
        // observer is registered only once there is a cursor to requery.
        initAdapter();
        initObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View friendView = inflater.inflate(getIdentifierByStr("fragment_buddy", "layout"), null);
        lv_friend = (ListView) friendView.findViewById(getIdentifierByStr("lv_friend", "id"));
        ll_add_constact = (LinearLayout) friendView.findViewById(getIdentifierByStr("ll_add_constact", "id"));

        ll_add_constact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SearchActivity.class);
                startActivity(intent);
            }
        });
        final BuddyAdapter myAdapter = new BuddyAdapter(buddyCursor);
        lv_friend.setAdapter(myAdapter);
        lv_friend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moving the shared cursor to the tapped position selects the row whose account
                // column is read; the adapter binds its rows from this same cursor.
                buddyCursor.moveToPosition(position);
                String account = buddyCursor.getString(buddyCursor.getColumnIndex("account"));
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("account", account);
                startActivity(intent);
            }
        });

        lv_friend.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                buddyCursor.moveToPosition(position);
                final String account = buddyCursor.getString(buddyCursor.getColumnIndex("account"));
                getSettingDialog(mContext, account);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        return friendView;
    }

    private void initObserver() {
        // With notifyForDescendants set to true, a change reported on BuddyProvider.uri or on any
        // URI below it triggers the observer.
        mContext.getContentResolver().registerContentObserver(BuddyProvider.uri, true, observer);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps onChange from requerying the cursor after the next line closes
        // it.
        mContext.getContentResolver().unregisterContentObserver(observer);
        buddyCursor.close();
        super.onDestroy();
    }

    private void initAdapter() {
        // Selects only rows whose sign column equals XmppConnectionManager.account, ordered by the
        // sort column ascending; the null projection returns every column, including the account
        // and name columns read elsewhere.
        buddyCursor = mContext.getContentResolver().query(BuddyProvider.uri, null, "sign=?",
                new String[] { XmppConnectionManager.account }, "sort ASC");
    }

    private Dialog getSettingDialog(Context context, final String account) {
        final Dialog dialog = new Dialog(context, getIdentifierByStr("dialog", "style"));
        View view = View.inflate(context, getIdentifierByStr("dialog_custom", "layout"), null);
        Button btn_setting_nick = (Button)view.findViewById(getIdentifierByStr("btn_setting_nick", "id"));
        dialog.setContentView(view);
        // Touching outside the dialog cancels it without opening anything.
        dialog.setCanceledOnTouchOutside(true);
        btn_setting_nick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, RemarkActivity.class);
                intent.putExtra("account", account);
                mContext.startActivity(intent);
                // The dialog is dismissed only after RemarkActivity has been started; the listener
                // reaches it through the final local captured above.
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    class BuddyAdapter extends CursorAdapter {

        public BuddyAdapter(Cursor c) {
            super(getActivity(), c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return View.inflate(context, getIdentifierByStr("item_buddy", "layout"), null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv_buddy = (TextView) view.findViewById(getIdentifierByStr("tv_buddy", "id"));
            String account = cursor.getString(cursor.getColumnIndex("account"));
            String nickName = cursor.getString(cursor.getColumnIndex("name"));
            // A null or empty name falls back to the text ToolUtils.getBuddyAccount gives for the
            // account; otherwise the name is shown.
            if (TextUtils.isEmpty(nickName)) {
                tv_buddy.setText(ToolUtils.getBuddyAccount(account));
            } else {
                tv_buddy.setText(nickName);
            }
        }

    }
}
