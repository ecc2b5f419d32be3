/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/** What a bound AndroidUpnpServiceImpl hands its client. */
public interface AndroidUpnpService {

    Registry getRegistry();

    /** @return the control point, or null when the service couldn't open the network */
    ControlPoint getControlPoint();
}
