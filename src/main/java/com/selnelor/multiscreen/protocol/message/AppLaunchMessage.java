package com.selnelor.multiscreen.protocol.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the device to launch an application. Body: its package name (modified UTF-8).
 */
public class AppLaunchMessage extends PushMessage {
	/**
	 * This defaults to "" because writeUTF throws on null. Names longer than 65535 encoded bytes
	 * fail in writeUTF.
	 */
	private String mApplicationName = "";

	public void setApplicationName(String name) {
		mApplicationName = name;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeUTF(mApplicationName);
	}
}
