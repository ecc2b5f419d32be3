/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;

/**
 * Searches the network over SSDP, keeps the registry up to date from the answers and
 * announcements it hears, and runs actions on a worker thread.
 */
public class ControlPoint {
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;

    private final Registry registry;
    private final InetAddress group;
    private final DatagramSocket searchSocket;
    private final MulticastSocket notifySocket;
    private final Set<String> describing = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ControlPoint");
        t.setDaemon(true);
        return t;
    });

    /** Opens the SSDP sockets: one that searches and hears the answers, one in the group. */
    public ControlPoint(Registry registry) throws IOException {
        this.registry = registry;
        group = InetAddress.getByName(SSDP_GROUP);
        searchSocket = new DatagramSocket();
        notifySocket = new MulticastSocket(SSDP_PORT);
        try {
            notifySocket.joinGroup(group);
        } catch (IOException e) {
            searchSocket.close();
            notifySocket.close();
            throw e;
        }
        listen(searchSocket);
        listen(notifySocket);
    }

    public Registry getRegistry() {
        return registry;
    }

    /** Asks every device on the network to answer. */
    public void search() {
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            searchSocket.send(new DatagramPacket(msg, msg.length, group, SSDP_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void execute(ActionCallback callback) {
        executor.execute(callback);
    }

    public void shutdown() {
        searchSocket.close();
        notifySocket.close();
        executor.shutdownNow();
    }

    private void listen(final DatagramSocket socket) {
        Thread t = new Thread("SSDP") {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (IOException e) {
                        return;
                    }
                    received(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** An answer to a search or a NOTIFY: a device that is there, or one that said byebye. */
    private void received(String message) {
        String[] lines = message.split("\r?\n");
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        if (usn == null || !(lines[0].startsWith("HTTP/1.1 200") || lines[0].startsWith("NOTIFY"))) {
            return;
        }
        final UDN udn = UDN.valueOf(usn.split("::")[0]);
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            registry.removeDevice(udn);
            return;
        }
        final String location = headers.get("LOCATION");
        if (location == null || registry.contains(udn) || !describing.add(udn.toString())) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteDevice device = null;
                try {
                    device = RemoteDevice.describe(new URL(location));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // before it is added, so that an answer heard once it is known is not dropped
                    describing.remove(udn.toString());
                }
                if (device != null) {
                    registry.addDevice(device);
                }
            }
        });
    }
}
