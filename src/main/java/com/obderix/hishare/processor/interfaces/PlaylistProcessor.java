package com.obderix.hishare.processor.interfaces;

import com.obderix.hishare.processor.model.PlaylistItem;

import java.util.ArrayList;

/**
 * The list of file paths being played, and which of them is current.
 */
public interface PlaylistProcessor {

	/**
	 * This tells onItemChanged whether next or previous moved the current item.
	 */
	public enum ChangeMode {
		NEXT, PREV
	}

	public interface PlaylistListener {
		void onItemChanged(PlaylistItem item, ChangeMode changeMode);
	}

	/**
	 * The list holds file paths, not URLs.
	 */
	void setList(ArrayList<String> list);

	void next();

	void previous();

	PlaylistItem getCurrentItem();

	/**
	 * @return the new current index, or -1 when idx is out of range
	 */
	int setCurrentItem(int idx);

	int getCurrentItemIndex();

	void addListener(PlaylistListener listener);

	void removeListener(PlaylistListener listener);
}
