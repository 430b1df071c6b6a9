/*
 * Shows a list of keys, each with a description button, a colour image and a spinner for choosing
 * the key's user, and sends a packet to the remote handler when the spinner is changed.
 * filterKeyItems copies the entries the logged-in user may see from RemoteComDataBase's user and
 * key maps into the static SEL_ maps. The list adapter reads each row by sorting one of those
 * maps' keys and counting to the row's position. Refreshes come from onResume or the static
 * reloadDataSetChanged; both post an UPDATE_CHIAVI_UI message, and the handler refilters and
 * redraws only while the activity is resumed.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class TabChiaviActivity extends Activity {
	/**
	 * Static so the static adapter class can inflate rows and read strings; both are set in
	 * onCreate, so the adapter must not run before it.
	 */
	static LayoutInflater mInflater;
	static Context mContext = null;

	public static boolean MY_TAB_ADDED = false;
	/**
	 * Index of this tab's slot in HomeFragment's tabActivity array, used to register and later
	 * find this instance.
	 */
	public static int MY_TAB_POSITION = 4;

	/**
	 * Filtered copies rebuilt by filterKeyItems; the key maps share one key set (key id), while
	 * SEL_UTENTI_DESC is keyed by zero-based user index.
	 */
	public static HashMap<Short, String> SEL_UTENTI_DESC = new HashMap<Short, String>();
	public static HashMap<Short, String> SEL_CHIAVI_DESCR = new HashMap<Short, String>();
	public static HashMap<Short, Short> SEL_CHIAVI_UTENTE = new HashMap<Short, Short>();
	public static HashMap<Short, Byte> SEL_CHIAVI_COLORE = new HashMap<Short, Byte>();
	public static HashMap<Short, Byte> SEL_CHIAVI_STATO = new HashMap<Short, Byte>();

	/**
	 * Used as a bundle key, not a value; the handler checks only that the key is present.
	 */
	private static final String UPDATE_CHIAVI_UI = "UPDATE_CHIAVI_UI";

	public ListView vedoView = null;
	public LinearLayout maskView = null;

	/**
	 * Gate for the handler, so refreshes are not applied to the list while the activity is paused.
	 */
	private boolean is_resumed = false;

	private Handler periodic_handler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_addinfo_container);

		mContext = this;

		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;

		mInflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		vedoView = (ListView) findViewById(R.id.vedoList);
		vedoView.setAdapter(new MyListAdapter());

		maskView = (LinearLayout) findViewById(R.id.vedoMask);
		// Without auth flags the list is left fully usable and no mask is shown.
		if (RemoteComDataBase.AUTH_FLAGS == null) {
			maskView.setVisibility(View.GONE);
			vedoView.setEnabled(true);
		}
		else {
			// Cover the list and swallow touches when bit 3 of AUTH_FLAGS[5] is clear
			if ((RemoteComDataBase.AUTH_FLAGS[5] & 0x08) == 0x00) {
				maskView.setVisibility(View.VISIBLE);

				maskView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

				vedoView.setEnabled(false);
			}
			else {
				maskView.setVisibility(View.GONE);
				vedoView.setEnabled(true);
			}
		}
	}

	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG, "[TAB CHIAVI] onPause");

		super.onPause();

		// From here on, queued update messages are dropped by the handler.
		is_resumed = false;

		System.gc();
	}

	@Override
	public void onResume() {
		Log.i(AppSecGlobals.TAG, "[TAB CHIAVI] onResume");

		super.onResume();

		is_resumed = true;

		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;

		// The handler filters again when it runs; filtering here as well makes the maps current
		// before the message is processed.
		filterKeyItems();
		sendMessageToHandler(UPDATE_CHIAVI_UI, 0);
	}

	public void onRefresh() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Hands back-navigation to the parent activity that hosts this tab.
		this.getParent().onBackPressed();
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while paused are discarded, not deferred; onResume posts a
			// fresh update instead.
			if (is_resumed) {
				if (msg.getData().containsKey(UPDATE_CHIAVI_UI)) {
					Log.i(AppSecGlobals.TAG, "[TAB CHIAVI] " + UPDATE_CHIAVI_UI);

					filterKeyItems();

					((MyListAdapter) vedoView.getAdapter()).notifyDataSetChanged();
					vedoView.invalidateViews();
				}
			}
		}
	}

	/**
	 * Static entry point for other code: finds the registered instance and posts an update to it,
	 * and silently does nothing if HomeFragment, its array or this tab's slot is null.
	 */
	public static void reloadDataSetChanged() {
		TabChiaviActivity my_tab = null;
		if (HomeFragment.getInstance() != null) {
			if (HomeFragment.getInstance().tabActivity != null) {
				if (HomeFragment.getInstance().tabActivity[TabChiaviActivity.MY_TAB_POSITION] != null) {
					my_tab = (TabChiaviActivity) HomeFragment.getInstance().tabActivity[TabChiaviActivity.MY_TAB_POSITION];
				}
			}
		}

		if (my_tab != null) {
			my_tab.sendMessageToHandler(UPDATE_CHIAVI_UI, 0);
		}
	}

	/**
	 * The key is stored with an empty string value; a delay of 0 sends at once, otherwise the
	 * delay is in milliseconds.
	 */
	public void sendMessageToHandler(String msg_key, long delay) {
		if (periodic_handler != null) {
			Message msg = periodic_handler.obtainMessage();
			Bundle b = new Bundle();

			b.putString(msg_key, "");
			msg.setData(b);

			if (delay == 0) {
				periodic_handler.sendMessage(msg);
			} else {
				periodic_handler.sendMessageDelayed(msg, delay);
			}
		}
	}

	private void filterKeyItems() {
		SEL_UTENTI_DESC.clear();

		SortedSet<Short> users = new TreeSet<Short>(RemoteComDataBase.UTENTI_DESC.keySet());
		for (Iterator<Short> iter = users.iterator(); iter.hasNext();) {
			Short item = iter.next();

			// User map keys are zero-based while LOGGED_USER_ID is one-based, e.g. logged-in user
			// 3 keeps user key 2; with CAMBIO_PIN set every user is kept.
			if (RemoteComDataBase.CAMBIO_PIN || (item == (short) (RemoteComDataBase.LOGGED_USER_ID - 1))) {
				SEL_UTENTI_DESC.put(item, RemoteComDataBase.UTENTI_DESC.get(item));
			}
		}

		SEL_CHIAVI_UTENTE.clear();
		SEL_CHIAVI_DESCR.clear();
		SEL_CHIAVI_COLORE.clear();
		SEL_CHIAVI_STATO.clear();

		SortedSet<Short> keys = new TreeSet<Short>(RemoteComDataBase.CHIAVI_UTENTE.keySet());
		for(Iterator<Short> iter = keys.iterator(); iter.hasNext();){
			Short item = iter.next();

			Short value = RemoteComDataBase.CHIAVI_UTENTE.get(item);
			// Owners are one-based with 0 meaning no owner; keys whose owner is above NUM_UTENTI
			// are dropped, and the rest are kept if CAMBIO_PIN is set, the key is unowned, or the
			// logged-in user owns it.
			if (value <= RemoteComDataBase.NUM_UTENTI)
			{
				if (RemoteComDataBase.CAMBIO_PIN || (value == 0) || (value == (short) RemoteComDataBase.LOGGED_USER_ID)) {
					SEL_CHIAVI_UTENTE.put(item, RemoteComDataBase.CHIAVI_UTENTE.get(item));
					SEL_CHIAVI_DESCR.put(item, RemoteComDataBase.CHIAVI_DESCR.get(item));
					SEL_CHIAVI_COLORE.put(item, RemoteComDataBase.CHIAVI_COLORE.get(item));
					SEL_CHIAVI_STATO.put(item, RemoteComDataBase.CHIAVI_STATO.get(item));
				}
			}
		}
	}

	/**
	 * Because all four SEL_CHIAVI maps receive the same keys, position n means the n-th smallest
	 * key id in each of them; every lookup builds a new sorted set.
	 */
	static class MyListAdapter extends BaseAdapter {
		/**
		 * Per row position: false right after binding, so the selection event that setSelection
		 * triggers is ignored.
		 */
		public HashMap<Integer, Boolean> sel_filter = new HashMap<Integer, Boolean>();

		@Override
		public int getCount() {
			return SEL_CHIAVI_COLORE.size();
		}

		@Override
		public Short getItem(int position) {
			// Stays null when the position is at or past the number of keys.
			Short ret = null;

			SortedSet<Short> keys = new TreeSet<Short>(SEL_CHIAVI_COLORE.keySet());
			int index = -1;
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				if (++index == position) {
					ret = item;
					break;
				}
			}

			return ret;
		}

		public String getItemDescr(int position) {
			String ret = "";

			SortedSet<Short> keys = new TreeSet<Short>(SEL_CHIAVI_DESCR.keySet());
			int index = -1;
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				if (++index == position) {
					ret = SEL_CHIAVI_DESCR.get(item);
					break;
				}
			}

			return ret;
		}

		public int getItemColor(int position) {
			// -1 is returned when the position is out of range.
			int ret = -1;

			SortedSet<Short> keys = new TreeSet<Short>(SEL_CHIAVI_COLORE.keySet());
			int index = -1;
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				if (++index == position) {
					ret = AppSecUtils.getKeyImageByColor(SEL_CHIAVI_COLORE.get(item));
					break;
				}
			}

			return ret;
		}

		public List<String> getItemUsers() {
			// Spinner entry 0 is the no-user choice; entry p from 1 up is the p-th user in
			// ascending index order.
			List<String> list = new ArrayList<String>();
			list.add(mContext.getString(R.string.proxy_key_no_user));

			SortedSet<Short> keys = new TreeSet<Short>(SEL_UTENTI_DESC.keySet());
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				String user_desc = SEL_UTENTI_DESC.get(item);
				list.add(user_desc);
			}

			return list;
		}

		/**
		 * Maps the key's one-based owner to a spinner position: with user keys {0, 2, 5} and owner
		 * 3, index 2 is the second key, so the result is 2; an owner not in the list gives 0.
		 */
		public int getItemSelectedUser(int position) {
			short selected = 0;

			List<String> list = new ArrayList<String>();
			list.add(mContext.getString(R.string.proxy_key_no_user));

			short current_user_index = (short) getItemValue(position);
			if (current_user_index != 0) {
				current_user_index--;

				SortedSet<Short> users_key = new TreeSet<Short>(SEL_UTENTI_DESC.keySet());
				int index = 0;
				for(Iterator<Short> iterator = users_key.iterator(); iterator.hasNext();){
					index++;

					Short item = iterator.next();

					if (item == current_user_index) {
						selected = (short) index;

						break;
					}
				}
			}

			return selected;
		}

		@Override
		public long getItemId(int position) {
			// The key id itself serves as the row id; 0 when out of range.
			long ret = 0;

			SortedSet<Short> keys = new TreeSet<Short>(SEL_CHIAVI_UTENTE.keySet());
			int index = -1;
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				if (++index == position) {
					ret = item;
					break;
				}
			}

			return ret;
		}

		public long getItemValue(int position) {
			long ret = 0;

			SortedSet<Short> keys = new TreeSet<Short>(SEL_CHIAVI_UTENTE.keySet());
			int index = -1;
			for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
				Short item = iterator.next();

				if (++index == position) {
					ret = SEL_CHIAVI_UTENTE.get(item);
					break;
				}
			}

			return ret;
		}

		/**
		 * Inverse of getItemSelectedUser: with user keys {0, 2, 5}, position 3 finds key 5 and
		 * returns one-based id 6; position 0 returns 0, meaning no user.
		 */
		public short getUserId(int position) {
			short user_id = 0;

			if (position != 0) {
				SortedSet<Short> keys = new TreeSet<Short>(SEL_UTENTI_DESC.keySet());
				int index = 0;
				for(Iterator<Short> iterator = keys.iterator(); iterator.hasNext();){
					index++;

					Short item = iterator.next();

					if (index == position) {
						user_id = (short) (item + 1);
						break;
					}
				}
			}

			return user_id;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemViewHolder item;

			// Rows are inflated once and then reused through the ItemViewHolder stored in the tag.
			if (convertView == null) {
				item = new ItemViewHolder();

				convertView = mInflater.inflate(R.layout.chiavi_list_cell, null);

				item.key_button = (Button) convertView.findViewById(R.id.key_button);
				item.user_button = (Spinner) convertView.findViewById(R.id.user_button);

				item.key_img = (ImageView) convertView.findViewById(R.id.key_img);
				item.curr_color = -1;

				convertView.setTag(item);
			}
			else {
				item = (ItemViewHolder) convertView.getTag();
			}

			item.key_button.setText(getItemDescr(position));

			int new_color = getItemColor(position);
			// The background is set only when the colour differs from the value stored in
			// curr_color.
			if (item.curr_color != new_color) {
				item.key_img.setBackgroundResource(new_color);
			}

			// Reset before setSelection below so that rebinding a recycled row does not send a
			// packet.
			sel_filter.put(position, false);

			// A new adapter is built on every bind, so the choices follow the current
			// SEL_UTENTI_DESC.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item, getItemUsers());
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			item.user_button.setAdapter(dataAdapter);
			item.user_button.setSelection(getItemSelectedUser(position));

			item.user_button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_blue));
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_white));
					}
					else {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_white));
					}

					if (AppSecGlobals.appContext != null) {
						// Converts 7 dp to pixels with rounding, e.g. density 2.0 gives 7*2+0.5 =
						// 14.5, truncated to 14; returning false lets the spinner still handle the
						// touch.
						final float scale = AppSecGlobals.appContext.getResources().getDisplayMetrics().density;
				        int dpAsPixels = (int) (7*scale + 0.5f);
						v.setPadding(dpAsPixels, 0, 0, 0);
					}

					return false;
				}
			});

			item.user_button.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// The first selection after binding the row is only recorded, not sent
					if (sel_filter.get(position) == false) {
						sel_filter.put(position, true);
					}
					else {
						// If no remote handler exists yet, the change is ignored and nothing is
						// sent.
						if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
							short key = getItem(position);
							short user = getUserId(pos);
							// Two bytes, low byte first: user 6 gives {0x06, 0x00} and user 300
							// gives {0x2C, 0x01}.
							byte tmpVal[] = {(byte) (user & 0xFF), (byte) ((user >> 8) & 0xFF)};

							Log.d(AppSecGlobals.TAG, "[TAB CHIAVI] Modifica POSIZIONE:" + position + " KEY:" + key + " UTENTE:" + pos);
							// Local maps are not changed here; the row shows the new owner only
							// after the next reload.
							AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, key, RemoteComParams.CHIAVI_UTENTE, tmpVal));
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			return convertView;
		}

		/**
		 * Holds a row's views so that reused rows skip the findViewById lookups.
		 */
		private static class ItemViewHolder {
			public Button key_button;
			public Spinner user_button;

			public ImageView key_img;
			public int curr_color;
		}
	}
}
