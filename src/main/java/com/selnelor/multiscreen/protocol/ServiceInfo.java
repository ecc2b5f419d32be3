/*
 * Holds one advertised service's name, port and id through plain setters and getters;
 * DeviceDiscovery fills in the name and port from each Service element.
 */
package com.selnelor.multiscreen.protocol;

public class ServiceInfo {
	private String mServiceName;
	private int ServiceId;
	private int mServicePort;

	public void setServiceName(String name){
		mServiceName=name;
	}

	public void setServiceID(int Id){
		ServiceId = Id;
	}


	public void setServicePort(int port){
		mServicePort = port;
	}

	public String getServiceName(){
		return mServiceName;
	}

	public int getServiceId(){
		return ServiceId;
	}

	public int getServicePort(){
		return mServicePort;
	}

	
}
