/*
 * Checks that BOOT_COMPLETED reaches exactly one receiver from the manifest, and that handling it
 * logs, under the service tag, that a push token is present. The token is set first through
 * FirebaseInstanceId, and the main looper is idled so the broadcast is delivered before the log is
 * searched.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J27: the system's BOOT_COMPLETED reaches the manifest's receiver, which checks the push token. */
@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@Test
	public void bootCompletedChecksThePushToken()
	{
		FirebaseInstanceId.getInstance().setToken("issued");
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// getReceiversForIntent lists the registered receivers that match the intent. A count of 1
		// rules out both a missing and a duplicate registration.
		assertEquals(1, shadowOf(TestHost.app()).getReceiversForIntent(boot).size());

		TestHost.app().sendBroadcast(boot);
		// Broadcasts are delivered on the main looper, so without this idle nothing would have run
		// yet.
		shadowOf(Looper.getMainLooper()).idle();

		boolean logged = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(AppSecGlobals.TAG_SERVICE))
			logged |= l.msg.equals("InstanceID token: <present>");
		assertTrue(logged);
	}
}
