/*
 * Lists the outputs held in RemoteComDataBase.USCITE_DESC as buttons showing description and
 * state, and polls their state while the tab is resumed. Rows follow ascending key order: each
 * lookup copies the keys into a TreeSet and walks to the position, so text, state and id for a row
 * line up only if USCITE_DESC and USCITE_STATO hold the same keys. A handler loop started in
 * onResume requests output states every six seconds. reloadDataSetChanged lets other code trigger
 * a redraw through the instance registered in HomeFragment. Tapping a row opens a confirm dialog
 * and, on OK, runs a real-time command built from the row's key and current state.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.SortedSet;
import java.util.TreeSet;

public class TabUsciteActivity extends Activity {
	private static final String UPDATE_USCITE_DATA      = "UPDATE_USCITE_DATA";
	/**
	 * Delay in milliseconds between two state polls.
	 */
	private static final long   UPDATE_USCITE_DATA_TIMEOUT  = 6000;
	private static final String UPDATE_USCITE_UI        = "UPDATE_USCITE_UI";

	static Context mContext = null;
	static LayoutInflater mInflater;
	public static boolean MY_TAB_ADDED = false;
	public static int MY_TAB_POSITION = 2;

	private Handler periodic_handler = new MyHandler();
	private boolean is_resumed;

	public ListView vedoView = null;

	/**
	 * Static so callers without a reference to the activity can request a redraw. It does nothing
	 * when HomeFragment or the slot is null, and the cast expects the slot to hold this class.
	 */
	public static void reloadDataSetChanged() {
		TabUsciteActivity my_tab = null;
		if (HomeFragment.getInstance() != null && HomeFragment.getInstance().tabActivity[ MY_TAB_POSITION ] != null)
			my_tab = (TabUsciteActivity) HomeFragment.getInstance().tabActivity [ MY_TAB_POSITION ];
		if (my_tab != null)
			my_tab.sendMessageToHandler ( UPDATE_USCITE_UI, 0 );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		is_resumed = false;

		setContentView(R.layout.tab_addinfo_container);

		mContext = this;
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vedoView = (ListView)findViewById(R.id.vedoList);
		vedoView.setAdapter(new MyListAdapter());
	}

	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG, "[TAB USCITE] onPause");
		super.onPause();
		// Clearing the flag ends the polling loop: the next poll message sees it false and does
		// not re-post.
		is_resumed = false;
		System.gc();
	}

	@Override
	public void onResume() {
		Log.i(AppSecGlobals.TAG, "[TAB USCITE] onResume");
		super.onResume();
		is_resumed = true;

		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;

		// Starts the data poll that re-posts itself. It is restarted on every resume, after the
		// messages still pending from the last visit are dropped, so one loop runs.
		periodic_handler.removeMessages(0);
		sendMessageToHandler(UPDATE_USCITE_DATA, 0);
		sendMessageToHandler(UPDATE_USCITE_UI, 0);
	}

	public void onRefresh() {

	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		this.getParent().onBackPressed();
	}

	/**
	 * Wraps msg_key in a Bundle with an empty value and sends it at once for delay 0, or after
	 * delay milliseconds. All messages share what code 0, which onResume relies on when it removes
	 * pending ones.
	 */
	public void sendMessageToHandler(String msg_key, long delay) {
		if(periodic_handler!=null) {
			Message msg = periodic_handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString(msg_key, "");
			msg.setData(b);
			if (delay == 0) periodic_handler.sendMessage(msg);
			else periodic_handler.sendMessageDelayed(msg, delay);
		}
	}

	static class MyListAdapter extends BaseAdapter {

		public int getCount() {
			return RemoteComDataBase.USCITE_DESC.size();
		}

		public String getItem(int position) {
			int i = -1;
			// Linear in the number of outputs on every call. With keys {7, 3, 10}, position 1
			// walks 3 then 7 and returns the description for key 7; a position past the end gives
			// null.
			SortedSet<Short> set = new TreeSet<Short>(RemoteComDataBase.USCITE_DESC.keySet());
			for(Short key : set) {
				i++;
				if(i==position) return RemoteComDataBase.USCITE_DESC.get(key);
			}

			return null;
		}

		/**
		 * Walks USCITE_STATO's own keys and returns 0 when the position is past its size.
		 */
		public byte getItemStatus(int position) {
			int i = -1;
			SortedSet<Short> set = new TreeSet<Short>(RemoteComDataBase.USCITE_STATO.keySet());
			for(Short key : set) {
				i++;
				if(i==position) {
					return RemoteComDataBase.USCITE_STATO.get(key);
				}
			}

			return 0;
		}

		/**
		 * Returns the key itself, not the position, and the touch listener sends it as the command
		 * option; 0 when the position is out of range.
		 */
		public long getItemId(int position) {
			int i = -1;
			SortedSet<Short> set = new TreeSet<Short>(RemoteComDataBase.USCITE_DESC.keySet());
			for(Short key : set) {
				i++;
				if(i==position) return key;
			}

			return 0;
		}

		private static class ItemViewHolder {
			public Button sceneButtonView;
			public byte curr_status;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View retval;
			ItemViewHolder item;

			if (convertView == null) {
				item = new ItemViewHolder();

				retval = mInflater.inflate(R.layout.addinfo_list_cell, null);
				item.sceneButtonView = (Button)retval.findViewById(R.id.scene_button);
				// Starting value for the cached state, compared against the state read on each
				// bind.
				item.curr_status = (byte)0xFF;

				retval.setTag(item);
			} else {
				retval = convertView;
				item = (ItemViewHolder)retval.getTag();
			}

			// Button text is the description, a line break, then the text for the current state.
			item.sceneButtonView.setText(getItem(position) + "\n" + AppSecUtils.getTxtStatoUsciteTab(mContext, getItemStatus(position)));
			byte new_status = getItemStatus(position);
			// The background is replaced only when the state read now differs from the cached one.
			if(item.curr_status != new_status)
				item.sceneButtonView.setBackgroundDrawable(AppSecUtils.getColorStatoUsciteTab(mContext, new_status));

			item.sceneButtonView.setOnTouchListener(new View.OnTouchListener(){

				AlertDialog.Builder dialog_builder;

				public boolean onTouch(View v, MotionEvent event) {
					// Recomputed on every touch event from the latest polled state. With key 5 and
					// cmd_type 1, func = (5 << 4) | 1 = 81.
					byte cmd_type = (byte)AppSecUtils.getCmdTypeStatoUsciteTab(mContext, getItemStatus(position));
					short cmd_opt = (short)getItemId(position);
					short func = (short)(cmd_opt << 4 | cmd_type);

					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_blue));
					}
					else if(event.getAction()==MotionEvent.ACTION_UP) {
						// Restores the colour of the current state instead of a fixed colour.
						v.setBackgroundDrawable(AppSecUtils.getColorStatoUsciteTab(mContext, getItemStatus(position)));

						// Built on mContext, the static field, which is the most recently created
						// instance of this activity.
						dialog_builder = new AlertDialog.Builder(mContext);
						dialog_builder.setTitle(R.string.warning_title);
						dialog_builder.setMessage(AppSecUtils.getTxtActions(mContext, func));
						dialog_builder.setCancelable(false);
						dialog_builder.setPositiveButton(R.string.ok_button,
								new DialogInterface.OnClickListener() {
							// Runs with the type and option captured at the touch event that
							// opened this dialog, even if the state changed while it was open.
							public void onClick(DialogInterface dialog, int whichButton) {
								// Execute Real Time Command
								AppSecEngine.getInstance().executeRealTimeCmd(cmd_type, cmd_opt);
							}
						});
						// With a null listener the cancel button only closes the dialog.
						dialog_builder.setNegativeButton(R.string.cancel_button,null);
						AlertDialog dialog = dialog_builder.create();
						dialog.show();
					}
					else {
						v.setBackgroundDrawable(AppSecUtils.getColorStatoUsciteTab(mContext, getItemStatus(position)));
					}

					return false;
				}
			});

			return retval;
		}
	}

	private class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			if(is_resumed) {
				// Get stato uscite
				if (bundle.containsKey(UPDATE_USCITE_DATA)) {
					Log.i(AppSecGlobals.TAG, "[TAB USCITE] UPDATE_USCITE_DATA");
					// When no remote handler exists yet no request is made, but the poll still
					// re-posts below.
					if ( AppSecEngine.getInstance().isRemoteComHandlerCreated() ) {
						// One request per block of 200: NUM_RADIO + NUM_USCITE = 280 gives (280 +
						// 199) / 200 = 2 requests, starting at 0 and 200, each for 200 entries.
						byte num_iterations = (byte)(((RemoteComDataBase.NUM_RADIO + RemoteComDataBase.NUM_USCITE) + 199) / 200);
						for(byte iteration = 0; iteration < num_iterations; iteration++)
							AppSecEngine.getInstance().getRemoteComHandler().getStatoUscite((short)(iteration*200), (short)200, (byte) 0);
					}
					// Re-posts itself every 6 s. The loop ends once a message arrives while the
					// tab is not resumed, or when onResume drops it to start a new one.
					sendMessageToHandler(UPDATE_USCITE_DATA, UPDATE_USCITE_DATA_TIMEOUT);
				}

				// Update GUI
				if (bundle.containsKey(UPDATE_USCITE_UI)) {
					MyListAdapter adapter = (MyListAdapter) vedoView.getAdapter();
					adapter.notifyDataSetChanged();
					// Redraws the visible rows so they read the current description and state
					// values.
					vedoView.invalidateViews();
				}
			}
		}
	}
}
