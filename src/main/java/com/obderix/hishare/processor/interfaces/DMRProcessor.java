package com.obderix.hishare.processor.interfaces;

import com.obderix.hishare.processor.model.PlaylistItem;

import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;

/**
 * Controls one renderer (DMR).
 */
public interface DMRProcessor {

	/**
	 * Positions are whole seconds. Utility.getTimeString turns them into the hh:mm:ss that seek
	 * takes: 3725 gives 01:02:05.
	 */
	public interface DMRProcessorListener {
		/** Where the renderer is in the track, and the track's length, in seconds. */
		void onUpdatePosition(long current, long max);

		/**
		 * defaultMsg is text to show when the response gives nothing better.
		 */
		void onActionFail(Action actionCallback, UpnpResponse response, String defaultMsg);

		void onStoped();

		void onPlaying();

		void onPaused();

		void onErrorEvent(String error);

		void onCheckURLStart();

		void onCheckURLEnd();

		void onCustom();
	}

	/** Checks the item's URL, hands it to the renderer and plays it. */
	void setURIandPlay(PlaylistItem item);

	void play();

	void pause();

	void stop();

	/** @param time hh:mm:ss from the start of the track */
	void seek(String time);

	void setVolume(int volume);

	/** The volume the renderer last reported. */
	int getVolume();

	int getMaxVolume();

	PlaylistItem getCurrentItem();
}
