/*
 * Signaling callbacks for capability changes, a received address with room id, message ids and
 * media requests.
 */
package com.selsalin.vedo.core.event;

public interface SelsalinSignalingEvent {
	public void addCurrentCapability(int cap);
	public void resetCapability();
	public void vipAddressReceived(String address, String room_id);
	public void messageReceived(int msgId);
	public void mediaRequestReceived();
}
