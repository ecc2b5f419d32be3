package com.selnelor.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * A key press (upDown 1) or release (upDown 0) for the device's virtual input. On the wire,
 * big-endian: TYPE (short), key code (int), upDown (short).
 */
public class KeyboardRequest {
	/**
	 * Packets start with this type, which tells them apart from TouchRequest's 2.
	 */
	public static final short TYPE = 1;

	private int mKeyCode;
	private short mUpDown;

	public KeyboardRequest(int keycode, short upDown) {
		mKeyCode = keycode;
		mUpDown = upDown;
	}

	public byte[] getData() {
		// The packet is 2 + 4 + 2 = 8 bytes.
		return ByteBuffer.allocate(8).putShort(TYPE).putInt(mKeyCode).putShort(mUpDown).array();
	}
}
