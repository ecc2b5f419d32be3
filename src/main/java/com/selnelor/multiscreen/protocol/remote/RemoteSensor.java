/*
 * Keeps the target device and opens a datagram socket on any free local port at construction; a
 * SocketException is only printed, and destroy closes the socket.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;

import java.net.DatagramSocket;
import java.net.SocketException;

public class RemoteSensor {
	private DatagramSocket socket = null;
	private DeviceInfo device;

	public RemoteSensor(DeviceInfo dev) {
		device = dev;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	protected void destroy() {
		socket.close();
	}
}
