/*
 * Keeps a playlist of path strings and a current index that starts at -1. next and previous move
 * the index with wrap-around, then notify registered listeners on a new thread. Each listener
 * receives a PlaylistItem built by looking up the current path through ScanService. The listener
 * list is guarded by synchronizing on it in add, remove and the notification loop.
 */
package com.obderix.hishare.processor.impl;

import android.util.Log;

import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.DIDLObject;

/**
 * Implementation of {@link PlaylistProcessor} interface.<br>
 * Current implementation is very simple.<br>
 */

public class PlaylistProcessorImpl implements PlaylistProcessor {

	public PlaylistProcessorImpl() {
		// Until a list is set and an index chosen, getCurrentItem returns null because the index
		// is -1.
		m_playlistItems = new ArrayList<String>();
		m_listeners = new ArrayList<PlaylistListener>();
	}

	@Override
	public void setList(ArrayList<String> list) {
		// Only the reference is replaced and the index is kept, so it may exceed the new list's
		// size; the bounds checks elsewhere then yield null or no event.
		m_playlistItems = list;
	}

	@Override
	public void next() {
		nextNormal();
	}

	private void nextNormal() {
		// A list of zero or one item leaves the index unchanged; with three items, index 2 becomes
		// 3 and wraps to 0.
		if (m_playlistItems.size() > 1) {
			m_currentItemIdx++;
			if (m_currentItemIdx >= m_playlistItems.size()) {
				m_currentItemIdx = 0;
			}
			Log.i("xp", "m_currentItemIdx next==" + m_currentItemIdx);
			// The new thread reads the index when it runs, not when next was called.
			new Thread(new Runnable() {
				@Override
				public void run() {
					fireOnItemChangedEvent(ChangeMode.NEXT);
				}
			}).start();
		}
	}

	private void fireOnItemChangedEvent(ChangeMode changeMode) {
		// No event is sent while the index is -1 or past the list's end.
		if (m_currentItemIdx >= 0 && m_currentItemIdx < m_playlistItems.size()) {
			synchronized (m_listeners) {
				PlaylistItem item = null;
				for (PlaylistListener listener : m_listeners) {
					String mPath = m_playlistItems.get(m_currentItemIdx);
					DIDLObject object = ScanService.getDIDLObjectInstanceFromPath(mPath);
					item = PlaylistItem.createFromDLDIObject(object);

					listener.onItemChanged(item, changeMode);
				}
			}
		}
	}

	@Override
	public void previous() {
		if (m_playlistItems.size() > 1) {
			m_currentItemIdx--;
			// In a three-item list, index 0 becomes -1 and wraps to 2; the initial -1 becomes -2
			// and also wraps to 2.
			if (m_currentItemIdx < 0) {
				m_currentItemIdx = m_playlistItems.size() - 1;
			}
			Log.i("xp", "m_currentItemIdx pre==" + m_currentItemIdx);
			new Thread(new Runnable() {
				@Override
				public void run() {
					fireOnItemChangedEvent(ChangeMode.PREV);
				}
			}).start();
		}
	}



	@Override
	public PlaylistItem getCurrentItem() {
		PlaylistItem item = null;
		if (m_currentItemIdx != -1 && m_playlistItems.size() > 0
				&& m_currentItemIdx < m_playlistItems.size()) {

			String mPath = m_playlistItems.get(m_currentItemIdx);
			Log.e("xp", "getCurrentItem() path = " + mPath);

			DIDLObject object = ScanService.getDIDLObjectInstanceFromPath(mPath);
			// A path with no matching object gives a null result.
			if (object == null) {
				Log.e("xp", "getCurrentItem() object == null");
			}
			else {
				item = PlaylistItem.createFromDLDIObject(object);
			}
		}
		return item;
	}

	@Override
	public int setCurrentItem(int idx) {
		// an out-of-range index is reported as -1 but leaves the current index untouched
		int result;
		if (idx >= 0 && idx < m_playlistItems.size()) {
			m_currentItemIdx = idx;
			result = m_currentItemIdx;
		}
		else {
			result = -1;
		}
		return result;
	}

	@Override
	public void addListener(PlaylistListener listener) {
		synchronized (m_listeners) {
			// Duplicates are ignored.
			if (!m_listeners.contains(listener)) {
				m_listeners.add(listener);
			}
		}
	}

	@Override
	public void removeListener(PlaylistListener listener) {
		synchronized (m_listeners) {
			if (m_listeners.contains(listener)) {
				m_listeners.remove(listener);
			}
		}
	}

	/****************************
	 * getters and setters
	 ****************************/
	@Override
	public int getCurrentItemIndex() {
		return m_currentItemIdx;
	}

	/****************************
	 * private fields
	 ****************************/
	private int m_currentItemIdx = -1;

	private ArrayList<String> m_playlistItems;

	private List<PlaylistListener> m_listeners;

}
