/*
 * Sends keyboard input to the device's "vinput" service as UDP KeyboardRequest datagrams over one
 * socket owned by this object. remoteSendDownOrUpKeyCode forwards a single press or release.
 * remoteSendDownAndUpKeyCode sends a whole click, turning some incoming codes into a key value
 * wrapped in shift. All sends share the private helper that builds a request and passes it to
 * UDPCilent. destroy closes the socket; RemoteControlCenter calls it during its own teardown.
 */
package com.selnelor.multiscreen.protocol.remote;

import android.util.Log;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.KeyboardRequest;
import com.selnelor.multiscreen.protocol.utils.UDPCilent;

import java.net.DatagramSocket;
import java.net.SocketException;

public class RemoteKeyboard {
	private static final String TAG = "RemoteKeyboard";
	private DatagramSocket socket = null;
	private DeviceInfo device;

	public RemoteKeyboard(DeviceInfo dev) {
		device = dev;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes the owned socket; this object should not be used to send afterwards.
	 */
	protected void destroy() {
		socket.close();
	}
	
	/**
	 * Sends one request with state 1 for down or 0 for up to the device IP and vinput port. The
	 * parameter shadows the field, but every caller passes the field itself.
	 */
	private void remoteSendToBoardVirtualDriver(DeviceInfo device, 
			int keycode, short updownState) {

		KeyboardRequest request = new KeyboardRequest(keycode, updownState);
		UDPCilent.send(socket, device.getDeviceIP(), device.getService("vinput").getServicePort(), request);
	}

	/**
	 * This method sends keycode and keyaction to STB.
	 * @param keycode 		keyCode of android
	 * @param event_type 	keyAction (press or release)
	 */
	public void remoteSendDownOrUpKeyCode(int keycode,int event_type) {
		Log.e("remoteActivity", "keyRepeater send  key " + keycode + " event type: " + event_type);
		// Event type 0 sends state 1 and type 2 sends state 0; any other value, such as 1, sends
		// nothing.
		if(event_type == 0) {	// press
			remoteSendToBoardVirtualDriver(device, keycode, (short) 1);
		} else if(event_type == 2) { // release
			remoteSendToBoardVirtualDriver(device, keycode, (short) 0);
		}
	}

	
	/**
	 * Maps the incoming code through the table below. Most shifted entries drop 200 or 300 from
	 * the code, such as 218 to 18 and 302 to 2. Some do not: 120 gives 53 and 78 gives 13. A code
	 * that has no case is sent unchanged without shift.
	 */
	public void remoteSendDownAndUpKeyCode(int keycode){
		boolean shift_press = false;
		int key_value = keycode;
		switch (keycode) {
		// keycode to keyvalue mapping
		case 218:
			key_value = 18;
			shift_press = true;
			break;

		case 219:
			key_value = 19;
			shift_press = true;
			break;

		case 220:
			key_value = 20;
			shift_press = true;
			break;

		case 221:
			key_value = 21;
			shift_press = true;
			break;

		case 222:
			key_value = 22;
			shift_press = true;
			break;

		case 223:
			key_value = 23;
			shift_press = true;
			break;

		case 224:
			key_value = 24;
			shift_press = true;
			break;

		case 225:
			key_value = 25;
			shift_press = true;
			break;

		// The default sits mid-switch, but Java still matches the cases after it; it only catches
		// codes that have no case.
		default:
			break;

		case 216:
			key_value = 16;
			shift_press = true;
			break;

		case 317:
			key_value = 17;
			shift_press = true;
			break;

		case 339:
			key_value = 39;
			shift_press = true;
			break;

		case 340:
			key_value = 40;
			shift_press = true;
			break;

		case 341:
			key_value = 41;
			shift_press = true;
			break;

		case 343:
			key_value = 43;
			shift_press = true;
			break;

		case 245:
			key_value = 45;
			shift_press = true;
			break;

		case 246:
			key_value = 46;
			shift_press = true;
			break;

		case 247:
			key_value = 47;
			shift_press = true;
			break;

		case 248:
			key_value = 48;
			shift_press = true;
			break;

		case 249:
			key_value = 49;
			shift_press = true;
			break;

		case 250:
			key_value = 50;
			shift_press = true;
			break;

		case 351:
			key_value = 51;
			shift_press = true;
			break;

		case 352:
			key_value = 52;
			shift_press = true;
			break;

		case 120:
			key_value = 53;
			shift_press = true;
			break;

		case 230:
			key_value = 30;
			shift_press = true;
			break;

		case 231:
			key_value = 31;
			shift_press = true;
			break;

		case 232:
			key_value = 32;
			shift_press = true;
			break;

		case 233:
			key_value = 33;
			shift_press = true;
			break;

		case 234:
			key_value = 34;
			shift_press = true;
			break;

		case 235:
			key_value = 35;
			shift_press = true;
			break;

		case 236:
			key_value = 36;
			shift_press = true;
			break;

		case 237:
			key_value = 37;
			shift_press = true;
			break;

		case 238:
			key_value = 38;
			shift_press = true;
			break;

		case 302:
			key_value = 2;
			shift_press = true;
			break;

		case 303:
			key_value = 3;
			shift_press = true;
			break;

		case 304:
			key_value = 4;
			shift_press = true;
			break;

		case 305:
			key_value = 5;
			shift_press = true;
			break;

		case 306:
			key_value = 6;
			shift_press = true;
			break;

		case 307:
			key_value = 7;
			shift_press = true;
			break;

		case 308:
			key_value = 8;
			shift_press = true;
			break;

		case 309:
			key_value = 9;
			shift_press = true;
			break;

		case 310:
			key_value = 10;
			shift_press = true;
			break;

		case 311:
			key_value = 11;
			shift_press = true;
			break;

		case 312:
			key_value = 12;
			shift_press = true;
			break;

		case 326:
			key_value = 26;
			shift_press = true;
			break;

		case 327:
			key_value = 27;
			shift_press = true;
			break;

		case 78:
			key_value = 13;
			shift_press = true;
			break;

		case 244:
			key_value = 44;
			shift_press = true;
			break;

		}
		// Example: 302 sends 42 down, 2 down, 2 up, 42 up; an unlisted 30 sends only 30 down, 30
		// up.
		if(shift_press){
			// wrap the key in a shift press/release (key value 42)
			remoteSendToBoardVirtualDriver(device, 42, (short)1);
			remoteSendToBoardVirtualDriver(device, key_value, (short)1);
			remoteSendToBoardVirtualDriver(device, key_value, (short)0);
			remoteSendToBoardVirtualDriver(device, 42, (short)0);
		} else {
			remoteSendToBoardVirtualDriver(device, key_value, (short)1);
			remoteSendToBoardVirtualDriver(device, key_value, (short)0);
		}
		Log.e(TAG, "send keyboard click key_value:" + key_value + " shift:" + shift_press);
	}
}
