/*
 * Stand-in for a set-top box on the home network (stubs/lan): not part of the app. It runs the
 * library's own DeviceDiscovery server on 239.255.255.100:2012, reads key and touch packets on its
 * vinput port, echoes keep-alive packets on its checknetwork port, and answers its push server:
 * the app list, app launch, and media (it fetches the pushed URL). What it got is recorded.
 */
package standin;

import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.selnelor.multiscreen.protocol.message.AppInfo;
import com.selnelor.multiscreen.protocol.message.PushMessageHead;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SetTopBox implements AutoCloseable {
    public static final String GROUP = "239.255.255.100";
    public static final int DISCOVERY_PORT = 2012;

    /** What the box got: "key 42 down", "touch 0 2 (10,20) (30,40)", "launch pkg", "media 1 url 1234 bytes". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    public final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

    private final DeviceDiscovery discovery = new DeviceDiscovery();
    private final DatagramSocket vinput;
    private final DatagramSocket checkNetwork;
    private final ServerSocket pushServer;

    public SetTopBox() throws IOException {
        apps.add(new AppInfo("com.box.tv", "Live TV"));
        apps.add(new AppInfo("com.box.browser", "Browser"));
        apps.add(new AppInfo("com.box.settings", "Settings"));
        vinput = new DatagramSocket(8822);
        checkNetwork = new DatagramSocket(8821);
        pushServer = new ServerSocket(8867);
        discovery.startDiscoveryServer(InetAddress.getByName(GROUP), DISCOVERY_PORT);
        try {
            Thread.sleep(300); // the discovery server joins the group on its own thread
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread("vinput", this::readInput);
        thread("checknetwork", this::echo);
        thread("pushserver", this::serve);
    }

    /** Waits until the box has recorded at least count things, at most ms milliseconds. */
    public List<String> await(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (received.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new ArrayList<String>(received);
    }

    @Override
    public void close() {
        discovery.stopDiscoverServer();
        vinput.close();
        checkNetwork.close();
        try {
            pushServer.close();
        } catch (IOException e) {
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "SetTopBox-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void readInput() {
        byte[] buf = new byte[1024];
        while (!vinput.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                vinput.receive(p);
            } catch (IOException e) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            short type = b.getShort();
            if (type == 1) {
                int key = b.getInt();
                received.add("key " + key + (b.getShort() == 1 ? " down" : " up"));
            } else if (type == 2) {
                StringBuilder s = new StringBuilder("touch " + b.getShort());
                int points = b.getShort();
                for (int i = 0; i < points; i++) {
                    s.append(" (").append(b.getInt()).append(',').append(b.getInt()).append(')');
                }
                received.add(s.toString());
            } else {
                received.add("unknown input " + type);
            }
        }
    }

    private void echo() {
        byte[] buf = new byte[6];
        while (!checkNetwork.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                checkNetwork.receive(p);
                checkNetwork.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve() {
        while (!pushServer.isClosed()) {
            try (Socket s = pushServer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                int type = in.readInt();
                in.readInt(); // body length
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(body);
                int answer = PushMessageHead.TYPE_DEFAULT_RESPONSE;
                if (type == PushMessageHead.TYPE_APP_LIST_REQUEST) {
                    received.add("app list " + in.readUTF());
                    ObjectOutputStream list = new ObjectOutputStream(out);
                    list.writeObject(new ArrayList<AppInfo>(apps));
                    list.flush();
                    answer = PushMessageHead.TYPE_APP_LIST_RESPONSE;
                } else if (type == PushMessageHead.TYPE_APP_LAUNCH_REQUEST) {
                    String pkg = in.readUTF();
                    boolean found = apps.stream().anyMatch(a -> a.getPackageName().equals(pkg));
                    received.add("launch " + pkg);
                    out.writeInt(found ? 0 : 1);
                } else if (type == PushMessageHead.TYPE_MEDIA_PLAY_REQUEST) {
                    int mediaType = in.readInt();
                    String url = in.readUTF();
                    long size = fetch(url);
                    received.add("media " + mediaType + " " + url + " " + size + " bytes");
                    out.writeInt(size < 0 ? 2 : 0);
                } else {
                    received.add("unknown push " + type);
                    out.writeInt(3);
                }
                DataOutputStream reply = new DataOutputStream(s.getOutputStream());
                reply.writeInt(answer);
                reply.writeInt(body.size());
                body.writeTo(reply);
                reply.flush();
            } catch (IOException e) {
                if (pushServer.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Fetches a URL as the box's player would; -1 when it can't. */
    private static long fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (IOException e) {
            return -1;
        }
    }
}
