package com.selnelor.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * A keep-alive packet: the tag (short) and the packet's index in its round (int), big-endian, 6
 * bytes. The device echoes it back.
 */
public class CheckNetworkRequest {
	private short mTag;
	private int mIndex;

	public CheckNetworkRequest() {
	}

	public CheckNetworkRequest(short tag, int index) {
		mTag = tag;
		mIndex = index;
	}

	public byte[] getData() {
		// The packet is 2 + 4 = 6 bytes; ByteBuffer is big-endian by default.
		return ByteBuffer.allocate(6).putShort(mTag).putInt(mIndex).array();
	}

	/**
	 * This ignores the instance's own fields. Fewer than 6 bytes throw BufferUnderflowException,
	 * and bytes past 6 are ignored.
	 */
	public CheckNetworkRequest getCheckNetworkRequestfromBytes(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		return new CheckNetworkRequest(buffer.getShort(), buffer.getInt());
	}

	public short getTag() {
		return mTag;
	}
}
