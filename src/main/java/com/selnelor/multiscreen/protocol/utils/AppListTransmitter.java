/*
 * Turns a byte array back into the List of AppInfo it was serialized from by reading exactly one
 * object with Java deserialization, and closes the stream whether or not that succeeds.
 */
package com.selnelor.multiscreen.protocol.utils;

import com.selnelor.multiscreen.protocol.message.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * The app list travels as a Java-serialized List of AppInfo.
 */
public class AppListTransmitter {

	@SuppressWarnings("unchecked")
	public static List<AppInfo> fromTransmitPacket(byte[] packet) throws IOException,
			ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet));
		try {
			return (List<AppInfo>) in.readObject();
		} finally {
			in.close();
		}
	}
}
