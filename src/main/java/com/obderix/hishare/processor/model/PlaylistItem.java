package com.obderix.hishare.processor.model;

import com.obderix.hishare.artisan.AppPreference;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

/**
 * One thing to play: its URL, title and kind.
 */
public class PlaylistItem {

	public enum Type {
		/**
		 * createFromDLDIObject never produces YOUTUBE.
		 */
		VIDEO_LOCAL, VIDEO_REMOTE, AUDIO_LOCAL, AUDIO_REMOTE, IMAGE_LOCAL, IMAGE_REMOTE, YOUTUBE
	}

	private String m_url;
	private String m_title;
	private Type m_type;

	public void setUrl(String url) {
		m_url = url;
	}

	public String getUrl() {
		return m_url;
	}

	public String getTitle() {
		return m_title;
	}

	public Type getType() {
		return m_type;
	}

	/**
	 * An item of this phone's server (its creator is the local server's name) is local, any other
	 * remote.
	 * 
	 * @return the item, or null for an object that is no music track, video or image
	 */
	public static PlaylistItem createFromDLDIObject(DIDLObject object) {
		// A null creator compares unequal, so such an item counts as remote.
		boolean local = AppPreference.getLocalServerName().equals(object.getCreator());
		PlaylistItem item = new PlaylistItem();
		if (object instanceof MusicTrack) {
			item.m_type = local ? Type.AUDIO_LOCAL : Type.AUDIO_REMOTE;
		} else if (object instanceof VideoItem) {
			item.m_type = local ? Type.VIDEO_LOCAL : Type.VIDEO_REMOTE;
		} else if (object instanceof ImageItem) {
			item.m_type = local ? Type.IMAGE_LOCAL : Type.IMAGE_REMOTE;
		} else {
			// Containers and other item kinds are rejected here, before any field is read.
			return null;
		}
		item.m_title = object.getTitle();
		// With no resource the URL stays null, and Utility.checkItemURL then returns false.
		if (object.getFirstResource() != null) {
			item.m_url = object.getFirstResource().getValue();
		}
		return item;
	}
}
