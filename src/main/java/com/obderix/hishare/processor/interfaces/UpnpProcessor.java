package com.obderix.hishare.processor.interfaces;

import java.util.Collection;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDN;

/**
 * The app's side of UPnP: the devices on the network, the renderer being controlled, and the
 * playlist it plays.
 */
public interface UpnpProcessor {

	/**
	 * onStartComplete fires after the service connects and the initial devices are reported.
	 * onStartFailed fires when bindService refuses. onRouterError fires when the service has no
	 * control point.
	 */
	public interface SystemListener {
		void onStartComplete();

		void onStartFailed();

		void onNetworkChanged();

		void onRouterError(String cause);

		void onRouterEnabledEvent();

		void onRouterDisabledEvent();
	}

	/**
	 * onDeviceAdded and onDeviceRemoved fire for every device, and onDMRChanged follows them only
	 * for renderers.
	 */
	public interface DevicesListener {
		void onDeviceAdded(Device device);

		void onDeviceRemoved(Device device);

		void onDMSChanged();

		void onDMRChanged();
	}

	/**
	 * Each bind must be paired with unbindUpnpService, which also unregisters the network
	 * receiver.
	 */
	void bindUpnpService();

	void unbindUpnpService();

	void addSystemListener(SystemListener listener);

	void removeSystemListener(SystemListener listener);

	void addDevicesListener(DevicesListener listener);

	void removeDevicesListener(DevicesListener listener);

	/** The listener hears the current renderer's processor, whichever it is. */
	void addDMRListener(DMRProcessor.DMRProcessorListener listener);

	void removeDMRListener(DMRProcessor.DMRProcessorListener listener);

	/** Forgets the devices and searches again. */
	void refreshDevicesList();

	/** The renderers found. */
	Collection<Device> getDMRList();

	/**
	 * When the UDN isn't in the registry, a toast is shown and the current processor stays.
	 */
	void setCurrentDMR(UDN udn);

	/** @return the current renderer's processor, or null before one is set */
	DMRProcessor getDMRProcessor();

	void setPlaylistProcessor(PlaylistProcessor processor);

	PlaylistProcessor getPlaylistProcessor();
}
