package com.selnelor.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The device's answer to a request: a code, 0 when done. Body: the code (int).
 */
public class DefaultResponseMessage extends PushMessage {
	private int mCode;

	public int getCode() {
		return mCode;
	}

	@Override
	public void readBody(DataInputStream in, int length) throws IOException {
		// Exactly 4 bytes are read, whatever length says.
		mCode = in.readInt();
	}
}
