package com.selnelor.multiscreen.protocol.remote;

import android.util.Log;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.DefaultResponseMessage;
import com.selnelor.multiscreen.protocol.message.MediaPlayMessage;

import java.io.IOException;

/**
 * Asks the device to play a URL, on a thread of its own so that the caller's thread doesn't wait
 * on the network.
 */
public class RemoteMedia {
	private static final String TAG = "RemoteMedia";
	private final RemotePushing mRemotePushing;

	public RemoteMedia(DeviceInfo dev) {
		mRemotePushing = new RemotePushing(dev);
	}

	/**
	 * @param mediaType
	 *            1 video, 2 audio, 3 image
	 */
	public void playMedia(final int mediaType, final String url) {
		// Each call starts its own thread, so two calls may reach the device in either order.
		new Thread("RemoteMedia") {
			@Override
			public void run() {
				try {
					DefaultResponseMessage response = (DefaultResponseMessage) mRemotePushing
							.pushing(new MediaPlayMessage(mediaType, url));
					// Code 0 means the device accepted the request.
					Log.v(TAG, "play " + url + ": " + response.getCode());
				} catch (IOException e) {
					// Failures are only printed; the caller never learns of them.
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void destory() {
		// nothing stays open between pushes
	}
}
