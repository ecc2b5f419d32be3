/*
 * Asks the remote device for its installed applications and asks it to launch one. Each call is a
 * blocking request and response exchange through a RemotePushing bound to the same DeviceInfo.
 * updateAppList sends an app-list request, decodes the returned bytes with AppListTransmitter and
 * replaces the contents of the public mAppList. launchApp sends a launch request carrying a
 * package name. Network and decoding errors are printed and swallowed, so a caller only sees that
 * the list did not change. destory only empties the list.
 */
package com.selnelor.multiscreen.protocol.remote;

import android.util.Log;

import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.AppInfo;
import com.selnelor.multiscreen.protocol.message.AppLaunchMessage;
import com.selnelor.multiscreen.protocol.message.AppListRequestMessage;
import com.selnelor.multiscreen.protocol.message.AppListResponseMessage;
import com.selnelor.multiscreen.protocol.message.DefaultResponseMessage;
import com.selnelor.multiscreen.protocol.message.PushMessageHead;
import com.selnelor.multiscreen.protocol.utils.AppListTransmitter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RemoteAppList {
	private DeviceInfo mDeviceInfo = null;
	private RemotePushing mRemotePushing = null;
	/**
	 * Callers read this list directly; it is replaced as a whole only when decoding yields a
	 * non-null list.
	 */
	public ArrayList<AppInfo> mAppList = new ArrayList<AppInfo>();

	public RemoteAppList(DeviceInfo dev) {
		this.mDeviceInfo = dev;
		this.mRemotePushing = new RemotePushing(dev);
	}

	public void destory() {
		mAppList.clear();
	}

	public void launchApp(String package_name) {
		PushMessageHead head = new PushMessageHead();
		head.setType(PushMessageHead.TYPE_APP_LAUNCH_REQUEST);
		AppLaunchMessage req = new AppLaunchMessage();
		req.setHead(head);
		req.setApplicationName(package_name);

		DefaultResponseMessage response = null;
		try {
			// The cast assumes the device answers a launch request with a DefaultResponseMessage.
			response = (DefaultResponseMessage) mRemotePushing.pushing(req);
			int code = response.getCode();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateAppList() {
		PushMessageHead head = new PushMessageHead();
		head.setType(PushMessageHead.TYPE_APP_LIST_REQUEST);
		AppListRequestMessage req = new AppListRequestMessage();
		req.setHead(head);
		req.setCommand("test");

		AppListResponseMessage response = null;
		try {
			response = (AppListResponseMessage) mRemotePushing.pushing(req);
			byte[] data = response.getContent();
			Log.e("RemoteAppList", "length of response data = " + data.length);
			List<AppInfo> list = AppListTransmitter.fromTransmitPacket(data);
			// A null decode keeps the previous list; an empty decoded list clears it.
			if(list != null)
			{
			  mAppList.clear();
	    	  mAppList.addAll(list);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
