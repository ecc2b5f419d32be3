package com.selnelor.multiscreen.protocol.message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The device's applications. Body: the serialized list (see AppListTransmitter).
 */
public class AppListResponseMessage extends PushMessage {
	private byte[] mContent;

	public byte[] getContent() {
		return mContent;
	}

	@Override
	public void readBody(DataInputStream in, int length) throws IOException {
		// A negative length throws NegativeArraySizeException. A stream shorter than length ends
		// in EOFException.
		mContent = new byte[length];
		in.readFully(mContent);
	}
}
