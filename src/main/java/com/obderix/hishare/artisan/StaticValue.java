/*
 * Holds the UPnP processor that every screen shares, and adds or removes observers in the media
 * scan's observer list.
 */
package com.obderix.hishare.artisan;

import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.interfaces.UpnpProcessor;
import com.obderix.hishare.processor.upnp.ScanService;

/**
 * What the screens share: the UPnP processor, and the scan's observers.
 */
public class StaticValue {
	public static UpnpProcessor UPNP_PROCESSOR;

	public static void registerObserver(Observer observer) {
		// Checking first keeps an observer from being added twice, by its equals, so it won't be
		// notified twice.
		if (!ScanService.observers.contains(observer)) {
			ScanService.observers.add(observer);
		}
	}

	public static void removeObserver(Observer observer) {
		ScanService.observers.remove(observer);
	}
}
