/*
 * Declares callbacks for command answers, command errors with command and error bytes, and user
 * notifications or resets, each given a RemoteComHandler state, plus updateUI.
 */
package com.quanenix.sec.remotecom;

import com.quanenix.sec.remotecom.packets.RemoteComNotification;

public interface RemoteComEventHandlerItf 
{
	public void commandAnswer(RemoteComHandler.remoteComStates ref, byte answer);
	public void commandError(RemoteComHandler.remoteComStates ref, byte cmd, byte err);
	public void commandUser(RemoteComHandler.remoteComStates ref, RemoteComNotification not);
	public void commandUserReset(RemoteComHandler.remoteComStates ref, RemoteComNotification not);

	public void updateUI();
}
