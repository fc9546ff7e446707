package com.zalrivex.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivex.app.activity.ChatRoomActivity;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.ht.custom.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Lists the rooms hosted on the server's conference services. A tap opens ChatRoomActivity with
 * the name part of the room's address.
 */
public class MultiUserChatFragment extends Fragment {

	private Context mContext;
	
	private XMPPConnection connection;

	private MyAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mContext = this.getActivity();
		connection = XmppConnectionManager.getInstance().getConnection();
		
		// Service discovery runs on the pool thread, and the rooms it found fill the list on the UI
		// thread. On an exception the list shows the rooms found before it.
		MyPoolThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		});
		
		ListView lv = new ListView(mContext);
		lv.setOnItemClickListener(listener);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		return lv;
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent(mContext,ChatRoomActivity.class);
			// The position indexes hostRooms, the same list whose size MyAdapter reports.
			intent.putExtra("roomname", StringUtils.parseName(hostRooms.get(position).getJid()));
			startActivity(intent);
			
		}
	};
	
	private ArrayList<HostedRoom> hostRooms;
	private void initData(){
		// Filled here on the pool thread; the adapter reads hostRooms, so that is set on the UI thread
		final ArrayList<HostedRoom> found = new ArrayList<HostedRoom>();
		try {
			List<String> services = getConferenceServices(XmppConnectionManager.getInstance().getConnection().getServiceName(),XmppConnectionManager.getInstance().getConnection());
			
			for (String service : services) 
			{
			    Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(XmppConnectionManager.getInstance().getConnection(),service);
			    for (HostedRoom room : rooms)
			    {
			    	found.add(room);
			        System.out.println(room.getName() + " - " + room.getJid());
			        // This is one extra request per room, used only for logging. If it throws, the
			        // outer catch ends the whole loop.
			        RoomInfo roomInfo = MultiUserChat.getRoomInfo(XmppConnectionManager.getInstance().getConnection(),room.getJid());
			        if(roomInfo != null)
			        System.out.println(roomInfo.getOccupantsCount() + " : " + roomInfo.getSubject());
			    }
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hostRooms = found;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Returns the entity IDs of the server's disco items that count as conference services. The
	 * list is empty if there are none.
	 */
	public List<String> getConferenceServices(String server,XMPPConnection connection) throws Exception 
	{
	    List<String> answer = new ArrayList<String>();
	    ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
	    DiscoverItems items = discoManager.discoverItems(server);        
	    
	    for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) 
	    {
	        DiscoverItems.Item item = it.next();
	        //Items named "conference..." or "private..." are taken as conference services directly
	        if (item.getEntityID().startsWith("conference") || item.getEntityID().startsWith("private"))  
	            answer.add(item.getEntityID());
	        else
	        {
	            try 
	            {
	                //Otherwise ask the item by disco whether it supports MUC
	                DiscoverInfo disco = discoManager.discoverInfo(item.getEntityID());
	                // Only an XMPPException is caught here. That item is skipped and the remaining
	                // items are still checked.
	                if (disco.containsFeature("http://jabber.org/protocol/muc")) 
	                    answer.add(item.getEntityID());                    
	            }
	            catch (XMPPException e) 
	            {
	                e.printStackTrace();
	            }               
	        }
	    }           
	    return answer;
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// hostRooms stays null until initData's rooms reach the UI thread, so the count is 0 then.
			return hostRooms == null ? 0 : hostRooms.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read from hostRooms directly, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mContext, R.layout.item_buddy, null);
			TextView tv_buddy = (TextView)view.findViewById(R.id.tv_buddy);
			tv_buddy.setText(hostRooms.get(position).getName());
			return view;
		}
		
	}

}
