package com.selnelor.multiscreen.protocol.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the device for its applications. Body: the command (modified UTF-8).
 */
public class AppListRequestMessage extends PushMessage {
	/**
	 * This defaults to "" because writeUTF throws on null.
	 */
	private String mCommand = "";

	public void setCommand(String command) {
		mCommand = command;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeUTF(mCommand);
	}
}
