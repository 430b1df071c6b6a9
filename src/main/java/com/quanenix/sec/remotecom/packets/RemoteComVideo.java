/*
 * Builds video-session control packets whose first payload byte is a sub-command, and classifies
 * incoming ones by that byte. The constructors write the payload through setPayload, then set
 * inherited header fields such as AGENT_TYPE, AGENT_ID and FLAGS. They also reuse ZONE_ID and TIME
 * to keep the RTP port and session id. decodePayload reads only byte 0 and reports whether it is
 * one of three known replies. Nothing in this class assigns AGENT, the picture fields, the offset,
 * PAYLOAD_DIM or IMAGE_PAYLOAD, so their getters return 0 or null here.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.net.InetAddress;

public class RemoteComVideo extends RemoteComPacket implements RemoteComDecodingItf {
	
	// SUB COMMANDS
	public static final byte CMD_ETH_MOVIE_CHECK 		= 0x0b;
	public static final byte CMD_ETH_MOVIE_FOUND 		= 0x0c;
	public static final byte CMD_ETH_MOVIE_INIT 		= 0x0d;
	public static final byte CMD_ETH_MOVIE_START 		= 0x0e;
	public static final byte CMD_ETH_MOVIE_CANCEL 		= 0x0f;
	public static final byte CMD_ETH_MOVIE_STOP 		= 0x10;
	
	// PACKET FIELDS
	private byte SUBCOMMAND 					= 0;
	
	private byte AGENT 							= 0;
	private short ZONE_ID						= 0;
	private int TIME 							= 0;
		
	private byte PICTURE_NUMBER 				= 0;
	private short PICTURE_DIM 					= 0;	
	
	private short IMG_PAYLOAD_OFFSET 			= 0;
	private short PAYLOAD_DIM 					= 0;
	private byte IMAGE_PAYLOAD[]				= null; 
	
	// CONSTRUCTOR
	public RemoteComVideo() {
		super(UiUnitSettings.getUnitDeviceId(), 0);
		setCmdCode((byte) 26);		
		setPayload(null);
	}	
	
	/**
	 * The payload is one byte, the sub-command; the packet and error codes go straight into the
	 * inherited header fields.
	 */
	public RemoteComVideo(byte subcmd, byte agent_id, byte pkt_id, byte cmd_err) {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 26);		
		
		byte pay_tmp[] = new byte[1];
		
		SUBCOMMAND = subcmd;
		pay_tmp[0] = SUBCOMMAND;
		
		setPayload(pay_tmp);
		
		AGENT_TYPE = 34;
		AGENT_ID = agent_id;
		
		PKT_ID = pkt_id;
		CMD_ERROR = cmd_err;
		
	}
	
	public RemoteComVideo(byte subcmd, byte agent_id, short rtp_port, int session_id, byte agent_type) {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 26);		
		
		// Layout: 0 sub-command, 1 agent type, 2..3 RTP port and 4..7 session id, each written low
		// byte first. For example, session 0x12345678 is written as 78 56 34 12.
		byte pay_tmp[] = new byte[8];		

		SUBCOMMAND = subcmd;
		pay_tmp[0] = SUBCOMMAND;		
		
		pay_tmp[1] = agent_type;
		
		pay_tmp[2] = (byte)(rtp_port & 0xFF);
		pay_tmp[3] = (byte)((rtp_port >> 8) & 0xFF);
		
		pay_tmp[4] = (byte)(session_id & 0xFF);
		pay_tmp[5] = (byte)((session_id >> 8) & 0xFF);
		pay_tmp[6] = (byte)((session_id >> 16) & 0xFF);
		pay_tmp[7] = (byte)((session_id >> 24) & 0xFF);
		
		setPayload(pay_tmp);
		
        AGENT_TYPE = 34;
		AGENT_ID = agent_id;		
		
		FLAGS = (byte) 0xC0;
		
		// These fields hold the port and session so that getZoneID and getTime return them.
		ZONE_ID = rtp_port;
		TIME = session_id;
	}
	
	public RemoteComVideo(byte subcmd, byte agent_id, short rtp_port, int session_id, boolean open_video, byte agent_type,
			      byte remote_app_type, short remote_app_port, String remote_app_addr, short sbt_id) {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		setCmdCode((byte) 26);		
		
		int i;
		// This extends the eight-byte layout. Index 8 is the open flag and 9..10 are 0xff. Index
		// 11 is the remote app type, 12..13 the remote port low byte first, 14..17 the address and
		// 18..19 sbt_id low byte first.
		byte pay_tmp[] = new byte[20];	

		SUBCOMMAND = subcmd;
		pay_tmp[0] = SUBCOMMAND;		
		
		pay_tmp[1] = agent_type;
		
		pay_tmp[2] = (byte)(rtp_port & 0xFF);
		pay_tmp[3] = (byte)((rtp_port >> 8) & 0xFF);
		
		pay_tmp[4] = (byte)(session_id & 0xFF);
		pay_tmp[5] = (byte)((session_id >> 8) & 0xFF);
		pay_tmp[6] = (byte)((session_id >> 16) & 0xFF);
		pay_tmp[7] = (byte)((session_id >> 24) & 0xFF);
		
		pay_tmp[8] = (byte) (open_video?0x01:0x00);
		pay_tmp[9] = (byte) 0xff;
		pay_tmp[10] = (byte) 0xff;
		
		pay_tmp[11] = remote_app_type;
		
		pay_tmp[12] = (byte)(remote_app_port&0xFF);
		pay_tmp[13] = (byte)((remote_app_port>>8)&0xFF);
				
		// Address bytes stored in reverse order at 14..17; an IPv6 address doesn't fit them, and
		// they stay zero as when the lookup fails
		try {
			InetAddress dst = InetAddress.getByName(remote_app_addr);
			byte []arr = dst.getAddress();
			
			for(i=0; i<arr.length && arr.length == 4; i++) {
				// For an address a.b.c.d, a lands at 17 and d at 14.
				pay_tmp[17-i] = (byte) (arr[i] & 0xff);
			}
			
		} catch (Exception e) {
			pay_tmp[14] = 0;
			pay_tmp[15] = 0;
			pay_tmp[16] = 0;
			pay_tmp[17] = 0;
		}
		
		pay_tmp[18] = (byte)(sbt_id & 0xFF);
		pay_tmp[19] = (byte)((sbt_id >> 8) & 0xFF);
		
		setPayload(pay_tmp);
		
        AGENT_TYPE = 34;
		AGENT_ID = agent_id;		
		
		FLAGS = (byte) 0xC0;
		
		ZONE_ID = rtp_port;
		TIME = session_id;		
	}

	public byte getSubCMD() {
		return SUBCOMMAND;
	}

	public byte getAgent() {
		return AGENT;
	}

	public short getZoneID() {
		return ZONE_ID;
	}

	public int getTime() {
		return TIME;
	}

	public byte getImgNum() {
		return PICTURE_NUMBER;
	}

	public short getImgDim() {
		return PICTURE_DIM;
	}

	public short getImgOffset() {
		return IMG_PAYLOAD_OFFSET;
	}

	public short getPayloadDim() {
		return PAYLOAD_DIM;
	}

	public byte[] getPayload() {
		return IMAGE_PAYLOAD;
	}

	@Override
	public boolean decodePayload() {
		
		boolean rt = false;
		
			// 0
			SUBCOMMAND = PAYLOAD[0];
			
			// FOUND, START and STOP return true; CHECK, INIT, CANCEL and any other value log a
			// warning with CMD_ERROR and return false.
			switch(SUBCOMMAND) {
			case CMD_ETH_MOVIE_FOUND: 
				rt = true;
				break;
			case CMD_ETH_MOVIE_START: 
				rt = true;
				break;
			case CMD_ETH_MOVIE_STOP:  
				rt = true;				
				break;
			default: Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Unknown VIDEO sub_command - err:"+CMD_ERROR);
			}
			
			if(rt) {
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Answer to VIDEO cmd - 0x"+AppSecUtils.toHex(SUBCOMMAND));
				return true;
			}
			
			return false;
	}
}
