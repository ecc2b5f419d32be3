/*
 * Frames a push request as a type int, a body-length int and the body bytes, and writes it over a
 * new TCP connection to the device's pushserver port. It then reads the reply in the same framing
 * and picks the response class from the reply's type. Each call opens and closes its own socket,
 * so calls share no connection state.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.AppListResponseMessage;
import com.selnelor.multiscreen.protocol.message.DefaultResponseMessage;
import com.selnelor.multiscreen.protocol.message.PushMessage;
import com.selnelor.multiscreen.protocol.message.PushMessageHead;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends a message to the device's push server over TCP and reads its answer.
 */
public class RemotePushing {
	private DeviceInfo mDeviceInfo;

	public RemotePushing(DeviceInfo dev) {
		mDeviceInfo = dev;
	}

	public PushMessage pushing(PushMessage request) throws UnknownHostException, IOException {
		// The body goes to memory first so that its exact byte count is known before the length
		// field is written.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		request.writeBody(new DataOutputStream(body));
		Socket socket = new Socket(mDeviceInfo.getDeviceIP(),
				mDeviceInfo.getService("pushserver").getServicePort());
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(request.getHead().getType());
			out.writeInt(body.size());
			body.writeTo(out);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			PushMessageHead head = new PushMessageHead();
			head.setType(in.readInt());
			int length = in.readInt();
			PushMessage response;
			// Only the app-list and default response types are accepted; any other type raises
			// IOException before the body is read, and the finally block still closes the socket.
			if (head.getType() == PushMessageHead.TYPE_APP_LIST_RESPONSE) {
				response = new AppListResponseMessage();
			} else if (head.getType() == PushMessageHead.TYPE_DEFAULT_RESPONSE) {
				response = new DefaultResponseMessage();
			} else {
				throw new IOException("unknown push message type " + head.getType());
			}
			response.setHead(head);
			response.readBody(in, length);
			return response;
		} finally {
			socket.close();
		}
	}
}
