/*
 * Finds users to add as buddies by three routes: typing an account, picking from the phone's
 * contacts, or scanning a QR code. Each route ends in searchBuddy, which runs an XMPP user search
 * against the server's "search." subdomain and opens InfoActivity for the first match. The
 * contacts route needs READ_CONTACTS. It copies every contact number into SearchProvider with a
 * status tag from getBuddyTag ("1" already in the roster, "2" found on the server, "3" not found).
 * It then reads the rows back into three parallel lists that MyAdapter shows. A row's button
 * searches that number with apply set, so a miss offers an SMS invitation instead of a toast.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.provider.SearchProvider;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

public class SearchActivity extends BaseActivity {
    private EditText et_buddy_account;
    private ListView lv_phone_contact;
    /**
     * The three lists are parallel and filled together by queryBuddy: index i of each belongs to
     * the same contact row, and MyAdapter reads them by position.
     */
    private ArrayList<String> mContactsName;
    private ArrayList<String> mContactsNumber;
    private ArrayList<String> mBuddyTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdentifierByStr("activity_search", "layout"));
        findView();
    }

    private void findView() {
        et_buddy_account = (EditText) findViewById(getIdentifierByStr("et_buddy_account", "id"));
        Button btn_search = (Button) findViewById(getIdentifierByStr("btn_search", "id"));
        btn_search.setOnClickListener(listener);

        TextView tv_back = (TextView) findViewById(getIdentifierByStr("tv_back", "id"));
        tv_back.setOnClickListener(listener);
        TextView tv_contact = (TextView) findViewById(getIdentifierByStr("tv_contact", "id"));
        tv_contact.setOnClickListener(listener);
        TextView tv_sweep = (TextView) findViewById(getIdentifierByStr("tv_sweep", "id"));
        tv_sweep.setOnClickListener(listener);

        lv_phone_contact = (ListView) findViewById(getIdentifierByStr("lv_phone_contact", "id"));
        // Item clicks do nothing; rows act only through their button.
        lv_phone_contact
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                    }
                });

    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == getIdentifierByStr("btn_search", "id")) {
                String account = et_buddy_account.getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    // The im_username_suffix string is appended when it is non-empty, turning a
                    // typed name into a full account. Example: "alice" with a suffix of "@host" is
                    // searched as "alice@host".
                    int sid = getIdentifierByStr("im_username_suffix",
                            "string");
                    String fix = getResources().getString(sid);
                    if (!TextUtils.isEmpty(fix)) {
                        account += fix;
                    }
                    searchBuddy(account, false);
                }
            }else if (id == getIdentifierByStr("tv_back", "id")) {
                finish();
            }else if (id == getIdentifierByStr("tv_contact", "id")) {
                // When the permission is missing, the answer comes back in
                // onRequestPermissionsResult, which shows the contacts only if the permission was
                // granted.
                if (ContextCompat.checkSelfPermission(SearchActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SearchActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.REQUEST_CONTACTS_CODE);
                } else {
                    showContacts();
                }
            }else if (id == getIdentifierByStr("tv_sweep", "id")) {
                // The scan screen's result returns to onActivityResult, which pulls out the id and
                // searches without the invite fallback.
                Intent intent = new Intent(SearchActivity.this,
                        ActivityForScan.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", "二维码");
                intent.putExtra("headerColor", "#f08030");
                startActivityForResult(intent, Constants.REQUEST_SCANCODE);
            }
        }
    };

    /**
     * One listener serves every row's button. The phone number comes from the button tag set in
     * getView and gets the same account suffix as a typed name.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = v.getTag().toString();
            String suffix = getResources().getString(
                    getIdentifierByStr("im_username_suffix", "string"));
            if (!TextUtils.isEmpty(suffix)) {
                phone += suffix;
            }
            searchBuddy(phone, true);
        }
    };

    /**
     * Gets the server's search form, answers it to search by Username for the given name, and
     * reads the result rows. Only the first row is used: its jid opens InfoActivity with rt set to
     * "ra". With no rows, apply decides between opening the SMS app with the invitation text and a
     * "no such user" toast. Any exception, including a row lacking a jid or name value, ends in a
     * "search failed" toast.
     */
    private void searchBuddy(String name, boolean apply) {
        try {
            XMPPConnection connection = XmppConnectionManager.getInstance()
                    .getConnection();
            UserSearchManager search = new UserSearchManager(connection);
            final Form searchForm = search.getSearchForm("search."
                    + connection.getServiceName());
            final Form answerForm = searchForm.createAnswerForm();
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", name);
            final ReportedData data = search.getSearchResults(answerForm,
                    "search." + connection.getServiceName());

            // Only prints the label, type and variable of each result column to standard output;
            // nothing else reads them.
            Iterator<ReportedData.Column> columns = data.getColumns();
            while (columns.hasNext()) {
                ReportedData.Column col = columns.next();
                System.out.println("label aaaaaaaaaa:" + col.getLabel());
                System.out.println("type:" + col.getType());
                System.out.println("var:" + col.getVariable());
            }
            final Iterator<ReportedData.Row> it = data.getRows();

            if (it.hasNext()) {
                ReportedData.Row row = it.next();
                String userName = row.getValues("jid").next()
                        .toString();

                // The name value is only printed, yet a missing one still throws and leads to the
                // catch block.
                String nickName = row.getValues("name").next()
                        .toString();
                System.out.println("string:"+nickName);
                if (!TextUtils.isEmpty(userName)) {
                    Intent intent = new Intent(this, InfoActivity.class);
                    intent.putExtra("account", userName);
                    intent.putExtra("rt", "ra");
                    startActivity(intent);
                }
            } else {
                if (apply) {
                    int id = getIdentifierByStr("im_friends_sms_share", "string");
                    String cont = getResources().getString(id);
                    if (!TextUtils.isEmpty(cont)) {
                        // An "smsto:" URI with no number opens the messaging app with only the
                        // body filled in, so the recipient is chosen there.
                        Uri smsToUri = Uri.parse("smsto:");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                        intent.putExtra("sms_body", cont);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "没有此用户",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "搜索失败",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the same search as searchBuddy but returns a status instead of navigating. It returns
     * "1" when the first matched jid is already in the roster, "2" when the user exists but is not
     * a buddy, and "3" when nobody is found. On any exception it returns the empty string. getView
     * matches none of its cases for that value, so the row keeps whatever visibility its view
     * already had.
     */
    protected String getBuddyTag(String name) {
        String remark = "";
        try {
            XMPPConnection connection = XmppConnectionManager.getInstance()
                    .getConnection();
            UserSearchManager search = new UserSearchManager(connection);
            final Form searchForm = search.getSearchForm("search."
                    + connection.getServiceName());
            final Form answerForm = searchForm.createAnswerForm();
            answerForm.setAnswer("Username", true);
            answerForm.setAnswer("search", name);
            final ReportedData data = search.getSearchResults(answerForm,
                    "search." + connection.getServiceName());
            final Iterator<ReportedData.Row> it = data.getRows();

            if (it.hasNext()) {
                ReportedData.Row row = it.next();
                String userName = row.getValues("jid").next()
                        .toString();
                System.out.println("userName"+userName);
                Roster roster = XmppConnectionManager.getInstance()
                        .getConnection().getRoster();
                RosterEntry rosterEntry = roster.getEntry(userName);
                if ( rosterEntry != null ) {
                    remark = "1";// 已添加
                } else {
                    remark = "2";// 添加
                }
            } else {
                remark = "3";// 邀请
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remark;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is checked for length before index 0 is read, since it can be empty when
        // the request is interrupted.
        if (requestCode == Constants.REQUEST_CONTACTS_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        }
    }

    /**
     * The order matters. addContact rebuilds the provider table, and queryBuddy loads it into the
     * lists. Only then is the adapter created, because getCount reads mContactsNumber, which is
     * null before queryBuddy runs.
     */
    private void showContacts() {
        addContact();
        queryBuddy();
        MyAdapter adapter = new MyAdapter();
        lv_phone_contact.setAdapter(adapter);
    }

    /**
     * Replaces all three lists with new ones and fills them from SearchProvider in ascending stamp
     * order. Rows therefore group by tag: empty tags from failed lookups first, then "1", "2" and
     * "3".
     */
    protected void queryBuddy() {
        String[] PHONES_PROJECTION = new String[] { "contactsname",
                "contactsnumber", "stamp" };
        mContactsName = new ArrayList<String>();
        mContactsNumber = new ArrayList<String>();
        mBuddyTags = new ArrayList<String>();
        ContentResolver resolver = getContentResolver();
        Cursor phoneCursor = resolver.query(SearchProvider.uri,
                PHONES_PROJECTION, null, null, " STAMP asc");
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(SearchProvider.Table.CONTACTSNAME));
                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(SearchProvider.Table.CONTACTSNUMBER));
                String buddyTag = phoneCursor.getString(phoneCursor.getColumnIndex(SearchProvider.Table.STAMP));
                mContactsName.add(contactName);
                mContactsNumber.add(phoneNumber);
                mBuddyTags.add(buddyTag);
            }
            phoneCursor.close();
        }
    }

    /**
     * Clears SearchProvider, then walks every phone row of the device contacts, skipping empty
     * numbers, and inserts name, number and getBuddyTag's status. A contact with several numbers
     * gives one row per number, and each row costs one server search, done one after another on
     * the calling thread.
     */
    protected void addContact() {
        String[] PHONES_PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
        // These indexes follow the order of PHONES_PROJECTION. PHOTO_ID and CONTACT_ID are
        // requested but never read.
        int PHONES_DISPLAY_NAME_INDEX = 0;
        int PHONES_NUMBER_INDEX = 1;
        ContentResolver resolver = getContentResolver();
        resolver.delete(SearchProvider.uri, null, null);
        Cursor phoneCursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONES_PROJECTION, null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                String phoneNumber = phoneCursor
                        .getString(PHONES_NUMBER_INDEX);
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                String contactName = phoneCursor
                        .getString(PHONES_DISPLAY_NAME_INDEX);
                ContentValues values = new ContentValues();
                values.put(SearchProvider.Table.CONTACTSNAME, contactName);
                values.put(SearchProvider.Table.CONTACTSNUMBER, phoneNumber);
                values.put(SearchProvider.Table.STAMP, getBuddyTag(phoneNumber));
                resolver.insert(SearchProvider.uri, values);
            }
            phoneCursor.close();
        }
    }

    /**
     * The row count is the size of mContactsNumber. getItem returns null, so row data is reached
     * by position in the three lists.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContactsNumber.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated rows are reused, so each status branch below sets the visibility of both
            // the button and the label; otherwise a row would show the state of the row the view
            // last held.
            if (convertView == null) {
                convertView = View.inflate(SearchActivity.this, getIdentifierByStr(
                        "item_search", "layout"), null);
            }

            TextView tv_buddy = (TextView) convertView.findViewById(getIdentifierByStr(
                    "tv_buddy", "id"));
            tv_buddy.setText(mContactsName.get(position));

            TextView tv_already_add = (TextView) convertView.findViewById(getIdentifierByStr(
                    "tv_already_add", "id"));

            Button btn_add = (Button) convertView.findViewById(getIdentifierByStr(
                    "btn_add", "id"));
            btn_add.setOnClickListener(addListener);
            // The tag carries this row's number to addListener and is set again on every bind
            // because views are reused.
            btn_add.setTag(mContactsNumber.get(position));
            String buddyTag = mBuddyTags.get(position);
            if ("2".equals(buddyTag)) {
                btn_add.setText("添加");
                btn_add.setVisibility(View.VISIBLE);
                tv_already_add.setVisibility(View.GONE);
            } else if ("3".equals(buddyTag)) {
                btn_add.setText("邀请");
                btn_add.setVisibility(View.VISIBLE);
                tv_already_add.setVisibility(View.GONE);
            } else if ("1".equals(buddyTag)) {
                btn_add.setVisibility(View.GONE);
                tv_already_add.setVisibility(View.VISIBLE);
                tv_already_add.setText("已添加");
            }
            return convertView;
        }

    }

    /**
     * Any result that carries data is handled, whatever the requestCode or resultCode. The
     * "scanCode" extra is reduced to an id by parseIMID and searched without the invite fallback.
     * A null id from a code that does not match is passed on unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the scan screen is left without a result
        if (data != null) {
            final String scanCode = data.getStringExtra("scanCode");
            final String parseIMID = parseIMID(scanCode);
            System.out.println("扫描-结果："+parseIMID);
            searchBuddy(parseIMID, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Finds "gokIMID" anywhere in the source, with any non-word characters around it, and returns
     * the run of word characters right after it. Example: "xx:gokIMID=abc123&y" matches from ":",
     * and group 2 is "abc123". Returns null when "gokIMID" does not occur.
     */
    public String parseIMID(String source) {
        Pattern pattern = Pattern.compile("(\\W*gokIMID\\W*)+?(\\w*)");
        Matcher mather = pattern.matcher(source);
        boolean tag = mather.find();
        System.out.println(tag);
        if (tag) {
            return mather.group(2);
        }
        return null;
    }
}
