/*
 * Callbacks that receive keyed video and picture lists, music keys, and scan start and scan-result
 * signals.
 */
package com.obderix.hishare.observer;

import java.util.ArrayList;

public interface Observer {
	public void updateVedio(String key, ArrayList<String> list);
	public void updatePicture(String key, ArrayList<String> list);
	public void updateMusic(String key);
	public void updateStartScan();
	public void updateScanResult();
}
