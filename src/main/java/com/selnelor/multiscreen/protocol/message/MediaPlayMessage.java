package com.selnelor.multiscreen.protocol.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the device to play a URL. Body: the media type (int: 1 video, 2 audio, 3 image) and the
 * URL (modified UTF-8).
 */
public class MediaPlayMessage extends PushMessage {
	private int mMediaType;
	private String mUrl;

	public MediaPlayMessage(int mediaType, String url) {
		// The head's type is fixed here, so callers need not set one.
		PushMessageHead head = new PushMessageHead();
		head.setType(PushMessageHead.TYPE_MEDIA_PLAY_REQUEST);
		setHead(head);
		mMediaType = mediaType;
		mUrl = url;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(mMediaType);
		out.writeUTF(mUrl);
	}
}
