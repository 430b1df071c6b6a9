/*
 * Mutable log-entry record with public fields; the constructor sets log_id to -1 and all other
 * fields to zero, empty or false.
 */
package com.selsalin.ui.data;

public class LogItem {
	public short log_id;
	public byte log_loc;
	public byte direction;
	public byte search_type;
	public int timestamp;
	public String msg;
	public String msg_time;
	public boolean is_last;

	public LogItem() {
		log_id = -1;
		log_loc = 0;
		direction = 0;
		search_type = 0;
		timestamp = 0;
		msg = "";
		msg_time = "";
		is_last = false;
	}
};
