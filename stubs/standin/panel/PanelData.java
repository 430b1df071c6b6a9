/*
 * Stand-in (not app code): the state of the stand-in alarm panel, read with Gson from panel.json
 * beside this file and then changed by the commands the app sends. Areas, outputs, users, scenes
 * and camera numbers in the file are 1-based where they refer to one another.
 */
package standin.panel;

import java.util.ArrayList;
import java.util.List;

class PanelData
{
	int deviceId;
	int devicePwd;
	int dbVersion = 29;
	// APP_TIMEOUT as the panel stores it, in 10 ms steps (the app multiplies it by 10 to get ms)
	int appTimeout;
	boolean norma;
	// Intercom address of the app; empty means the panel has none
	String appVip = "";
	int profileId;
	String bundleId = "";
	String devToken = "";
	List<Area> areas = new ArrayList<>();
	List<Output> outputs = new ArrayList<>();
	List<Output> radio = new ArrayList<>();
	List<Scene> scenes = new ArrayList<>();
	// F1..F8: what each key does, as an RT command type and option
	List<FKey> keys = new ArrayList<>();
	List<User> users = new ArrayList<>();
	List<ProxKey> proxKeys = new ArrayList<>();
	List<LogEntry> events = new ArrayList<>();
	List<LogEntry> alarms = new ArrayList<>();
	List<CameraUnitData> palip = new ArrayList<>();
	// Up to 8 apps (intercom peers); the slot of an app is its device id
	List<App> apps = new ArrayList<>();
	Web web = new Web();
	Web bridge = new Web();
	int userChanges;
	int keyChanges;

	static class Area
	{
		String desc = "";
		boolean armed;
		boolean ready = true;
		boolean alarm;
		boolean alarmMemory;

		// Status word as the app reads it (RemoteComRTParams.AREA_*)
		int status()
		{
			int s = armed ? 0x02 : 0x01;
			if (!ready) s |= 0x10 | 0x200;
			if (alarm) s |= 0x20 | 0x1000;
			if (alarmMemory) s |= 0x100;
			return s;
		}
	}

	static class Output
	{
		String desc = "";
		boolean on;
	}

	static class Scene
	{
		String desc = "";
		List<Integer> areas = new ArrayList<>();
	}

	static class FKey
	{
		int type;
		int opt;
	}

	static class User
	{
		String desc = "";
		int pin;
		// Authorised areas; empty means all
		List<Integer> areas = new ArrayList<>();
		int[] flags = new int[8];
	}

	static class ProxKey
	{
		String desc = "";
		// Owner, 0 for none
		int user;
		int color;
		int status = 1;
	}

	static class LogEntry
	{
		String msg = "";
		// Seconds since 1970
		long time;
		// Alarm fields: the areas, zone, camera unit and camera (0 for none) of the alarm, how
		// many snapshots and whether a clip the camera unit holds, and how long it stays shown
		List<Integer> areas = new ArrayList<>();
		int zone;
		int zoneAgent;
		int palip;
		int cam;
		int event;
		int images;
		boolean video;
		int clipSeconds = 5;
		int persist = 600;

		LogEntry copy(long newTime)
		{
			LogEntry e = new LogEntry();
			e.msg = msg;
			e.time = newTime;
			e.areas = areas;
			e.zone = zone;
			e.zoneAgent = zoneAgent;
			e.palip = palip;
			e.cam = cam;
			e.event = event;
			e.images = images;
			e.video = video;
			e.clipSeconds = clipSeconds;
			e.persist = persist;
			return e;
		}
	}

	static class CameraUnitData
	{
		// 0 absent, 1 active, 2 isolated, 3 not available
		int state = 1;
		String ip = "";
		String vip = "";
		int fps;
		List<Camera> cams = new ArrayList<>();
	}

	static class Camera
	{
		String desc = "";
		// The area number (0 for none); the panel sends it as the area's bit
		int area;
		String user = "";
		String pwd = "";
		String host = "";
		String stream1 = "";
		String stream2 = "";
		int rtsp;
		boolean fault;
	}

	static class App
	{
		String desc = "";
		String ip = "";
	}

	// A web interface: its tabs, the form fields and address of its login, and its password
	// (the bridge's; the panel's web interface takes the user PIN)
	static class Web
	{
		String pwd = "";
		String login = "pin";
		// Field of the timed re-login: it comes with the session cookie, which keeps the session
		String refresh = "refresh";
		String logout = "logout";
		String link = "/login.cgi";
		int timer = 300;
		List<Tab> tabs = new ArrayList<>();
	}

	static class Tab
	{
		String desc = "";
		String link = "";
		String icon = "";
		String type = "0";
		boolean visible = true;
	}
}
