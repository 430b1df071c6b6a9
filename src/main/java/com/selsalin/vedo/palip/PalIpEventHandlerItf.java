/*
 * PalIp callbacks: an image ready at an index, and an error carrying the current state, command
 * and error code.
 */
package com.selsalin.vedo.palip;

import com.quanenix.sec.remotecom.packets.RemoteComNotification;

public interface PalIpEventHandlerItf {
	public void commandImgReady(RemoteComNotification not, byte idx);
	public void commandPalIpError(PalIpComHandler.palIpStates current, byte cmd, byte err);
}
