package com.selnelor.multiscreen.protocol;

import java.util.HashMap;

/**
 * A device found by discovery: its IP address and the services it offers, by name.
 */
public class DeviceInfo {
	private String mDeviceIP;
	/**
	 * Adding a service under a name already present replaces the earlier one.
	 */
	private HashMap<String, ServiceInfo> mServices = new HashMap<String, ServiceInfo>();

	/**
	 * The IP stays null with this constructor.
	 */
	public DeviceInfo() {
	}

	public DeviceInfo(String ip) {
		mDeviceIP = ip;
	}

	public String getDeviceIP() {
		return mDeviceIP;
	}

	public void addService(String name, ServiceInfo service) {
		mServices.put(name, service);
	}

	/**
	 * @return the service, or null when the device doesn't offer it
	 */
	public ServiceInfo getService(String name) {
		return mServices.get(name);
	}
}
