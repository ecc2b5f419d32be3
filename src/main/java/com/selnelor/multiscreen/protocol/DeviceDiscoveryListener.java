package com.selnelor.multiscreen.protocol;

/**
 * The event listener for {@link DeviceDiscovery}
 * 
 */
public interface DeviceDiscoveryListener {
    /**
     * When the device discovery is started
     */

    public static final int EVENT_START_DISCOVERY = 2;
    /**
     * When the device discovery is stopped
     */
    public static final int EVENT_STOP_DISCOVERY = 3;
    /**
     * When a new {@link DeviceInfo} is discovered
     */
    public static final int EVENT_NEW_DEVICE = 1;

    /**
     * Get a new notification
     * 
     * @param event
     */
    public void notify(int event);
}
