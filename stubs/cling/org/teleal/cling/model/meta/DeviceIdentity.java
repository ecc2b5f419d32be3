/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

public class DeviceIdentity {
    private final UDN udn;

    public DeviceIdentity(UDN udn) {
        this.udn = udn;
    }

    public UDN getUdn() {
        return udn;
    }
}
