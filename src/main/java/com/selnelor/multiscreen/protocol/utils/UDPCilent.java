/*
 * Sends a keyboard or touch request's bytes as a single UDP datagram through a socket the caller
 * owns; both public overloads hand their bytes to the private send.
 */
package com.selnelor.multiscreen.protocol.utils;

import com.selnelor.multiscreen.protocol.message.KeyboardRequest;
import com.selnelor.multiscreen.protocol.message.TouchRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPCilent {

	public static void send(DatagramSocket socket, String ip, int port, KeyboardRequest request) {
		send(socket, ip, port, request.getData());
	}

	public static void send(DatagramSocket socket, String ip, int port, TouchRequest request) {
		send(socket, ip, port, request.getData());
	}

	private static void send(DatagramSocket socket, String ip, int port, byte[] data) {
		try {
			// The host name is resolved on every call; an unknown host or a failed send is only
			// printed, so the caller gets no sign of failure.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
