/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Cling's interface has more callbacks than these two.
 */
public interface RegistryListener {

    /** A device answered a search or announced itself, and its description was read. */
    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    /** A device said byebye, or the registry forgot it. */
    void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
