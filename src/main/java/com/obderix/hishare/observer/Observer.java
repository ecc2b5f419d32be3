package com.obderix.hishare.observer;

import java.util.ArrayList;

/**
 * Receives what a Subject notifies; each update pairs with a notify method.
 */
public interface Observer {
	public void updateVedio(String ipAddress, ArrayList<String> list);
	public void updatePicture(String ipAddress, ArrayList<String> list);
	public void updateMusic(String ipAddress);
	public void updateStartScan();
	public void updateScanResult();
}
