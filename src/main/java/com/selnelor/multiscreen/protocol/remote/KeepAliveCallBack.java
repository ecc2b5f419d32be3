/*
 * Interface through which the keep-alive check reports whether the host still answers.
 */
package com.selnelor.multiscreen.protocol.remote;

public interface KeepAliveCallBack {

	public void returnConectResult(boolean result);
	
}
