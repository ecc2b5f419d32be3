/*
 * Forwards touch events to the device's "vinput" service as UDP datagrams through one socket it
 * owns, which destory closes.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.TouchRequest;
import com.selnelor.multiscreen.protocol.utils.UDPCilent;

import java.net.DatagramSocket;
import java.net.SocketException;

public class RemoteTouch {
	private static final String TAG = "RemoteTouch";
	private DatagramSocket socket = null;
	private DeviceInfo device;
	public RemoteTouch(DeviceInfo dev) {
		device = dev;
		try{
		    socket = new DatagramSocket();
		}catch (SocketException e) {
			e.printStackTrace();
		}
	}
	protected void destory() {
		socket.close();
	}
	
	/**
	 * The caller builds the TouchRequest; it is sent as given to the device IP on the same vinput
	 * port RemoteKeyboard uses.
	 */
	public void sendMultiTouchEvent(TouchRequest mtInfo) {
		UDPCilent.send(socket, device.getDeviceIP(), 
				 device.getService("vinput").getServicePort(), mtInfo);
	}
}
