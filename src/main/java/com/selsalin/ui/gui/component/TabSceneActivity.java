/*
 * Shows a list of buttons, two fixed actions followed by one row per entry of
 * RemoteComDataBase.SCENA_DESC, and on release of a button asks AppSecEngine to confirm a command
 * built from the row position. The activity registers itself in HomeFragment's tabActivity array
 * on create and on resume. It keeps the context and inflater in static fields, which the static
 * adapter reads. Each resume posts an update message to its own handler, which redraws the list
 * only while is_resumed is true. The adapter reads static data on every bind, so a redraw shows
 * whatever those fields hold at that moment.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRT;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class TabSceneActivity extends Activity {
	/**
	 * The key is stored in the message Bundle, and the handler checks for it with containsKey
	 * instead of the message what code.
	 */
	private static final String UPDATE_SCENARI_UI       = "UPDATE_SCENARI_UI";

	/**
	 * Shared with the static adapter and its listeners, so the adapter can be used only after
	 * onCreate has set it; it holds the most recently created instance.
	 */
	static Context mContext = null;
	static LayoutInflater mInflater;
	/**
	 * Index of this activity in HomeFragment's tabActivity array.
	 */
	public static int MY_TAB_POSITION = 1;

	private Handler periodic_handler = new MyHandler();
	private boolean is_resumed;

	private ListView vedoView = null;

	/**
	 * Puts msg_key into a Bundle with an empty value; a delay of 0 sends at once, otherwise after
	 * delay milliseconds. Every message keeps the default what code of 0.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Messages handled before onResume are ignored, because the handler checks this flag.
		is_resumed = false;

		setContentView(R.layout.tab_addinfo_container);

		mContext = this;
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vedoView = (ListView)findViewById(R.id.vedoList);
		vedoView.setAdapter(new SceneListAdapter());
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		is_resumed = true;

		// Registers again on each resume, so the array slot points at the instance currently
		// shown.
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;

		sendMessageToHandler(UPDATE_SCENARI_UI, 0);
	}

	public void onRefresh() {

	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		is_resumed = false;
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the hosting activity, so this one must run embedded in a parent,
		// since getParent() is null otherwise.
		this.getParent().onBackPressed();
	}

	static class SceneListAdapter extends BaseAdapter {

		/**
		 * With SCENA_NUM = 4 the list has 6 rows: the two fixed actions plus four scenes.
		 */
		public int getCount() {
			// 0: Inserimento totale
			// 1: Disinserimento
			// 2...n: Scenari
			return (RemoteComDataBase.SCENA_NUM + 2);
		}

		/**
		 * Rows from 2 up read SCENA_DESC shifted by two, so position 2 gives SCENA_DESC[0]; a
		 * negative position gives null.
		 */
		public String getItem(int position) {
			if(position == 0) {return mContext.getString(R.string.inserimento_totale);}
			else if(position == 1) {return mContext.getString(R.string.disinserimento);}
			else if(position > 1) {return RemoteComDataBase.SCENA_DESC[position-2];}
			else return null;
		}

		public long getItemId(int position) {
			return position;
		}

		private static class ItemViewHolder {
			public Button sceneButtonView;
		}

		/**
		 * Reuses recycled rows through the ItemViewHolder kept in the view tag, then rebinds the
		 * text and the touch listener for the current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View retval;
			ItemViewHolder item;

			if (convertView == null) {
				item = new ItemViewHolder();

				retval = mInflater.inflate(R.layout.addinfo_list_cell, null);
				item.sceneButtonView = (Button)retval.findViewById(R.id.scene_button);

				retval.setTag(item);
			} else {
				retval = convertView;
				item = (ItemViewHolder)retval.getTag();
			}

			item.sceneButtonView.setText(getItem(position));

			// A new listener is set on every bind so it captures this bind's position and not the
			// one the recycled row had before.
			item.sceneButtonView.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_blue));
					}
					else if(event.getAction()==MotionEvent.ACTION_UP) {
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_white));

						byte cmd_type;
						short cmd_opt;
						short func;
						String txt;

						// 0: Inserimento totale
						// 1: Disinserimento
						// 2...n: Scenari
						if(position == 0) {
							cmd_type = RemoteComRT.CMD_AZIONE_INS;
							cmd_opt = RemoteComRT.CMD_INS_TOT;
							func = (short)0x1002;
							txt = AppSecUtils.getTxtActions(mContext, func);
						}
						else if(position == 1) {
							cmd_type = RemoteComRT.CMD_AZIONE_INS;
							cmd_opt = RemoteComRT.CMD_DISINS_TOT;
							func = (short)0x1012;
							txt = AppSecUtils.getTxtActions(mContext, func);
						}
						else {
							cmd_type = RemoteComRT.CMD_AZIONE_INS;
							// Scene rows use position minus one, so position 2 sends option 1 and
							// position 3 sends option 2.
							cmd_opt = (short)(position - 1);
							// For position 3: cmd_opt = 2, so func = (2 << 4) | cmd_type = 32 |
							// cmd_type, which selects the text shown for confirmation.
							func = (short)(cmd_opt << 4 | cmd_type);
							txt = AppSecUtils.getTxtActions(mContext, func);
						}

						// The command is not sent here; only the text, type and option are handed
						// over for the confirmation step.
						AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),
								txt,
								cmd_type,
								cmd_opt);
					}
					else {
						// Any other action, such as a move or a cancel, restores the white
						// background without sending anything.
						v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_white));
					}

					// Returning false leaves the event unconsumed, so the Button still runs its
					// own touch handling.
					return false;
				}
			});

			return retval;
		}
	}

	private class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// Messages that arrive while the tab is not resumed are dropped.
			if(is_resumed) {
				// Update GUI
				if (bundle.containsKey(UPDATE_SCENARI_UI)) {
					Log.i(AppSecGlobals.TAG, "[TAB SCENARI] UPDATE_SCENARI_UI");
					SceneListAdapter adapter = (SceneListAdapter) vedoView.getAdapter();
					adapter.notifyDataSetChanged();
					// invalidateViews forces every visible row to rebind, so the button texts are
					// read again.
					vedoView.invalidateViews();
				}
			}
		}
	}
}
