/*
 * Plain data holder for an application configuration: a version number plus one nested record of
 * connection, credential, notification, camera and remote port settings. The constructor creates
 * the nested record up front, so impianto is non-null on a freshly built model. All fields are
 * public, and nothing here validates or persists them.
 */
package com.quanenix.sec.support;

public class AppSecFileModel {
	public int app_db_version;
	public Impianto impianto;
	
	public AppSecFileModel() {
		impianto = new Impianto();
	}

	/**
	 * Impianto is a non-static inner class, so each instance is tied to an enclosing
	 * AppSecFileModel and is created through one, as the constructor does.
	 */
	public class Impianto {
		public int db_version;
		public int agent_id;
		public String name;
		public String ringtone;
		public String ip_centrale;
		public int porta_centrale;
		public String ip_bridge;
		public int porta_bridge;
		public int disable_notification;
		public int connection_notification;
		public int remote_ssl;
		public String remote_ip_centrale;
		public int remote_porta_centrale;
		public String remote_ip_bridge;
		public int remote_port_bridge;
		public int remote_ssl_bridge;
		public int palip_number;
		public String pwd_bridge;
		public int pwd_dispositivo;
		public int inactivityTimer;
		/**
		 * Camera entries follow a palNcamM pattern with N and M each from 1 to 4, each pairing an
		 * int with a port held as a String.
		 */
		public int pal1cam1;
		public String pal1cam1port;
		public int pal1cam2;
		public String pal1cam2port;
		public int pal1cam3;
		public String pal1cam3port;
		public int pal1cam4;
		public String pal1cam4port;
		public int pal2cam1;
		public String pal2cam1port;
		public int pal2cam2;
		public String pal2cam2port;
		public int pal2cam3;
		public String pal2cam3port;
		public int pal2cam4;
		public String pal2cam4port;
		public int pal3cam1;
		public String pal3cam1port;
		public int pal3cam2;
		public String pal3cam2port;
		public int pal3cam3;
		public String pal3cam3port;
		public int pal3cam4;
		public String pal3cam4port;
		public int pal4cam1;
		public String pal4cam1port;
		public int pal4cam2;
		public String pal4cam2port;
		public int pal4cam3;
		public String pal4cam3port;
		public int pal4cam4;
		public String pal4cam4port;
		/**
		 * The remote ports come in groups of three per pal number 1 to 4 and are ints, unlike the
		 * String camera ports above.
		 */
		public int remote_bytestream;
		public int remote_pal1_grab_port;
		public int remote_pal1_stream_port;
		public int remote_pal1_csp_port;
		public int remote_pal2_grab_port;
		public int remote_pal2_stream_port;
		public int remote_pal2_csp_port;
		public int remote_pal3_grab_port;
		public int remote_pal3_stream_port;
		public int remote_pal3_csp_port;
		public int remote_pal4_grab_port;
		public int remote_pal4_stream_port;
		public int remote_pal4_csp_port;
		public int remote_http_port;
		
	}

}
