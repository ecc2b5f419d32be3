/*
 * Finds peer devices over UDP multicast and answers peers that are looking for this one.
 * postRequest opens a multicast socket, starts a daemon receiver thread that reads packets until
 * mReceiveTimeout elapses, and then sends the request three times. startDiscoveryServer runs a
 * separate long-lived thread that passes each packet to the message handler and sends back any
 * reply it returns. The default handler answers a getServices request with a fixed XML service
 * list, and turns a response's XML into a DeviceInfo that is added to mDevices if its IP is new.
 * Listener events go out on fresh daemon threads, each holding the mListeners lock while it calls
 * the listeners.
 */
package com.selnelor.multiscreen.protocol;

import com.selnelor.multiscreen.protocol.message.MulticastMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The protocol implementation of device discovery.
 * 
 */
public class DeviceDiscovery {
    /**
     * Default multicast receive timeout
     */
    public static int DEFAULT_RECEIVE_TIMEOUT = 4000;

    /**
     * The total listening time in milliseconds for each receiver started by postRequest, compared
     * against elapsed time in its loop.
     */
    private int mReceiveTimeout = DEFAULT_RECEIVE_TIMEOUT;

    /**
     * Replaced on each postRequest call; an earlier receiver thread keeps running until its own
     * timeout ends.
     */
    private Thread mReceiverThread;

    /**
     * Null until startDiscoveryServer runs; it is replaced only once the previous server thread is
     * no longer alive.
     */
    private DiscoveryServer mDiscoveryServer;

    /**
     * The default handler, used by both the receiver loop and DiscoveryServer. It skips packets
     * whose source equals this host's first non-loopback IPv4 address, so a device neither answers
     * nor lists itself.
     */
    private DiscoveryMessageHandler mMessageHandler = new DiscoveryMessageHandler()
    {
        @Override
        public DatagramPacket process(DatagramPacket receivePacket) {
            // If no local IPv4 address is found, getLocalIpAddress returns null, equals is false,
            // and every packet is processed.
            if (!receivePacket.getAddress().getHostAddress().equals(getLocalIpAddress())) {
                // getData returns the whole receive buffer, not just the received length, and
                // fromByteArray is given all of it.
                byte[] receiveBytes = receivePacket.getData();
                
                
                InetAddress remoteAddress = receivePacket.getAddress();

                int remotePort = receivePacket.getPort();
                
                try {
                    MulticastMessage msg = MulticastMessage.fromByteArray(receiveBytes);
                    // Only the request and response types are handled; any other type falls
                    // through to the null return.
                    if (msg.mType == MulticastMessage.TYPE_REQUEST) {
                        // A request whose body is anything other than the exact string getServices
                        // gets no reply.
                        if (msg.mBody != null
                                && new String(msg.mBody, "UTF-8")
                                        .equals("getServices")) {
                            String servicesXMLStr = getServices();
                            // The reply keeps the request's id and is addressed back to the
                            // sender's address and port.
                            MulticastMessage reqMessage = new MulticastMessage();
                            reqMessage.mRequestId = msg.mRequestId;
                            reqMessage.mType = MulticastMessage.TYPE_RESPONSE;
                            reqMessage.mReserve = 0;
                           
                           reqMessage.mBody = servicesXMLStr.getBytes("UTF-8");
                           byte[] bytes = reqMessage.getBytes();
                            // The packet is returned, not sent; DiscoveryServer sends it, while
                            // DeviceDiscoveryReceiver drops it.
                            return new DatagramPacket(bytes, bytes.length,
                                     remoteAddress, remotePort);
                        }
                    }else if(msg.mType == MulticastMessage.TYPE_RESPONSE){
                        if (msg.mBody != null) {
                            String servicesXMLStr = new String(msg.mBody, "UTF-8");
                            // The device is keyed by the packet's source address, not by anything
                            // in the XML.
                            DeviceInfo dev = new DeviceInfo(receivePacket.getAddress().getHostAddress());
                             getDeviceInfoFromXML(dev, servicesXMLStr);
                             // addDevice drops the device if one with the same IP is already
                             // listed.
                             addDevice(dev);
                        }
                    }
                } catch (IOException e) {
                     // Decoding or encoding failures are printed, and the packet produces no
                     // reply.
                     e.printStackTrace();
                }
            }
            return null;
        }
        // Adds one ServiceInfo to dev for each Service element, using its name and port
        // attributes. A missing or non-numeric port makes parseInt throw, which ends the parse,
        // but services added before that stay in dev.
        private void getDeviceInfoFromXML(final DeviceInfo dev, String serviceXMLStr) {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Harden against external entities where the parser supports it
            try {
                parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            // This feature is set in its own try, so a parser that rejects the first feature still
            // gets this one.
            try {
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception e) {
            }
            try {
                SAXParser parser = parserFactory.newSAXParser();
                ByteArrayInputStream sIn = new ByteArrayInputStream(
                        serviceXMLStr.getBytes());
                DefaultHandler handler = new DefaultHandler() {
                    @Override
                    public void characters(char[] ch, int start, int length)
                            throws SAXException {
                        super.characters(ch, start, length);
                    }

                    @Override
                    public void endElement(String uri, String localName,
                            String qName) throws SAXException {
                    }

                    @Override
                    public void startElement(String uri, String localName,
                            String qName, Attributes attributes)
                            throws SAXException {
                        // Matched on the qualified name, so other elements, including the Services
                        // root, are ignored.
                        if (qName.equals("Service")) {
                            String serviceName = attributes.getValue("name");
                            String servicePort = attributes.getValue("port");
                            ServiceInfo sInfo = new ServiceInfo();
                            sInfo.setServiceName(serviceName);
                            sInfo.setServicePort(Integer.parseInt(servicePort));
                            // Services are keyed by name, so what happens to repeated names
                            // depends on DeviceInfo.addService.
                            dev.addService(serviceName, sInfo);
                        }
                    }

                    @Override
                    public void endDocument() throws SAXException {
                    }
                };
                parser.parse(sIn, handler);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        
        // The fixed list this device advertises in reply to getServices, in the same shape that
        // getDeviceInfoFromXML reads.
        private String getServices(){
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<Services><Service name=\"heartbeat\" port=\"8800\"/>"
                    + "<Service name=\"vinput\" port=\"8822\"/>"
                    + "<Service name=\"pushserver\" port=\"8867\"/>"
                    + "<Service name=\"gsensor\" port=\"11021\"/>"
                    + "<Service name=\"checknetwork\" port=\"8821\"/></Services>";
        }
        
        // Returns the first non-loopback IPv4 address, in interface enumeration order, or null if
        // there is none or enumeration throws SocketException.
        private String getLocalIpAddress() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ipv4 = inetAddress.getHostAddress();
                            if (InetAddressUtils.isIPv4Address(ipv4)) {
                               return ipv4;
                            }
                        }
                    }
                }
            } catch (SocketException e) {
            }
            return null;
        }
    };
    
    /**
     * Guarded by its own monitor: addListerner, removeListener and every notifier thread lock it.
     */
    private LinkedList<DeviceDiscoveryListener> mListeners = new LinkedList<DeviceDiscoveryListener>();
    /**
     * Guarded by the DeviceDiscovery monitor through the synchronized getDeviceList and addDevice.
     */
    private LinkedList<DeviceInfo> mDevices = new LinkedList<DeviceInfo>();
    
    /**
     * Set the timeout value of waiting for incoming messages
     * 
     * @param receiveTimeout
     *            wait time in milliseconds
     * 
     */
    public void setReceiveTimeout(int receiveTimeout) {
        this.mReceiveTimeout = receiveTimeout;
    }

    /**
     * Post a discovery request to destination, it would wait for incoming messages
     * 
     * @param dest
     * @param port
     * @param msg
     * @throws IOException
     */
    public void postRequest(InetAddress dest, int port, MulticastMessage msg)
            throws IOException {
        // Bound to the same port the request goes to; replies come back to this socket's own port,
        // so the receiver reads them.
        MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(dest);
        // The receiver starts before anything is sent, so early replies are caught. It closes the
        // socket once its time is up.
        mReceiverThread = new Thread(new DeviceDiscoveryReceiver(socket));
        mReceiverThread.setName("DeviceDiscoveryReceiverThread");
        mReceiverThread.setDaemon(true);
        mReceiverThread.start();
        byte[] bytes = msg.getBytes();
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length,
                dest, port);
        // Three copies give a dropped datagram more chances; duplicate replies collapse in
        // addDevice, which skips known IPs.
        for (int i = 0; i < 3; i++) {
            socket.send(dp);
        }
    }

    /**
     * Each event runs on a new thread with a notifier of its own, so events that fire close
     * together are all delivered; listeners hear one event at a time.
     */
    private void notifyListeners(int event) {
        SafeNotfier safeNotifier = new SafeNotfier();
        safeNotifier.setEvent(event);
        Thread notifier = new Thread(safeNotifier);
        notifier.setName(safeNotifier.getClass().toString());
        notifier.setDaemon(true);
        notifier.start();
    }

    /**
     * Runs once per postRequest: it fires EVENT_START_DISCOVERY, feeds each packet to
     * mMessageHandler until the timeout, then closes the socket and fires EVENT_STOP_DISCOVERY.
     */
    class DeviceDiscoveryReceiver implements Runnable {
        private MulticastSocket mSocket = null;

        private int mSearchTime = 1000;

        public DeviceDiscoveryReceiver(MulticastSocket socket) {
            this.mSocket = socket;
        }

        public void run() {
            notifyListeners(DeviceDiscoveryListener.EVENT_START_DISCOVERY);
            long startTimeStamp = System.currentTimeMillis();
            long timeStamp = startTimeStamp;
            byte[] receiveBytes = null;
            DatagramPacket dp = null;
            try {
                // The 1000 ms socket timeout only wakes the loop, so discovery waits the full
                // mReceiveTimeout for slower devices.
                mSocket.setSoTimeout(mSearchTime);
                // Passing true asks the socket to disable loopback, so this host's own multicast
                // sends should not come back; the handler's address check filters them as well.
                mSocket.setLoopbackMode(true);
                // Elapsed time is checked after each packet or socket timeout, so the total can
                // pass mReceiveTimeout by up to one socket timeout.
                while ((timeStamp - startTimeStamp) < mReceiveTimeout) {
                    // A fresh 1024-byte buffer is used on each pass; longer datagrams are cut to
                    // 1024 bytes.
                    receiveBytes = new byte[1024];
                    dp = new DatagramPacket(receiveBytes, receiveBytes.length);
                    try {
                        mSocket.receive(dp);
                 
                        // Any reply packet the handler returns is not sent from this loop.
                        mMessageHandler.process(dp);
                    } catch (InterruptedIOException e) {
                    }
                    timeStamp = System.currentTimeMillis();
                }
            } catch (IOException e) {
            } finally {
                // Closing the socket also leaves the group.
                mSocket.close();
                notifyListeners(DeviceDiscoveryListener.EVENT_STOP_DISCOVERY);
            }
        }
    }

    /**
     * Carries one event for one delivery thread. mSyncObj is the same object as mListeners, so
     * delivery and list changes never interleave.
     */
    private class SafeNotfier implements Runnable {
        private int mEvent;
        private Object mSyncObj = mListeners;

        public void setEvent(int event) {
            synchronized (mSyncObj) {
                this.mEvent = event;
            }
        }
        public void run() {
            synchronized (mSyncObj) {
                // Listeners are called while holding mSyncObj, which is mListeners, the lock that
                // adding and removing take too.
                Iterator<DeviceDiscoveryListener> it = mListeners.iterator();
                while (it.hasNext()) {
                    DeviceDiscoveryListener l = it.next();
                    // A listener that blocks here keeps the lock, which delays other notifier
                    // threads as well as addListerner and removeListener.
                    l.notify(mEvent);
                }
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice for each event.
     */
    public void addListerner(DeviceDiscoveryListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }
    
    public void removeListener(DeviceDiscoveryListener listener){
        synchronized (mListeners) {
            // Removes only the first matching entry.
            mListeners.remove(listener);
        }
    }
    /**
     * A server that is already running reads this field on its next packet, so the new handler
     * takes over from there.
     */
    public void setMessageHandler(DiscoveryMessageHandler handler) {
        mMessageHandler = handler;
        
    }

    public void startDiscoveryServer(InetAddress dest, int port) {
        // A second call while the server thread is alive does nothing, even if it gives a
        // different group or port.
        if (mDiscoveryServer == null || !mDiscoveryServer.isAlive()) {
            mDiscoveryServer = new DiscoveryServer(dest, port);
            mDiscoveryServer.setName("DiscoveryServer");
            mDiscoveryServer.setDaemon(true);
            mDiscoveryServer.start();
        }
    }

    /**
     * Clears mEnable, waits up to 3000 ms for the loop, then leaves the group and closes the
     * socket. Closing also ends a receive that is still blocked, through the IOException catch in
     * run.
     */
    public void stopDiscoverServer() {
        mDiscoveryServer.setEnable(false);
        try {
            mDiscoveryServer.join(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mDiscoveryServer.destroy();
    }

    /**
     * Answers peers until disabled: each packet goes through mMessageHandler, and any reply is
     * sent three times to the address inside the reply packet.
     */
    protected class DiscoveryServer extends Thread {
        private InetAddress mGroup;
        private int mPort;
        private MulticastSocket mSocket;
        private boolean mEnable = true;
        public DiscoveryServer(InetAddress group, int port) {
            mGroup = group;
            mPort = port;
        }

        public void run() {
            try {
                mSocket = new MulticastSocket(mPort);
                mSocket.joinGroup(mGroup);
                // The 1000 ms timeout lets an idle loop recheck mEnable about once a second.
                mSocket.setSoTimeout(1000);
                mSocket.setLoopbackMode(true);
                while (mEnable) {
                    byte[] receiveBytes = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(
                            receiveBytes, receiveBytes.length);
                    try {
                       
                        mSocket.receive(receivePacket);
                    } catch (InterruptedIOException e) {
                        // A timeout just loops back to the mEnable check, and the handler is
                        // skipped.
                        continue;
                    }
                    DatagramPacket result = null;
                    if (mMessageHandler != null) {
                        result = mMessageHandler.process(receivePacket);
                    }
                    if (result != null) {
                        for (int i = 0; i < 3; i++) {
                            mSocket.send(result);
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        /**
         * Does nothing when run never created mSocket.
         */
        public void destroy() {
            if (mSocket != null) {
                try {
                    // A failure to leave the group is printed, and the socket is still closed.
                    mSocket.leaveGroup(mGroup);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSocket.close();
            }
        }

        public void setEnable(boolean enable) {
            this.mEnable = enable;
        }
       

    }
    
    /**
     * Returns a new list, so callers can iterate it while addDevice keeps adding.
     */
    public synchronized ArrayList<DeviceInfo> getDeviceList(){
        ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
        for(DeviceInfo dev: mDevices){
            devList.add(dev);
        }
        return devList;
    }
    
    /**
     * Devices are matched by IP only. The first DeviceInfo for an IP is kept, and a later one is
     * dropped even if it lists different services. EVENT_NEW_DEVICE fires only when a device is
     * actually added.
     */
    private synchronized void addDevice(DeviceInfo dev){
        boolean isFound = false;
        for(DeviceInfo d: mDevices){
            String deviceIP = d.getDeviceIP();
            if (deviceIP.equals(dev.getDeviceIP())) {
                isFound = true;
                return;
            }
        }
        if (!isFound) {
            mDevices.add(dev);
            notifyListeners(DeviceDiscoveryListener.EVENT_NEW_DEVICE);
        }
        
    }

    
}
