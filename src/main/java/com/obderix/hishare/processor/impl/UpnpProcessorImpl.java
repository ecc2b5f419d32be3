/*
 * Connects the app to the Android UPnP service and passes its events on to three listener lists.
 * bindUpnpService starts the HTTP server, registers a network receiver and binds the service. Once
 * the service is connected, the service connection adds the registry listener, starts a search,
 * replays the devices the registry already held and then reports onStartComplete. Device additions
 * and removals go to every DevicesListener, with an extra onDMRChanged for renderers, while Wi-Fi
 * and connectivity broadcasts go to SystemListeners. setCurrentDMR builds a DMRProcessorImpl for
 * one registry device, and unbindUpnpService disposes it and undoes the receiver and binding.
 */
package com.obderix.hishare.processor.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obderix.hishare.R;
import com.obderix.hishare.http.HTTPServer;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.interfaces.UpnpProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * Implementation of {@link UpnpProcessor} over the UPnP service. It binds through the
 * application's context, so it outlives the activity that made it.
 */
public class UpnpProcessorImpl implements UpnpProcessor {
	private static final String TAG = "UpnpProcessorImpl";

	private final Context m_context;
	/**
	 * Null until onServiceConnected, and again after a disconnect or unbind; each method that
	 * reads it checks for null first.
	 */
	private AndroidUpnpService m_upnpService;
	/**
	 * Null until setCurrentDMR; the processor before is disposed when it is replaced or on unbind.
	 */
	private DMRProcessorImpl m_dmrProcessor;
	private PlaylistProcessor m_playlistProcessor;
	/**
	 * Copy-on-write lists, so a listener may add or remove itself while a callback loop is walking
	 * the list without a ConcurrentModificationException.
	 */
	private final List<SystemListener> m_systemListeners = new CopyOnWriteArrayList<SystemListener>();
	private final List<DevicesListener> m_devicesListeners = new CopyOnWriteArrayList<DevicesListener>();
	/**
	 * This list object itself is handed to each DMRProcessorImpl that setCurrentDMR builds.
	 */
	private final List<DMRProcessor.DMRProcessorListener> m_dmrListeners = new CopyOnWriteArrayList<DMRProcessor.DMRProcessorListener>();

	public UpnpProcessorImpl(Activity activity) {
		m_context = activity.getApplicationContext();
	}

	private ServiceConnection m_serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_upnpService = (AndroidUpnpService) service;
			// With no control point, listeners get onRouterError, and no registry listener, search
			// or onStartComplete follows.
			if (m_upnpService.getControlPoint() == null) {
				for (SystemListener listener : m_systemListeners) {
					listener.onRouterError("The UPnP service cannot open the network");
				}
				return;
			}
			Registry registry = m_upnpService.getRegistry();
			Collection<Device> known = registry.getDevices();
			// The listener goes in before the search, so devices that answer the search reach it.
			registry.addListener(m_registryListener);
			m_upnpService.getControlPoint().search();
			// devices that the service heard of before this processor listened, to the listeners
			// already there; those that onStartComplete adds read them from getDMRList
			for (Device device : known) {
				m_registryListener.remoteDeviceAdded(registry, (RemoteDevice) device);
			}
			for (SystemListener listener : m_systemListeners) {
				listener.onStartComplete();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the next connect, refreshDevicesList does nothing, getDMRList returns an empty
			// list and setCurrentDMR shows its failure toast.
			m_upnpService = null;
		}
	};

	private RegistryListener m_registryListener = new RegistryListener() {
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			// Each listener gets onDeviceAdded and then, for a renderer, onDMRChanged; this class
			// never calls onDMSChanged.
			for (DevicesListener listener : m_devicesListeners) {
				listener.onDeviceAdded(device);
				if (isRenderer(device)) {
					listener.onDMRChanged();
				}
			}
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			for (DevicesListener listener : m_devicesListeners) {
				listener.onDeviceRemoved(device);
				if (isRenderer(device)) {
					listener.onDMRChanged();
				}
			}
		}
	};

	/** Wi-Fi turned on or off, or the connection changed. */
	private BroadcastReceiver m_networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registering for these actions delivers the last sticky broadcast at once; skipping
			// it means listeners hear only changes after bind, not the state at bind time.
			if (isInitialStickyBroadcast()) {
				return;
			}
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				for (SystemListener listener : m_systemListeners) {
					// Enabling, disabling and unknown states fall through with no call.
					if (state == WifiManager.WIFI_STATE_ENABLED) {
						listener.onRouterEnabledEvent();
					} else if (state == WifiManager.WIFI_STATE_DISABLED) {
						listener.onRouterDisabledEvent();
					}
				}
			} else {
				// Only CONNECTIVITY_ACTION reaches here, since the filter holds just the two
				// actions.
				for (SystemListener listener : m_systemListeners) {
					listener.onNetworkChanged();
				}
			}
		}
	};

	private static boolean isRenderer(Device device) {
		// Compares the type part of the device type, e.g.
		// urn:schemas-upnp-org:device:MediaRenderer:1 gives MediaRenderer, so any version matches.
		return device.getType().getType().equals("MediaRenderer");
	}

	@Override
	public void bindUpnpService() {
		// Started before binding, so it runs even when the bind fails.
		HTTPServer.start();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		m_context.registerReceiver(m_networkReceiver, filter);
		// A false return means the service could not be bound; the receiver stays registered until
		// unbindUpnpService.
		if (!m_context.bindService(new Intent(m_context, AndroidUpnpServiceImpl.class), m_serviceConnection,
				Context.BIND_AUTO_CREATE)) {
			for (SystemListener listener : m_systemListeners) {
				listener.onStartFailed();
			}
		}
	}

	@Override
	public void unbindUpnpService() {
		if (m_dmrProcessor != null) {
			m_dmrProcessor.dispose();
		}
		// Removing the registry listener stops device callbacks before the reference is dropped.
		if (m_upnpService != null) {
			m_upnpService.getRegistry().removeListener(m_registryListener);
			m_upnpService = null;
		}
		// Context throws IllegalArgumentException for a receiver that is not registered, e.g. when
		// unbind runs twice; here it is only logged.
		try {
			m_context.unregisterReceiver(m_networkReceiver);
			m_context.unbindService(m_serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "not bound", e);
		}
	}

	@Override
	public void addSystemListener(SystemListener listener) {
		m_systemListeners.add(listener);
	}

	@Override
	public void removeSystemListener(SystemListener listener) {
		m_systemListeners.remove(listener);
	}

	@Override
	public void addDevicesListener(DevicesListener listener) {
		// The contains check stops a listener from being added twice; system listeners have no
		// such check, so one added twice hears each event twice.
		if (!m_devicesListeners.contains(listener)) {
			m_devicesListeners.add(listener);
		}
	}

	@Override
	public void removeDevicesListener(DevicesListener listener) {
		m_devicesListeners.remove(listener);
	}

	@Override
	public void addDMRListener(DMRProcessor.DMRProcessorListener listener) {
		if (!m_dmrListeners.contains(listener)) {
			m_dmrListeners.add(listener);
		}
	}

	@Override
	public void removeDMRListener(DMRProcessor.DMRProcessorListener listener) {
		m_dmrListeners.remove(listener);
	}

	@Override
	public void refreshDevicesList() {
		if (m_upnpService != null && m_upnpService.getControlPoint() != null) {
			// Forgetting every remote device first makes the search rebuild the list from the
			// devices that answer now.
			m_upnpService.getRegistry().removeAllRemoteDevices();
			m_upnpService.getControlPoint().search();
		}
	}

	@Override
	public Collection<Device> getDMRList() {
		// A new list on each call, empty while no service is bound.
		ArrayList<Device> renderers = new ArrayList<Device>();
		if (m_upnpService != null) {
			for (Device device : m_upnpService.getRegistry().getDevices()) {
				if (isRenderer(device)) {
					renderers.add(device);
				}
			}
		}
		return renderers;
	}

	@Override
	public void setCurrentDMR(UDN udn) {
		// The true argument limits the lookup to root devices.
		Device device = m_upnpService == null ? null : m_upnpService.getRegistry().getDevice(udn, true);
		if (device == null) {
			// On failure the current processor is kept unchanged.
			Toast.makeText(m_context, R.string.set_dmr_fail_cannot_get_dmr_info_udn_, Toast.LENGTH_SHORT).show();
			return;
		}
		if (m_dmrProcessor != null) {
			m_dmrProcessor.dispose();
		}
		m_dmrProcessor = new DMRProcessorImpl(device, m_upnpService.getControlPoint(), m_dmrListeners);
	}

	@Override
	public DMRProcessor getDMRProcessor() {
		return m_dmrProcessor;
	}

	@Override
	public void setPlaylistProcessor(PlaylistProcessor processor) {
		m_playlistProcessor = processor;
	}

	@Override
	public PlaylistProcessor getPlaylistProcessor() {
		return m_playlistProcessor;
	}
}
