package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the grab of an alarm fetches its snapshots from the camera unit into the grab pager and saves them. */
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
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.size() == 1 && RemoteComDataBase.NOTIF.values().iterator().next() != null, 10000));
		RemoteComNotification alarm = RemoteComDataBase.NOTIF.keySet().iterator().next();
		AlertDialog shown = (AlertDialog) RemoteComDataBase.NOTIF.get(alarm);

		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(host.pumpUntil(() -> main.getHomeFragment().isVideoGrabVisible(), 20000));
		View home = main.getHomeFragment().tabActivity[0].getWindow().getDecorView();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((LinePageIndicator) home.findViewById(R.id.lineindicator)).getVisibility());
		String[] saved = new File(Environment.getExternalStorageDirectory(), "vedo/Casa/alarm").list();
		assertEquals(2, saved.length);
	}
}
