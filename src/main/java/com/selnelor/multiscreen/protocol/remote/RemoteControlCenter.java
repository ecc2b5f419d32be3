/*
 * Creates per-device controllers (keyboard, touch, mouse, sensor, media, app list) on first
 * request and runs a UDP keep-alive check against the device's "checknetwork" service.
 * remoteKeepAliveToHost starts a timer task that sends a burst of five probes every 5 seconds. It
 * also starts a listener thread that receives replies on the same socket and sets returnStatus
 * when a reply carries mServerTag. Each round after the first checks whether a matching reply
 * arrived since the previous burst. If none did, the round stops the timer and reports false
 * through the callback. destroy stops the timer, the thread and the socket, then tears down every
 * controller.
 */
package com.selnelor.multiscreen.protocol.remote;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControlCenter {
	private static String TAG = "ControlCenter";

	private DeviceInfo device = new DeviceInfo();
	private RemoteKeyboard keyboard = null;
	private RemoteTouch touch = null;
	private RemoteMouse mouse = null;
	private RemoteSensor sensor = null;
	private RemoteMedia media = null;
	private RemoteAppList appCtrl = null;

	/**
	 * Written by the listener thread and read by the timer thread, hence volatile; sendUDPPacket
	 * resets it to false before each burst.
	 */
	private volatile boolean returnStatus;
	private KeepAliveCallBack keepAlive = null;
	
	private ConnectionStatusThread constaThread = null;
    /**
     * Replies are read into a 6-byte buffer, so a longer datagram is cut to its first 6 bytes.
     */
    private static final int UDP_BUFFER_SIZE = 6;
	private DatagramSocket socket = null;
	private InetAddress mServerIP;
	private CheckNetworkRequest request = null;
	/**
	 * mServerTag is matched against incoming replies; mClientTag goes into every outgoing probe.
	 */
	private short mServerTag = 1;
	private short mClientTag = 1;
	
	private boolean isFrist = true;
    /**
     * Static, so the timer and task are shared by all instances: while one check runs, another
     * instance's remoteKeepAliveToHost starts no second timer.
     */
    private static Timer timer = null;
    private static CheckNetworkTask task = null;

	/**
	 * If the host lookup or socket creation fails, the exception is printed and mServerIP or
	 * socket stays null.
	 */
	public RemoteControlCenter(DeviceInfo dev) {
		device = dev;
		try {
			mServerIP = InetAddress.getByName(dev.getDeviceIP());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public RemoteKeyboard getRemoteKeyboard() {
		if (keyboard == null) {
			keyboard = new RemoteKeyboard(device);
		}
		return keyboard;
	}

	public RemoteTouch getRemoteTouch() {
		if (touch == null) {
			touch = new RemoteTouch(device);
		}
		return touch;
	}

	public RemoteMouse getRemoteMouse() {
		if (mouse == null) {
			mouse = new RemoteMouse(device);
		}
		return mouse;
	}

	public RemoteSensor getRemoteSensor() {
		if (sensor == null) {
			sensor = new RemoteSensor(device);
		}
		return sensor;
	}

	public void destroySensor() {
		if (sensor != null) {
			sensor.destroy();
			sensor = null;
		}
	}

	public RemoteAppList getRemoteAppControl() {
		if (appCtrl == null) {
			appCtrl = new RemoteAppList(device);
		}
		return appCtrl;
	}

	public RemoteMedia getRemoteMedia() {
		if (media == null) {
			media = new RemoteMedia(device);
		}
		return media;
	}
	
	/**
	 * sendUDPPacket reads this service's port, so the keep-alive check needs this to be true.
	 */
	public boolean getCheckNetworkServiceStatus(){
		return (device.getService("checknetwork") != null);
	}
	
	public void setServerTag(short tag){
		mServerTag = tag;
	}
	
	public short getServerTag(){
		return mServerTag;
	}
	
	public void setClientTag(short tag){
		mClientTag = tag;
	}
	
	public short getClientTag(){
		return mClientTag;
	}

	public void remoteKeepAliveToHost(KeepAliveCallBack cb){
		keepAlive = cb;
		
        // isFrist is reset so that the first round of a new check only sends, with no verdict.
        if (timer == null && task == null) {
            isFrist = true;
            task = new CheckNetworkTask();
            timer = new Timer();
            timer.schedule(task, 0, 5*1000);
            
        } 
        
		// Only one listener thread per instance; it keeps running after the timer stops, until
		// destroy.
		if(constaThread == null){
			constaThread = new ConnectionStatusThread();
			constaThread.start();
		}
	}
	
	public void destroy() {
		if(task !=  null){
			task.cancel();
			task = null;
		}
		
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(constaThread != null){
			// receive does not wake on interrupt: closing the socket ends it
			constaThread.running = false;
			constaThread.interrupt();
			socket.close();
			constaThread = null;
		}
		if (request != null) {
			request = null;
		}
		if (touch != null) {
			touch.destory();
			touch = null;
		}
		if (mouse != null) {
			mouse.destory();
			mouse = null;
		}

		if (keyboard != null) {
			keyboard.destroy();
			keyboard = null;
		}

		destroySensor();
		
		if (media != null) {
			media.destory();
			media = null;
		}
		if (appCtrl != null) {
			appCtrl.destory();
			appCtrl = null;
		}
	}
	
	class CheckNetworkTask extends TimerTask {
		@Override
		public void run() {
			try {
				// No burst has been sent before the first round, so there is nothing to judge yet.
				if (isFrist) {
					isFrist = false;
					sendUDPPacket();
				} else {
					// Example: the round at 0 s sends probes; the round at 5 s sees a reply, so it
					// resets the flag and sends again; at 10 s, with no reply, the round stops and
					// reports false.
					if (returnStatus) {
						sendUDPPacket();
					} else {
						// no reply since the last round: stop checking and report
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						task = null;

						if (keepAlive != null) {
							keepAlive.returnConectResult(returnStatus);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (keepAlive != null) {
					keepAlive.returnConectResult(false);
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				task = null;
			}
		}
	}

	protected class ConnectionStatusThread extends Thread{
		volatile boolean running = true;

		@Override
		public void run() {
			try {
				while (running) {
					// A fresh buffer is made for each datagram, so a short reply never carries
					// bytes from an earlier one.
					byte[] buf = new byte[UDP_BUFFER_SIZE];
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					dp.setLength(UDP_BUFFER_SIZE);
					try {
						// After destroy closes the socket, receive throws, the unfilled buffer is
						// parsed once more, and the loop then exits because running is false.
						socket.receive(dp);
					} catch (IOException e) {
						e.printStackTrace();
					}

					byte[] temp = dp.getData();
					CheckNetworkRequest receive = new CheckNetworkRequest();
					CheckNetworkRequest checkNet = receive.getCheckNetworkRequestfromBytes(temp);

					short sRev = checkNet.getTag();
					// Only the tag is compared, so any reply carrying mServerTag counts as alive
					// for the current round.
					if(sRev == mServerTag){
						returnStatus = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				running = false;
				// The socket is shared with the sender, so once this thread ends, probes can no
				// longer be sent.
				socket.close();
			}
		}
	}
	
	/**
	 * Sends probes with sequence numbers 1 to 5, each after a 300 ms sleep. A burst therefore
	 * holds the timer thread for about 1.5 s of its 5 s period.
	 */
	private void sendUDPPacket(){
        returnStatus = false;
		for (int i = 1; i <= 5; i++) {
			request = new CheckNetworkRequest(getClientTag(), i);
			DatagramPacket dp = new DatagramPacket(request.getData(),
					request.getData().length, mServerIP, device.getService("checknetwork").getServicePort());
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				socket.send(dp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
