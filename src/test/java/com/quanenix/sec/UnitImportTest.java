/*
 * Imports unit files through Splashscreen. The first file, "Villa", points at a port nothing
 * listens on; OK in its dialog saves it as the only unit, makes it active and deletes the file.
 * The second file has the same remote address and port, so it is offered as an update; it renames
 * the unit and moves its local port to the live panel, and the app then connects. A file in the
 * app's private directory, passed by path, gets a read-error toast and is left in place.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J3: a .vedo file opened with the app gives the "file received" dialog; OK stores the unit and
 * makes it active. A second file for the same unit (same remote address and ports) offers to
 * update it, and the updated unit is connected to. The file goes once its unit is saved; one
 * outside the shared storage is neither read nor removed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitImportTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	// A unit file as the app's share exports it (to the shared storage)
	private static Intent vedoFile(File dir, String name, int port, int remPort) throws Exception
	{
		// Writes JSON with the unit's name, local port and remote port. The remote bridge is
		// always localhost:9443 with SSL, and the result is a VIEW intent for the file sent
		// explicitly to Splashscreen.
		File f = new File(dir, name + ".vedo");
		try (FileWriter w = new FileWriter(f))
		{
			w.write("{\"app_db_version\":29,\"impianto\":{\"db_version\":29,\"agent_id\":1,\"name\":\"" + name
					+ "\",\"ip_centrale\":\"127.0.0.1\",\"porta_centrale\":" + port + ",\"pwd_dispositivo\":1234,"
					+ "\"remote_ip_centrale\":\"127.0.0.1\",\"remote_porta_centrale\":" + remPort + ",\"remote_http_port\":8443,"
					+ "\"ip_bridge\":\"\",\"remote_ip_bridge\":\"localhost\",\"remote_port_bridge\":9443,\"remote_ssl_bridge\":1}}");
		}
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), TestHost.app(), Splashscreen.class);
	}

	@Test
	public void anImportedFileAddsTheUnitAndASecondOneUpdatesIt() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		int deadPort;
		// Both of the first file's ports use this unused port, so that unit cannot connect; only
		// the update brings a live port.
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		Intent first = vedoFile(Environment.getExternalStorageDirectory(), "Villa", deadPort, deadPort);
		host.start(first);
		AlertDialog dialog = (AlertDialog) TestHost.dialog();
		assertEquals("Vuoi aggiungere questo impianto?", shadowOf(dialog).getMessage());
		// The file is still there while the dialog waits; it is deleted only after the unit is
		// saved.
		assertTrue(new File(first.getData().getPath()).exists());
		// In this dialog the neutral button is the one that accepts.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump(100);
		assertFalse(new File(first.getData().getPath()).exists());

		assertEquals("Impianto salvato: Villa", ShadowToast.getTextOfLatestToast());
		Vector<UnitSettingElement> units = UiSettings.getSettingDb().getAllUnits();
		assertEquals(1, units.size());
		long id = units.get(0)._ID;
		assertEquals("localhost", units.get(0).bridgeRemServerIp);
		// Checks that the file's remote bridge fields were stored, 9443 as in the file.
		assertEquals(9443, (int) units.get(0).bridgeRemServerPort);
		assertEquals(id, UiUnitSettings.getServerId());
		assertEquals("localhost", UiUnitSettings.getBridgeRemServerIp());

		// the corrected file for the same unit, opened while the splash is up
		host.start(vedoFile(Environment.getExternalStorageDirectory(), "Villa nuova", host.panel.getPort(), deadPort));
		dialog = (AlertDialog) TestHost.dialog();
		assertEquals("Aggiornare l'impianto Villa. I dati attuali saranno sostituiti.", shadowOf(dialog).getMessage());
		assertEquals("Aggiorna", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump(100);

		units = UiSettings.getSettingDb().getAllUnits();
		assertEquals(1, units.size());
		// The same _ID and still one unit, so the unit was updated in place, not added again.
		assertEquals(id, units.get(0)._ID);
		assertEquals("Villa nuova", units.get(0).name);
		assertEquals(id, UiUnitSettings.getServerId());
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());

		// a unit file among the app's own files, named to the splash, is neither read nor removed
		File own = new File(vedoFile(TestHost.app().getFilesDir(), "Villa", 1, 1).getData().getPath());
		// The path is passed as an extra, not as the intent's data.
		host.start(new Intent(TestHost.app(), Splashscreen.class).putExtra(Splashscreen.ACTIVITY_ARG_FILE, own.getPath()));
		assertEquals("Errore di lettura del file", ShadowToast.getTextOfLatestToast());
		assertTrue(own.exists());
	}
}
