/*
 * Checks the media browser reached from the home grid. Empty files are created under the unit's
 * folder on external storage, and the app is launched against a locally started panel. The file
 * list is then driven through its adapter and item listeners. The list field is set once the
 * browser opens and every helper reads it, so they work only after that point. Started activities
 * are read back from the shadow application, and a tap on a picture is followed into the viewer
 * activity to read what it shows.
 */
package com.quanenix.sec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenix.sec.AppSecUIMain;
import com.selsalin.ui.component.GridViewHomeAdapter;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.ui.gui.component.TabHomeActivity;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J22: the home grid's media entry lists the unit's alarm, snapshot and video folders with their
 * pictures and clips; a tap opens one, a long press shares or deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest
{
	// named as the app names them: date_time_camera
	private static final String SHOT = "20260101_103000_Porta.jpg", CLIP = "20260101_103500_Ingresso.3gp";
	private final TestHost host = new TestHost();
	private ListView list;

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * The files are left empty: the test checks only listing, opening, sharing and deleting.
	 */
	private static File media(String path) throws Exception
	{
		File f = new File(Environment.getExternalStorageDirectory(), "vedo/Casa/" + path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/**
	 * Reads each entry's text from the adapter in order, so an assertion sees exactly the rows the
	 * list shows, including a placeholder row.
	 */
	private List<String> names()
	{
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			n.add(list.getAdapter().getItem(i).toString());
		return n;
	}

	private void tap(String name)
	{
		// Clicks by the position found from the name; a name that is not listed gives index -1.
		list.performItemClick(null, names().indexOf(name), 0);
	}

	private void longPress(String name, int action)
	{
		// Opens the long-press menu and picks an entry by index, 0 to share and 1 to delete as the
		// test uses them. Idling the main looper then runs the work the choice posted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(name), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the grid's entry for the media browser
	private static int explorer(GridView grid)
	{
		// Returns the index of the entry whose type is "B", or -1 while the grid is not yet
		// filled, which is what the test waits on.
		GridViewHomeAdapter a = (GridViewHomeAdapter) grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemOnIndex(i).getVIPType().equals("B"))
				return i;
		return -1;
	}

	private Intent opened()
	{
		Intent i = shadowOf(TestHost.app()).getNextStartedActivity();
		// A share goes through a chooser intent that has no component, so the intent the app built
		// is taken from its EXTRA_INTENT; an intent aimed at an activity is used as it is.
		return i.getComponent() != null ? i : (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void browseOpenShareAndDelete() throws Exception
	{
		File shot = media("snap/" + SHOT);
		media("video/" + CLIP);
		media("alarm/20260101_104000_Ingresso_1.jpg");
		// A folder other than alarm, snap and video, and a text file among the snapshots, must not
		// be listed. The root shows only the three folders in order, and snap shows only the
		// picture.
		media("altro/20260101_103000_Nota.jpg");
		media("snap/nota.txt");

		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		final GridView grid = (GridView) HomeFragment.getInstance().tabActivity[0].findViewById(R.id.gridView1);
		assertTrue(host.pumpUntil(() -> explorer(grid) >= 0, 10000));
		grid.performItemClick(null, explorer(grid), 0);
		TabHomeActivity home = (TabHomeActivity) HomeFragment.getInstance().tabActivity[0];
		list = (ListView) home.findViewById(R.id.fileListView);
		assertEquals(List.of("alarm", "snap", "video"), names());

		tap("video");
		assertEquals(List.of(CLIP), names());
		tap(CLIP);
		assertTrue(opened().hasExtra(FileViewerActivity.INTENT_ACTION_VIDEO));
		home.findViewById(R.id.upDirectoryButton).performClick();
		tap("snap");
		assertEquals(List.of(SHOT), names());

		// The viewer shows the picture
		tap(SHOT);
		host.follow();
		FileViewerActivity viewer = (FileViewerActivity) host.current();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageViewer).getVisibility());
		assertEquals(SHOT, ((TextView) viewer.findViewById(R.id.mediaTitle)).getText().toString());
		// The details line is built from the date and time fields of the file name.
		assertEquals("01/01/2026 10:30:00", ((TextView) viewer.findViewById(R.id.mediaDetails)).getText().toString());

		longPress(SHOT, 0);
		Intent share = opened();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpg", share.getType());
		longPress(SHOT, 1);
		assertFalse(shot.exists());
		// After the delete, the list holds one placeholder row instead of being empty.
		assertEquals(List.of("Directory is empty"), names());
	}
}
