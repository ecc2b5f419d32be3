package com.selnelor.multiscreen.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A discovery message. On the wire, big-endian: request id, type, reserve, body length (ints),
 * then the body.
 */
public class MulticastMessage {
	public static final int TYPE_REQUEST = 1;
	public static final int TYPE_RESPONSE = 2;

	/**
	 * The fields are public and set directly; fromByteArray fills all four.
	 */
	public int mRequestId;
	public int mType;
	public int mReserve;
	public byte[] mBody;

	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(mRequestId);
		out.writeInt(mType);
		out.writeInt(mReserve);
		// A null body goes out with length 0, and it reads back as an empty array, not null.
		int length = mBody == null ? 0 : mBody.length;
		out.writeInt(length);
		if (length > 0) {
			out.write(mBody);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a message from the start of data; bytes past the body are ignored.
	 * 
	 * @throws IOException
	 *             when data is shorter than the header and body it announces
	 */
	public static MulticastMessage fromByteArray(byte[] data) throws IOException {
		// The header is 16 bytes, so a message with a 5-byte body is 21 bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		MulticastMessage msg = new MulticastMessage();
		msg.mRequestId = in.readInt();
		msg.mType = in.readInt();
		msg.mReserve = in.readInt();
		int length = in.readInt();
		// A length larger than the data remaining ends in EOFException from readFully.
		if (length < 0) {
			throw new IOException("bad body length " + length);
		}
		msg.mBody = new byte[length];
		in.readFully(msg.mBody);
		return msg;
	}
}
