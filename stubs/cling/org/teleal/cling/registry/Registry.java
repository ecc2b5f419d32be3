/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

/** The devices known on the network, by UDN, and who is told when one comes or goes. */
public class Registry {
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<UDN, RemoteDevice>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    /** Devices here are all root devices, so rootOnly changes nothing. */
    public synchronized Device getDevice(UDN udn, boolean rootOnly) {
        return devices.get(udn);
    }

    public synchronized boolean contains(UDN udn) {
        return devices.containsKey(udn);
    }

    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            if (devices.containsKey(device.getIdentity().getUdn())) {
                return;
            }
            devices.put(device.getIdentity().getUdn(), device);
        }
        // Listeners run here on the caller's thread, while Cling hands them to its own executor.
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public void removeDevice(UDN udn) {
        RemoteDevice device;
        synchronized (this) {
            device = devices.remove(udn);
        }
        if (device != null) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
    }

    public void removeAllRemoteDevices() {
        List<UDN> udns;
        synchronized (this) {
            udns = new ArrayList<UDN>(devices.keySet());
        }
        for (UDN udn : udns) {
            removeDevice(udn);
        }
    }
}
