package com.obderix.hishare.observer;

import java.util.ArrayList;

/**
 * Notify methods mirror Observer's update methods, one for one.
 */
public interface Subject {
	public void notifyVedioObserver(String ipAddress, ArrayList<String> list);
	public void notifyPictureObserver(String ipAddress, ArrayList<String> list);
	public void notifyMusicObserver(String ipAdress);
	public void startScan();
	public void scanfinish();
}
