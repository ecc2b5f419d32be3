/*
 * Calls that push keyed video, picture and music updates and that start a scan and mark it
 * finished.
 */
package com.obderix.hishare.observer;

import java.util.ArrayList;

public interface Subject {
	public void notifyVedioObserver(String key, ArrayList<String> list);
	public void notifyPictureObserver(String key, ArrayList<String> list);
	public void notifyMusicObserver(String key);
	public void startScan();
	public void scanfinish();
}
