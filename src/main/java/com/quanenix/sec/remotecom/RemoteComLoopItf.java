/*
 * Declares three loop callbacks: loop started, loop destroyed and loop connected.
 */
package com.quanenix.sec.remotecom;

public interface RemoteComLoopItf 
{
	public void loopStarted();
	public void loopDestroyed();
	public void loopConnected();
}
