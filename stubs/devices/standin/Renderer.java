/*
 * Stand-in for a TV on the home network (stubs/lan), a UPnP MediaRenderer: not part of the app. It
 * answers SSDP searches, announces itself and says byebye when closed, serves its description and
 * service descriptions, and answers AVTransport and RenderingControl actions with a state that they
 * change. On Play it fetches the URI it was given, as a TV's player would, and keeps what came back.
 * The track duration is a fixed three minutes: it decodes no media.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Renderer implements AutoCloseable {
    public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final long DURATION_SECONDS = 180;

    public final String udn = "uuid:" + UUID.randomUUID();
    public final String friendlyName;
    /** Each action it got, as "Name arg=value ...". */
    public final List<String> actions = new CopyOnWriteArrayList<String>();

    public volatile String uri;
    public volatile String state = "NO_MEDIA_PRESENT";
    public volatile int volume = 20;
    /** What its last Play fetched: the status, content type, DLNA features and byte count. */
    public volatile String fetched;

    private long positionMs;
    private long playingSince;
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final InetAddress group = InetAddress.getByName("239.255.255.250");
    private final String location;

    public Renderer(String friendlyName) throws IOException {
        this.friendlyName = friendlyName;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
        http.createContext("/", this::handle);
        http.start();
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(group);
        Thread t = new Thread(this::answerSearches, "Renderer-SSDP");
        t.setDaemon(true);
        t.start();
        notify("ssdp:alive");
    }

    /** Says byebye and leaves the network. */
    @Override
    public void close() {
        notify("ssdp:byebye");
        ssdp.close();
        http.stop(0);
    }

    /** Where it is in the track, in seconds. */
    public synchronized long position() {
        long ms = positionMs + ("PLAYING".equals(state) ? System.currentTimeMillis() - playingSince : 0);
        return Math.min(ms / 1000, DURATION_SECONDS);
    }

    private void notify(String nts) {
        String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: " + location + "\r\nNT: " + TYPE + "\r\nNTS: " + nts + "\r\nUSN: " + udn + "::" + TYPE
                + "\r\n\r\n";
        send(msg, new InetSocketAddress(group, 1900));
    }

    private void send(String msg, SocketAddress to) {
        byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
        try {
            ssdp.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // closed
        }
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(p);
            } catch (IOException e) {
                return;
            }
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
            Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(msg);
            if (msg.startsWith("M-SEARCH") && st.find()) {
                String target = st.group(1);
                if (target.equals("ssdp:all") || target.equals("upnp:rootdevice") || target.equals(TYPE)
                        || target.equals(udn)) {
                    // Answers at once, without the random delay up to MX that the UPnP device
                    // architecture asks for, and never when the search target is one of its
                    // service types.
                    send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                            + "\r\nST: " + target + "\r\nUSN: " + udn + "::" + TYPE + "\r\n\r\n", p.getSocketAddress());
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.equals("/description.xml")) {
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + TYPE + "</deviceType><friendlyName>" + friendlyName + "</friendlyName>"
                    + "<manufacturer>stand-in</manufacturer><modelName>TV</modelName><UDN>" + udn + "</UDN>"
                    + "<serviceList>" + service("AVTransport") + service("RenderingControl") + service("ConnectionManager")
                    + "</serviceList></device></root>";
        } else if (path.endsWith("/scpd.xml")) {
            body = scpd(path.substring(1, path.indexOf('/', 1)));
        } else if (path.endsWith("/control")) {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            String serviceType = soapAction.substring(0, Math.max(0, soapAction.indexOf('#')));
            String name = soapAction.substring(soapAction.indexOf('#') + 1);
            Map<String, String> args = new HashMap<String, String>();
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(request);
            StringBuilder log = new StringBuilder(name);
            while (m.find()) {
                args.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                log.append(' ').append(m.group(1)).append('=').append(args.get(m.group(1)));
            }
            actions.add(log.toString());
            String out = act(name, args);
            if (out == null) {
                status = 500;
                body = fault(name.equals("Play") && uri == null ? 701 : 401,
                        name.equals("Play") && uri == null ? "Transition not available" : "Invalid Action");
            } else {
                body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name
                        + "Response xmlns:u=\"" + serviceType + "\">" + out + "</u:" + name + "Response></s:Body></s:Envelope>";
            }
        } else {
            // A subscription sent to an eventSubURL path also ends here with 404, since this
            // renderer sends no events, unlike a UPnP device, which must accept subscriptions.
            status = 404;
            body = "";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Carries out an action; its output elements, or null for one it doesn't know or can't do. */
    private synchronized String act(String name, Map<String, String> args) {
        switch (name) {
        case "SetAVTransportURI":
            uri = args.get("CurrentURI");
            state = "STOPPED";
            positionMs = 0;
            return "";
        case "Play":
            if (uri == null) {
                return null;
            }
            if (!state.equals("PLAYING")) {
                playingSince = System.currentTimeMillis();
            }
            state = "PLAYING";
            final String playing = uri;
            new Thread(() -> fetched = fetch(playing), "Renderer-fetch").start();
            return "";
        case "Pause":
            positionMs = position() * 1000;
            state = "PAUSED_PLAYBACK";
            return "";
        case "Stop":
            positionMs = 0;
            state = "STOPPED";
            return "";
        case "Seek":
            // Seek ignores Unit and InstanceID and reads Target only as whole hours, minutes and
            // seconds; it keeps the state, so a Seek while stopped moves the position without
            // starting play.
            String[] t = args.get("Target").split(":");
            positionMs = (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2])) * 1000;
            playingSince = System.currentTimeMillis();
            return "";
        case "GetPositionInfo":
            // Track and TrackDuration are fixed at 1 and 00:03:00 whatever was set, and
            // TrackMetaData, RelCount and AbsCount, which AVTransport requires, are left out.
            return "<Track>1</Track><TrackDuration>" + time(DURATION_SECONDS) + "</TrackDuration><TrackURI>"
                    + (uri == null ? "" : uri.replace("&", "&amp;")) + "</TrackURI><RelTime>" + time(position())
                    + "</RelTime><AbsTime>" + time(position()) + "</AbsTime>";
        case "GetTransportInfo":
            return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                    + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
        case "SetVolume":
            // SetVolume ignores Channel and the 0 to 100 range that its own description states, so
            // any integer is kept.
            volume = Integer.parseInt(args.get("DesiredVolume"));
            return "";
        case "GetVolume":
            return "<CurrentVolume>" + volume + "</CurrentVolume>";
        default:
            return null;
        }
    }

    private static String fetch(String uri) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() + " " + c.getContentType() + " " + c.getHeaderField("contentFeatures.dlna.org")
                        + " " + in.readAllBytes().length + " bytes";
            }
        } catch (IOException e) {
            return "failed: " + e;
        }
    }

    private static String time(long s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String service(String type) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + type + ":1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + type + "</serviceId><SCPDURL>" + type + "/scpd.xml</SCPDURL>"
                + "<controlURL>/" + type + "/control</controlURL><eventSubURL>/" + type + "/event</eventSubURL></service>";
    }

    private static String scpd(String type) {
        String[] names = type.equals("AVTransport")
                ? new String[] { "SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo", "GetTransportInfo" }
                : type.equals("RenderingControl") ? new String[] { "SetVolume", "GetVolume" } : new String[0];
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
        // Actions are listed without the argument lists a real SCPD gives for each, and Volume is
        // the only state variable described.
        for (String n : names) {
            s.append("<action><name>").append(n).append("</name></action>");
        }
        s.append("</actionList><serviceStateTable>");
        if (type.equals("RenderingControl")) {
            s.append("<stateVariable sendEvents=\"yes\"><name>Volume</name><dataType>ui2</dataType>"
                    + "<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>");
        }
        return s.append("</serviceStateTable></scpd>").toString();
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }
}
