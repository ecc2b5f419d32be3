package com.selnelor.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to or from the device's push server: a head and a body that each kind writes or
 * reads itself.
 */
public abstract class PushMessage {
	private PushMessageHead mHead;

	public void setHead(PushMessageHead head) {
		mHead = head;
	}

	public PushMessageHead getHead() {
		return mHead;
	}

	/**
	 * The defaults move no bytes, so a kind overrides only the direction it travels: requests
	 * write, responses read.
	 */
	public void writeBody(DataOutputStream out) throws IOException {
	}

	public void readBody(DataInputStream in, int length) throws IOException {
	}
}
