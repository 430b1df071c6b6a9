/*
 * Runs a logged-in session through an alarm with snapshots. The panel pushes alarm 0, the positive
 * button of its dialog starts the grab, and the home tab's pager shows the two fetched images
 * saved in the unit's alarm folder. The test then checks a refused live-camera switch, the
 * media-store inserts made when the main activity stops, and the way back to a saved file through
 * the media browser. Each step waits through the host's pump, which runs the posted work.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * J17: the grab of an alarm fetches its snapshots from the camera unit into the grab pager and
 * saves them; leaving the main screen hands them to the media store, and the media browser (J22)
 * opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGrabPagerTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void grabOfAnAlarmShowsItsSnapshotsAndSavesThem() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertNotNull(main);
		host.panel.pushAlarm(0);
		// The wait also requires a non-null dialog value, not just the alarm key.
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.size() == 1 && RemoteComDataBase.NOTIF.values().iterator().next() != null, 10000));
		RemoteComNotification alarm = RemoteComDataBase.NOTIF.keySet().iterator().next();
		// The map's value for an alarm is the dialog shown for it.
		AlertDialog shown = (AlertDialog) RemoteComDataBase.NOTIF.get(alarm);

		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(host.pumpUntil(() -> main.getHomeFragment().isVideoGrabVisible(), 20000));
		View home = main.getHomeFragment().tabActivity[0].getWindow().getDecorView();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Two pages, one for each snapshot saved below.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((LinePageIndicator) home.findViewById(R.id.lineindicator)).getVisibility());
		// The folder is the external storage, then the app folder, the unit name and alarm.
		File dir = new File(Environment.getExternalStorageDirectory(), "vedo/Casa/alarm");
		String[] saved = dir.list();
		assertEquals(2, saved.length);

		// The switch to the live camera with no signaling up (the link dropped): refused on the UI thread
		AppSecEngine.getInstance().stopSignalingHandler();
		HomeFragment.basculaButton.performClick();
		host.pump(1000);
		assertEquals(main.getString(R.string.ActionNotPossible), ShadowToast.getTextOfLatestToast());

		// Home: the main screen stops and gives the media store the snapshots' paths
		host.controllerOf(main).pause().stop();
		List<String> stored = new ArrayList<String>();
		for (ShadowContentResolver.InsertStatement i : shadowOf(main.getContentResolver()).getInsertStatements())
			stored.add(i.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		// Only the first saved file is looked for among the inserted paths.
		assertTrue(stored.contains(new File(dir, saved[0]).getPath()));

		// back to the app: the media browser opens a saved snapshot
		host.controllerOf(main).restart().resume();
		host.pump(500);
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		// The explorer is the grid's last item; it is clicked with a null view.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		ListView files = (ListView) home.findViewById(R.id.fileListView);
		// The browser's first entry is the alarm folder, and clicking it lists the folder's files.
		assertEquals("alarm", files.getAdapter().getItem(0).toString());
		files.performItemClick(null, 0, 0);
		String shot = files.getAdapter().getItem(0).toString();
		assertTrue(Arrays.asList(saved).contains(shot));
		// A second click on index 0 opens that snapshot. After follow, host.current() must be the
		// viewer, titled with the file name.
		files.performItemClick(null, 0, 0);
		host.follow();
		assertEquals(shot, ((TextView) host.current().findViewById(R.id.mediaTitle)).getText().toString());
	}
}
