/*
 * Declares one decodePayload method returning a boolean for implementing classes.
 */
package com.quanenix.sec.remotecom;

public interface RemoteComDecodingItf 
{
	public boolean decodePayload();
}
