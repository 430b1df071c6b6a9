/*
 * Shows one of two remote logs, alarms or events, in a swipe-to-refresh list and loads their
 * entries in pages of ten on demand. Every load request becomes a message to one Handler: the
 * lifecycle callbacks, the radio group, refresh and the adapter each post a message whose Bundle
 * key names the action, and the handler either sends a RemoteComRTParams packet or redraws the
 * list. This class only reads and clears the RemoteComDataBase lists, and the adapter pads rows
 * beyond them with empty items. The static helpers reach the live instance through HomeFragment's
 * tabActivity slot, which onCreate and onResume fill.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsalin.ui.data.LogItem;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;

/**
 * 
 * Tab listing the event and alarm logs
 * The log items are kept in RemoteComDataBase
 */
public class TabLogActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Set in onCreate; the radio listener reads colours through it, so nothing here may run before
	 * onCreate.
	 */
	static Context mContext = null;
	/**
	 * Static so the static adapter class can inflate rows; it is set in onCreate, so getView needs
	 * onCreate to have run first.
	 */
	static LayoutInflater mInflater;
	
	public ListView vedoView = null;
	
	private ListSwipeRefreshLayout swipeLayout = null;
	
	/**
	 * Each of these keys names one message type: sendMessageToHandler stores the key with an empty
	 * value, and the handler only tests whether the key is present.
	 */
	private static final String CHECK_NEW_EVENT_LOG = "CHECK_NEW_EVENT_LOG";
	private static final String RELOAD_EVENT_LOG_GROUP = "RELOAD_EVENT_LOG_GROUP";
	private static final String RELOAD_ALARM_LOG_GROUP = "RELOAD_ALARM_LOG_GROUP";
	private static final String UPDATE_LOG_UI = "UPDATE_LOG_UI";
	/**
	 * Carries the log id that a page or check request starts from.
	 */
	private static final String BUNDLE_LOG_ID = "BUNDLE_LOG_ID";
	
	/**
	 * Message ids for alarm and event page requests count up from these bases, so a reset of
	 * log_alarm_last_id to 9999 makes 10000 the only alarm request the handler accepts next.
	 */
	private static final int LOG_ALARM_BASE_ID = 10000;
	private static final int LOG_EVENT_BASE_ID = 20000;
	
	/**
	 * Id of the last page request the handler accepted; a queued request is acted on only if its
	 * id is exactly one above this.
	 */
	private static int log_alarm_last_id = 0;
	private static int log_event_last_id = 0;
	
	public static final int ALARM_LOG = 1;
	public static final int EVENT_LOG = 0;
	/**
	 * Shared by the activity and the static adapter, so it decides which list getCount and getItem
	 * read.
	 */
	private static int log_type = ALARM_LOG;
	
	public static boolean MY_TAB_ADDED = false;
	/**
	 * Index of this tab in HomeFragment's tabActivity array, used by the static helpers below.
	 */
	public static int MY_TAB_POSITION = 3;
	
	/**
	 * Does nothing while the slot is empty; otherwise it posts UPDATE_LOG_UI, so the list redraws
	 * on the handler's next pass rather than at once.
	 */
	public static void reloadDataSetChanged(){
		
		TabLogActivity my_tab = null;
		
		if(HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION]!=null)
			my_tab = (TabLogActivity)HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION];
		
		if(my_tab!=null)
			my_tab.sendMessageToHandler(0, UPDATE_LOG_UI, (short)0, 0);
	}
	
	/**
	 * The message id is computed when the message is sent, so two calls made before the handler
	 * runs carry the same id, and once the first is accepted the second fails the last_id+1 test
	 * and is dropped.
	 */
	public static void requestNewItem(int type, short id){
		
		TabLogActivity my_tab = null;
		
		if(HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION]!=null)
			my_tab = (TabLogActivity)HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION];
		
		if(my_tab!=null){
			
			if(type==EVENT_LOG)
				my_tab.sendMessageToHandler(log_event_last_id+1, RELOAD_EVENT_LOG_GROUP, id, 0);
			else
				my_tab.sendMessageToHandler(log_alarm_last_id+1, RELOAD_ALARM_LOG_GROUP, id, 0);
			
		}
		
	}
	
	/**
	 * Only event logs have a check for newer entries; an alarm type is ignored.
	 */
	public static void requestNewestItem(int type, short id){
		
		TabLogActivity my_tab = null;
		
		if(HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION]!=null)
			my_tab = (TabLogActivity)HomeFragment.getInstance().tabActivity[TabLogActivity.MY_TAB_POSITION];
		
		if(my_tab!=null){
			
			if(type==EVENT_LOG)
				my_tab.sendMessageToHandler(0, CHECK_NEW_EVENT_LOG, id, 0);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onCreate");
		setContentView(R.layout.tab_log_container);
		
		mContext = this;
		
		// Registers this instance so the static helpers and adapter-triggered requests can reach
		// its handler.
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		swipeLayout = (ListSwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.selsalin_color, R.color.darkBlue, R.color.black, R.color.red);
		
		vedoView = (ListView) findViewById(R.id.vedoList);
		vedoView.setAdapter(new MyListAdapter());
		// Toggles the two text views of the tapped row independently, then asks for a redraw.
		vedoView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView txt_view = (TextView)view.findViewById(R.id.log_txt);
				if(txt_view.getVisibility()==View.GONE)
					txt_view.setVisibility(View.VISIBLE);
				else
					txt_view.setVisibility(View.GONE);
				
				TextView txt_view_exp = (TextView)view.findViewById(R.id.log_txt_expand);
				if(txt_view_exp.getVisibility()==View.GONE)
					txt_view_exp.setVisibility(View.VISIBLE);
				else
					txt_view_exp.setVisibility(View.GONE);
				
				reloadDataSetChanged();
			}
			
		});
		
		final RadioButton eventRadio = (RadioButton)findViewById(R.id.eventRadio);
		final RadioButton alarmRadio = (RadioButton)findViewById(R.id.alarmRadio);
		final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.logRadio);
		// Switching to a log type triggers a first page load only if that log's row count is still
		// zero; otherwise events get a check for newer entries and alarms are just redrawn.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){


			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// choose the log to show
				switch(checkedId){
				
					case R.id.eventRadio:

						eventRadio.setTextColor(mContext.getResources().getColor(R.color.selsalin_color));
						alarmRadio.setTextColor(mContext.getResources().getColor(R.color.ItemTextUnselected));
						log_type = EVENT_LOG;
						
						if(RemoteComDataBase.length_event==0 && log_type==EVENT_LOG){
							
							// Resets the sequence so the request with id LOG_EVENT_BASE_ID is the
							// one accepted; length_event of 10 makes the list show ten rows, empty
							// until entries arrive.
							log_event_last_id = LOG_EVENT_BASE_ID - 1;
							RemoteComDataBase.length_event = 10;
							sendMessageToHandler(LOG_EVENT_BASE_ID, RELOAD_EVENT_LOG_GROUP, (short)0, 0);
						}
						else if(RemoteComDataBase.LOG_EVENT_LIST.size()>0 && log_type==EVENT_LOG){
							
							// The check starts from the log id of the entry at index 0.
							LogItem first_item = RemoteComDataBase.LOG_EVENT_LIST.get(0);
							sendMessageToHandler(0, CHECK_NEW_EVENT_LOG, first_item.log_id, 0);
						}
						
						reloadDataSetChanged();
					break;
					case R.id.alarmRadio:
						eventRadio.setTextColor(mContext.getResources().getColor(R.color.ItemTextUnselected));	
						alarmRadio.setTextColor(mContext.getResources().getColor(R.color.selsalin_color));
						log_type = ALARM_LOG;
						
						if(RemoteComDataBase.length_alarm==0){
							
							log_alarm_last_id = LOG_ALARM_BASE_ID - 1;
							RemoteComDataBase.length_alarm = 10;
							sendMessageToHandler(LOG_ALARM_BASE_ID, RELOAD_ALARM_LOG_GROUP, (short)0, 0);
						}
						
						reloadDataSetChanged();
					break;	
				}
			}
			
		});
		
	}

	@Override
	public void onPause(){
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onPause");
		super.onPause();
		// Handler messages that arrive while paused are discarded, not kept for later.
		is_resumed = false;
	}
	
	@Override
	public void onResume(){
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onResume");
		super.onResume();
		is_resumed = true;
		
		// Registers again, since another activity could have taken the slot while this one was
		// away.
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		
		// The alarm list is cleared on every resume and reloaded below when alarms are shown,
		// while the event list keeps its entries across resumes.
		RemoteComDataBase.length_alarm = 0;
		RemoteComDataBase.LOG_ALARM_LIST.clear();
		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.logRadio);
		int sel = radioGroup.getCheckedRadioButtonId();
		
		// With no radio button checked, alarms are the default.
		if(sel==-1)
			log_type = ALARM_LOG;
		else{
		
			if(sel == R.id.alarmRadio)
				log_type = ALARM_LOG;
			if(sel == R.id.eventRadio)
				log_type = EVENT_LOG;
		}
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onResume log_type: "+log_type);
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onResume length_event: "+RemoteComDataBase.length_event + " length_alarm: "+RemoteComDataBase.length_alarm);
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onResume length_event real: "+RemoteComDataBase.LOG_EVENT_LIST.size() + " length_alarm real: "+RemoteComDataBase.LOG_ALARM_LIST.size());
		
		if(RemoteComDataBase.length_event==0 && log_type==EVENT_LOG){
			
			log_event_last_id = LOG_EVENT_BASE_ID - 1;
			RemoteComDataBase.length_event = 10;
			sendMessageToHandler(LOG_EVENT_BASE_ID, RELOAD_EVENT_LOG_GROUP, (short)0, 0);
		}
		else if(RemoteComDataBase.LOG_EVENT_LIST.size()>0 && log_type==EVENT_LOG)
			sendMessageToHandler(0, CHECK_NEW_EVENT_LOG, RemoteComDataBase.LOG_EVENT_LIST.get(0).log_id, 0);
		
		// Reached on every resume while alarms are shown, because length_alarm was just cleared.
		if(log_type==ALARM_LOG){
			
			log_alarm_last_id = LOG_ALARM_BASE_ID - 1;
			RemoteComDataBase.length_alarm = 10;
			sendMessageToHandler(LOG_ALARM_BASE_ID, RELOAD_ALARM_LOG_GROUP, (short)0, 0);
		}

		
		// Posted last, so the redraw runs after the load requests queued above it.
		sendMessageToHandler(0, UPDATE_LOG_UI, (short)0, 0);
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
    	Log.i(AppSecGlobals.TAG, "[TAB LOG] onDestroy");
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(AppSecGlobals.TAG, "[TAB LOG] onStop");
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity that hosts the tabs.
		getParent().onBackPressed();
	}
	
	/**
	 * Created with the instance; handleMessage runs on the thread that created the handler.
	 */
	private Handler periodic_handler = new MyHandler();
	private boolean is_resumed = false;
	
	/**
	 * Returns msg_id as the message's what, or -1 when there is no handler; msg_id is 0 for check
	 * and redraw messages, whose branches never test it.
	 */
	public int sendMessageToHandler(int msg_id, String msg_key, short log_id, long delay) {
		
		if (periodic_handler == null)
            return -1;
		
		Message msg = periodic_handler.obtainMessage(msg_id);
		Bundle b = new Bundle();
		b.putString(msg_key, "");
		b.putShort(BUNDLE_LOG_ID, log_id);
		msg.setData(b);
		
		// A delay of 0 queues the message at once; any other value is a delay in milliseconds.
		if(delay==0)
			periodic_handler.sendMessage(msg);
		else
			periodic_handler.sendMessageDelayed(msg, delay);
		
		return msg.what;
	}
	
	private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
        	
        	// Because is_resumed is set only in onResume and onPause, every message handled before
        	// the first resume or while paused is dropped.
        	if(is_resumed==false)
        		return;
        	
        	Bundle bundle = msg.getData();
        	short log_id = bundle.getShort(BUNDLE_LOG_ID);
        	
        	// Sends the request with dir 1, loc 1 and the id taken from the message, and only when
        	// the remote handler exists and the event list is not empty.
        	if (bundle.containsKey(CHECK_NEW_EVENT_LOG)) {
        		
        		Log.i(AppSecGlobals.TAG, "[TAB LOG] CHECK_NEW_EVENT_LOG - LOG_EVENT: "+RemoteComDataBase.LOG_EVENT_LIST.size() + " msg ID: "+msg.what);
        		
        		if(AppSecEngine.getInstance().isRemoteComHandlerCreated() && RemoteComDataBase.LOG_EVENT_LIST.size()>0){
        			
        			byte dir = 1;
    		    	byte loc = 1;
    		    	short id = log_id;
    		    	
    		    	Log.i(AppSecGlobals.TAG, "[TAB LOG] CHECK_NEW_EVENT_LOG - NEXT - ID: "+id);
        			AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.LOG_EVENT_ID, id, loc, dir, (byte)0x01));
        		}
			}
        	
        	if (bundle.containsKey(RELOAD_EVENT_LOG_GROUP)) {
        		
        		Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_EVENT_LOG_GROUP - LOG_EVENT: "+RemoteComDataBase.LOG_EVENT_LIST.size() + " msg ID: "+msg.what);
        		
        		// Drops stale or duplicate page requests: with log_event_last_id at 20004, only a
        		// message with what 20005 is acted on, and accepting it moves the last id to
        		// 20005.
        		if(msg.what != (log_event_last_id + 1)){
        			
        			Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_EVENT_LOG_GROUP - event request removed");
        			return;
        		}
        		
        		log_event_last_id = msg.what;
        		
        		if(AppSecEngine.getInstance().isRemoteComHandlerCreated()){
        			
        			byte dir = 0;
        	    	byte loc = 0;
        	    	short id = 0;
        	    	
        			// An empty list asks from id 0 with dir and loc 0; otherwise it asks from the
        			// given id with dir 0xFF and loc 1, which the log line labels PREVIOUS.
        			if(RemoteComDataBase.LOG_EVENT_LIST.size()>0){
        				
        				dir = (byte)0xFF;
        				loc = 1;
        				id = log_id;
        				
        				Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_EVENT_LOG_GROUP - PREVIOUS - ID: "+id);
        			}
        			
        			AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.LOG_EVENT_ID, id, loc, dir, (byte)0x01));
        		}
        	}
        	
        	if (bundle.containsKey(RELOAD_ALARM_LOG_GROUP)) {
        		
        		Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_ALARM_LOG_GROUP - LOG_ALARM: "+RemoteComDataBase.LOG_ALARM_LIST.size() + " msg ID: "+msg.what);
        		
        		// Applies the same sequence test as the event branch, using the alarm counter.
        		if(msg.what != (log_alarm_last_id + 1)){
        			
        			Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_ALARM_LOG_GROUP - alarm request removed");
        			return;
        		}
        		
        		log_alarm_last_id = msg.what;
        		
        		if(AppSecEngine.getInstance().isRemoteComHandlerCreated()){
        			
        			byte dir = 0;
        	    	byte loc = 0;
        	    	short id = 0;
        	    	
        			// As in the event branch, except that loc is 8 and the last packet byte is
        			// 0x08 rather than 0x01.
        			if(RemoteComDataBase.LOG_ALARM_LIST.size()>0){
        				
        				dir = (byte)0xFF;
        				loc = 8;
        				id = log_id;
        				
        				Log.i(AppSecGlobals.TAG, "[TAB LOG] RELOAD_ALARM_LOG_GROUP - PREVIOUS - ID: "+id);
        			}
        			
        			AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.LOG_EVENT_ID, id, loc, dir, (byte)0x08));
        		}
        	}
        	
        	// notifyDataSetChanged takes a fresh row count before the views are rebuilt.
        	if(bundle.containsKey(UPDATE_LOG_UI)){
        		
        		Log.i(AppSecGlobals.TAG, "[TAB LOG] UPDATE_LOG_UI");
        		
        		MyListAdapter mylistadapter = (MyListAdapter)vedoView.getAdapter();
        		mylistadapter.notifyDataSetChanged();
        		
        		vedoView.invalidateViews();
        	}
        }
	}
	
	@Override
	public void onRefresh() {
		onRefresh(true);
	}
	
	/**
	 * A refresh always clears and reloads the alarm log, but reloads the event log only if it has
	 * no rows yet or force is true; the swipe gesture always passes true.
	 */
	public void onRefresh(boolean force) {
		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.logRadio);
		int sel = radioGroup.getCheckedRadioButtonId();
	      
		if(sel==-1)
			log_type = ALARM_LOG;
		else{
			
			if(sel == R.id.alarmRadio){
		           
				log_type = ALARM_LOG;
				log_alarm_last_id = LOG_ALARM_BASE_ID - 1;
				RemoteComDataBase.length_alarm = 10;
				RemoteComDataBase.LOG_ALARM_LIST.clear();
				
				sendMessageToHandler(LOG_ALARM_BASE_ID, RELOAD_ALARM_LOG_GROUP, (short)0, 0);
			}
			if(sel == R.id.eventRadio && (RemoteComDataBase.length_event==0 || force)){
		          
				log_type = EVENT_LOG;
				log_event_last_id = LOG_EVENT_BASE_ID - 1;
				RemoteComDataBase.length_event = 10;
				RemoteComDataBase.LOG_EVENT_LIST.clear();
				
				sendMessageToHandler(LOG_EVENT_BASE_ID, RELOAD_EVENT_LOG_GROUP, (short)0, 0);
			}
		}
		
		// Queued after any reload request, so the emptied list is redrawn.
		sendMessageToHandler(0, UPDATE_LOG_UI, (short)0, 0);
	      
		// Stops the refresh spinner after 2.5 seconds whether or not entries have arrived.
		new Handler().postDelayed(new Runnable() {
	         @Override public void run() {
	        	 
	        	 swipeLayout.setRefreshing(false);
	         }
	    }, 2500);
    }
	
	/**
	 * Shows length_event or length_alarm rows for the current log_type; rows beyond the entries
	 * received so far display an empty LogItem.
	 */
	static class MyListAdapter extends BaseAdapter {
		// The lengths also change on the network thread, while the ListView must see a new count
		// only with a notification: the count is taken when the adapter is notified.
		private int count = 0;

		@Override
		public void notifyDataSetChanged() {
			count = liveCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Reads the requested length rather than the list size, so rows requested but not yet
		 * received are already counted.
		 */
		private int liveCount() {
			int size_list = 0;
			if(log_type==EVENT_LOG)
				size_list = RemoteComDataBase.length_event;
			else
				size_list = RemoteComDataBase.length_alarm;
			return size_list;
		}

		/**
		 * When the last received entry is shown, its list holds exactly the requested length, and
		 * the entry is not marked is_last, this raises the length by ten and asks for the next
		 * page starting from that entry's id.
		 */
		@Override
		public LogItem getItem(int position) {

			LogItem item;
			
			if(log_type==EVENT_LOG){
				// Past the received entries, a new empty LogItem is returned so the row still
				// draws.
				if(position>=RemoteComDataBase.LOG_EVENT_LIST.size()){
					
					item = new LogItem();
				}
				else{
					
					item = RemoteComDataBase.LOG_EVENT_LIST.get(position);
					
					// With 10 events received and length_event 10, showing position 9 raises
					// length_event to 20 and requests more; the next time it is shown, 20 no
					// longer equals 10, so the request is not repeated.
					if(position==RemoteComDataBase.LOG_EVENT_LIST.size()-1 && RemoteComDataBase.length_event==RemoteComDataBase.LOG_EVENT_LIST.size() && item.is_last==false){
						
						RemoteComDataBase.length_event += 10;
						requestNewItem(EVENT_LOG, item.log_id);
					}
				}
			}
			else{
				if(position>=RemoteComDataBase.LOG_ALARM_LIST.size()){
					
					item = new LogItem();
				}
				else{
					
					item = RemoteComDataBase.LOG_ALARM_LIST.get(position);
					
					// The alarm version of the same paging rule.
					if(position==RemoteComDataBase.LOG_ALARM_LIST.size()-1 && RemoteComDataBase.length_alarm==RemoteComDataBase.LOG_ALARM_LIST.size() && item.is_last==false){
						
						RemoteComDataBase.length_alarm += 10;
						requestNewItem(ALARM_LOG, item.log_id);
					}
				}
			}
			
			return item;
		}

		/**
		 * Row ids are just positions, since rows are rebuilt as the lists change.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView and its holder when the ListView passes one in, inflating a new
		 * log_list_cell only when it does not.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ItemViewHolder item;
			if (convertView == null) {
				item = new ItemViewHolder();
				convertView = mInflater.inflate(R.layout.log_list_cell, null);

				item.logTextView = (TextView) convertView.findViewById(R.id.log_txt);
				item.logTextExpView = (TextView) convertView.findViewById(R.id.log_txt_expand);
				item.logTimeView = (TextView) convertView.findViewById(R.id.log_time);
				
				convertView.setTag(item);
			} else {
				item = (ItemViewHolder) convertView.getTag();
			}
			
			// Calling getItem here is what triggers loading more entries when the user scrolls to
			// the last received row.
			LogItem log = getItem(position);
			item.logTextView.setText(log.msg);
			item.logTextExpView.setText(log.msg);
			item.logTimeView.setText(log.msg_time);
			
			return convertView;
		}

		/**
		 * Holds one row's three text views so getView does not look them up on every bind.
		 */
		private static class ItemViewHolder {
			public TextView logTextView;
			public TextView logTextExpView;
			public TextView logTimeView;
		}
	}
}
