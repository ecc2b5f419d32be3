package com.selnelor.multiscreen.protocol;

import java.net.DatagramPacket;

/**
 * The interface of process the multicast messages received by device discovery
 * 
 */
public interface DiscoveryMessageHandler {
    /**
     * process the incoming messages received by a device discovery, and return a
     * packet if the the device should send a reply to the remote peer
     * 
     * @param receivePacket
     * @return a packet if the the device should send a reply, null if not
     */
    public DatagramPacket process(DatagramPacket receivePacket);

}
