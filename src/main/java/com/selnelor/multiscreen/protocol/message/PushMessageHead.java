package com.selnelor.multiscreen.protocol.message;

/**
 * The head of a message to or from the device's push server: its type. On the wire the head is
 * the type and the body's length (ints, big-endian), and the body follows.
 */
public class PushMessageHead {
	/**
	 * Each type tells the kinds apart on the wire; a request's response type follows it, as 770
	 * and 771 do.
	 */
	public static final int TYPE_APP_LIST_REQUEST = 770;
	public static final int TYPE_APP_LIST_RESPONSE = 771;
	public static final int TYPE_APP_LAUNCH_REQUEST = 772;
	public static final int TYPE_DEFAULT_RESPONSE = 773;
	public static final int TYPE_MEDIA_PLAY_REQUEST = 774;

	/**
	 * The type is 0 until setType is called.
	 */
	private int mType;

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
