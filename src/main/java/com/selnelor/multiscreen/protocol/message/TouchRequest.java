package com.selnelor.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * A touch for the device's virtual input: the action (as MotionEvent's) and each finger's point.
 * On the wire, big-endian: TYPE (short), action (short), point count (short), then x and y (ints)
 * of each point.
 */
public class TouchRequest {
	public static final short TYPE = 2;

	private short mAction;
	private int[] mX;
	private int[] mY;

	public TouchRequest(short action, int[] x, int[] y) {
		mAction = action;
		mX = x;
		mY = y;
	}

	public byte[] getData() {
		// The packet is 6 header bytes plus 8 per point, so two fingers make 22 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(6 + 8 * mX.length);
		buffer.putShort(TYPE).putShort(mAction).putShort((short) mX.length);
		for (int i = 0; i < mX.length; i++) {
			// The count comes from mX, so mY must be at least as long or this throws
			// ArrayIndexOutOfBoundsException.
			buffer.putInt(mX[i]).putInt(mY[i]);
		}
		return buffer.array();
	}
}
