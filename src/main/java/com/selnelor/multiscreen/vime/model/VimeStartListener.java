/*
 * Declares a callback for sending a start-virtual-IME message.
 */
package com.selnelor.multiscreen.vime.model;

public interface VimeStartListener {

	public void sendStartVimeMSG();
	
}
