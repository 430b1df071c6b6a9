/*
 * Shows the home tab, a grid of favourite address-book contacts that can be swapped for a
 * container holding a video, area-status or media-browser view. On creation and on each resume the
 * activity puts itself in slot 0 of the HomeFragment singleton's tab array, so HomeFragment can
 * reach it there. A tap on a grid item branches on the contact's type string, and the show/hide
 * methods switch visibility between the grid and the container. The stream views make this
 * activity the engine's UI signaling handler until hideStreamAndGrab gives that role back to the
 * main activity.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.selsalin.ui.component.GridViewHomeAdapter;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.media.FileBrowserActivity;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.ArrayList;
import java.util.List;

public class TabHomeActivity extends Activity implements ItfUISignalingHandler {

	/**
	 * Slot of this tab in HomeFragment's tabActivity array, written in onCreate and onResume.
	 */
	public static final int	MY_TAB_POSITION = 0;
	
	/**
	 * Container for the inflated views; the show methods make it visible and hide the grid, and
	 * the hide methods do the reverse.
	 */
	private LinearLayout	vedoView = null;
	private GridView		gridListView = null;

	private Context 		mContext = null;
	private StatoAreeFragment	my_stato_aree = null;
	/**
	 * Non-null while a video or grab view is inflated; isVideoGrabVisible, the video helpers and
	 * hideStreamAndGrab all test this reference.
	 */
	private VideoFragment	my_video = null;
	/**
	 * Non-null while the media browser is open; onBackPressed uses it to decide where a back press
	 * goes.
	 */
	private FileBrowserActivity my_filebrowsing = null; 

	
	public boolean gridIsVisible() {
		return (gridListView.getVisibility() == View.VISIBLE);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_home_container);

		mContext = this;
		
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		
		vedoView = (LinearLayout) findViewById(R.id.vedoContainer);
	
		gridListView = (GridView) findViewById(R.id.gridView1);
		// The adapter starts empty and is filled by onRefresh.
		gridListView.setAdapter(new GridViewHomeAdapter(mContext, R.layout.item_tab_home_grid, new ArrayList<AddressBookElement>()));
		
		// On API level 26 and above, the container is emptied at creation, so it holds nothing
		// until a show method inflates into it.
		if (Build.VERSION.SDK_INT >= 26) {
			vedoView.removeAllViews();
		}
		
		gridListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> adapter, View v, int position, long arg) {
				
				GridViewHomeAdapter _adapter = (GridViewHomeAdapter) adapter.getAdapter();
				final AddressBookElement element = _adapter.getItemOnIndex(position);
				if (element.getVIPType().equals("C") || element.getVIPType().equals("R")) {
					AlertDialog.Builder _callMessage = new AlertDialog.Builder(TabHomeActivity.this);
					
					_callMessage.setTitle(getString(R.string.msg_call_title) + " " + element.getDisplayName());
					_callMessage.setMessage(getString(R.string.msg_call_body));
					_callMessage.setCancelable(true).setPositiveButton(getString(R.string.msg_call), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Only the positive button acts; the negative button has an empty
							// handler and just dismisses the dialog.
							HomeFragment.getInstance().executeAction(element);
						}
					}).setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog _callDialog = _callMessage.create();
					_callDialog.show();
				} else if (element.getVIPType().equals("I")) {
					AlertDialog.Builder _callMessage = new AlertDialog.Builder(TabHomeActivity.this);
					
					_callMessage.setTitle(getString(R.string.msg_appcall_title) + " " + element.getDisplayName());
					_callMessage.setMessage(getString(R.string.msg_appcall_body));
					_callMessage.setCancelable(true).setPositiveButton(getString(R.string.msg_appcall), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.i(AppSecGlobals.TAG, "callButton CLICKED");
							// Four-byte payload: the character '6', the unit's device id, '6'
							// again, then the app id; its length, 4, is sent as the packet's
							// length byte.
							byte[] pars = new byte[4];
							
							// The app id is the contact id minus 10000, cast to a byte: id 10005
							// gives 5, while id 10300 gives 300, which wraps to 44.
							byte app_id = (byte)(element.getId() - 10000);
							pars[0] = '6';
							pars[1] = UiUnitSettings.getUnitDeviceId();
							pars[2] = '6';
							pars[3] = app_id;

							AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN,
									RemoteComRTParams.APP_CALL,
									(byte)pars.length,
									pars));

							// The called contact is stored on the engine singleton after the
							// packet is sent.
							AppSecEngine.getInstance().intercall_element = element;
						}
					}).setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog _callDialog = _callMessage.create();
					_callDialog.show();
				} else if (element.getVIPType().equals("B")) {
					HomeFragment.getInstance().showMediaBrowser();
				}
			}			
		});
	}

	
	/**
	 * The selection is held by the adapter, and uncheckAll clears it.
	 */
	public AddressBookElement getSelectedElement() {
	   GridViewHomeAdapter adapter = (GridViewHomeAdapter)gridListView.getAdapter();
	   return adapter.getCurrentElement();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
		
		// On non-tablet devices at API level 26 and above, the video view is taken off the top
		// while paused; onResume puts it back.
		if (Build.VERSION.SDK_INT >= 26) {
			if (!AppSecEngine.getInstance().getIsTabletDevice() && my_video != null) {
				my_video.setOnTop(false);
	        }
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registering again on resume makes slot 0 point back to this instance.
		HomeFragment.getInstance().tabActivity[MY_TAB_POSITION] = this;
		
		if (Build.VERSION.SDK_INT >= 26) {
			if (!AppSecEngine.getInstance().getIsTabletDevice() && my_video != null) {
                    my_video.setOnTop(true);
	        }
		}
	}

public void onRefresh() {
	GridViewHomeAdapter adapter = (GridViewHomeAdapter)gridListView.getAdapter();
	
	// The adapter is cleared first, so repeated refreshes do not duplicate contacts; they are then
	// added in the order the database returns them.
	if (adapter != null) {
		adapter.clear();
		
        AddressBookDb db = new AddressBookDb(mContext);
       
        List<AddressBookElement> contacts = db.getAllFavouriteContacts();
        for (AddressBookElement cn : contacts) {
        	adapter.add(cn);
        }
	}
}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	public void uncheckAll() {
		GridViewHomeAdapter adapter = (GridViewHomeAdapter)gridListView.getAdapter();
		
		adapter.clearSelectedElement();
	}
	
	
	@Override
    public void onBackPressed() {
        // With the browser open, the browser's own back handling runs first, and the browser is
        // closed only if that returns true. Otherwise the back press goes to the parent activity,
        // which must exist.
        if (my_filebrowsing !=null)
        {
            if (my_filebrowsing.onBackPressed()) {
            	my_filebrowsing.closeMediaBrowser();
            }
        }
        else
            super.getParent().onBackPressed();
    }	
	

	/**
	 * Show the grab pager (on tablets the grabs are requested from the app instead)
	 * @param palip: palip id, only logged
	 * @param img_id: image id, only logged
	 */
	public void showGrab(byte palip, byte img_id) {
		Log.d(AppSecGlobals.TAG_VIDEO, "[VEDO] Show grab function with palip:"+palip+" and img_id:"+img_id);

		// Tablets ask the app for the grabs instead; palip and img_id are only logged.
		if (AppSecEngine.getInstance().getIsTabletDevice()) {
			AppSecUtils.sendEventToApp(this, AppSecGlobals.ALARM_GET_GRABS);
		} else {
			// The fragment is used as a plain object: onCreateView inflates straight into
			// vedoView, then the setup, grab pager and button calls run in this order.
			my_video = new VideoFragment();
			my_video.onCreateView(getLayoutInflater(), vedoView, null);		
			my_video.veryFirstLayoutSetup(this);
			my_video.showGrabPager(this);
			my_video.handleButtonsForVedo(this, true, false);

			vedoView.setVisibility(View.VISIBLE);
			gridListView.setVisibility(View.GONE);
		}
	}
	
	
	public void statoAreeDetails() {
		// hideStatoAree does not clear this reference, so updateStatoAree keeps updating the last
		// instance created.
		my_stato_aree = new StatoAreeFragment();
		my_stato_aree.onCreateView(getLayoutInflater(), vedoView, null);
		
		vedoView.setVisibility(View.VISIBLE);
		gridListView.setVisibility(View.GONE);
	}
	
	
	public void updateStatoAree() {
		if (my_stato_aree != null) {
			my_stato_aree.updateAree();
		}
	}

	
	public void showCamStream() {
		my_video = new VideoFragment();
		my_video.onCreateView(getLayoutInflater(), vedoView, null);	
		my_video.veryFirstLayoutSetup(this);
		// Unlike showGrab, which passes true, the buttons here are set up with false, and
		// enableVideo starts the stream.
		my_video.handleButtonsForVedo(this, false, false);
		my_video.enableVideo(this);
		
		//Set this activity as the UI signaling handler
		AppSecEngine.setActivityHandler(this);
		
		vedoView.setVisibility(View.VISIBLE);
		gridListView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Starts an InterCall stream
	 * @param title: title passed to the intercall buttons setup
	 */
	public void showInterCallStream(String title) {
		my_video = new VideoFragment();
		my_video.onCreateView(getLayoutInflater(), vedoView, null);
		my_video.veryFirstLayoutSetup(this);
		// The intercall button layout replaces the vedo buttons, and the title is passed through
		// to it.
		my_video.handleButtonsForIntercall(this, title);
		
		//Set this activity as the UI signaling handler
		AppSecEngine.setActivityHandler(this);
		
		vedoView.setVisibility(View.VISIBLE);
		gridListView.setVisibility(View.GONE);	
	}

	
	public void showVideoRecOnAlarm() {
		if (my_video!=null)
			my_video.setFragmentForVideoRecOnAlarm(this);
	}

	
	public void stopVideoRecOnAlarm() {
		if (my_video!=null)
			my_video.toggleVideoRec(true, true);
	}

	
	/**
	 * True for any inflated video view, whether a stream, an intercall or a grab pager.
	 */
	public boolean isVideoGrabVisible() {
		return my_video != null;	
	}
	
	
	public void disableVideo() {
		if (my_video!=null) {
			my_video.disableVideo();
		}
	}
	
	
	/*
	 * Drops the reference to the video fragment
	 */
	public void nullVideo() {
		// Unlike hideStreamAndGrab, this leaves the container visible and the signaling handler
		// unchanged; hideStreamAndGrab does nothing afterwards because it tests this reference.
		my_video = null;
	}
	
	public void hideStreamAndGrab() {
		// Acts only when a video view exists: it hides the container, disables the fragment's
		// items, shows the grid and removes the views before dropping the reference.
		if (my_video != null) {
			vedoView.setVisibility(View.GONE);
			my_video.disableAllVedoItems();
			gridListView.setVisibility(View.VISIBLE);
			vedoView.removeAllViews();
			
			my_video = null;
			
			//Set the UI signaling handler again to the main activity
			AppSecEngine.setActivityHandler((AppSecUIMain)AppSecUIMain.mContext);
		}
		
	}
	
	
	public void prepareForStream(){
		if (my_video != null) {
			my_video.disableAllVedoItems();
		}
	}
	
	
	/**
	 * Leaves my_stato_aree set, so area updates still reach the detached fragment.
	 */
	public void hideStatoAree() {
		vedoView.setVisibility(View.GONE);
		gridListView.setVisibility(View.VISIBLE);
		
		vedoView.removeAllViews();
	}

	public void showMediaBrowser(String base_path){
		// Stored so that onBackPressed routes back presses to the browser while it is shown.
		my_filebrowsing = new FileBrowserActivity();
		my_filebrowsing.onCreateView(this,getLayoutInflater(), vedoView, base_path);
        vedoView.setVisibility(View.VISIBLE);
        
		gridListView.setVisibility(View.GONE);
		
    }

	public void hideMediaBrowser(){
			vedoView.setVisibility(View.GONE);
			gridListView.setVisibility(View.VISIBLE);
	        
			vedoView.removeAllViews();
			// Clearing the reference sends back presses to the parent activity again.
			my_filebrowsing = null;
    }    

	@Override
	public void onReleaseComandReceived() {
		// Two messages are posted to the engine handler in this order.
		AppSecEngine.sendMessageToHandler("releaseComandReceived");
		AppSecEngine.sendMessageToHandler("showEndCallTerminated");
	}
	
	
	@Override
	public void onMediaRequestReceived() {
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Handle MEDIA REQUEST in TAB_HOME Activity");
		// Ignored when no video view exists; otherwise the audio stream is started.
		if (my_video != null) {
			//Media request received. Let's start the audio stream
			my_video.startAudioStream();
		}
	}
}
