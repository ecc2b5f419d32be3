/*
 * Stand-in for the app's two update servers (stubs/lan/hosts points their names at this machine):
 * not part of the app. It serves a version file, ver.json with the newest versionCode, and an APK,
 * HiShare.apk, under both update paths, and records what was asked of it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer implements AutoCloseable {
    public static final String[] PATHS = { "/app/", "/index/update/c/Q5_HiShare/" };
    /** The APK it serves: made-up bytes, not an app. */
    public static final byte[] APK = "PK\u0003\u0004 HiShare update".getBytes(StandardCharsets.ISO_8859_1);

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile int versionCode;
    private final HttpServer http;

    public UpdateServer(int versionCode) throws IOException {
        this.versionCode = versionCode;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        for (String path : PATHS) {
            http.createContext(path, ex -> {
                String file = ex.getRequestURI().getPath().substring(path.length());
                requests.add(ex.getRequestURI().getHost() + " " + ex.getRequestURI().getPath());
                byte[] body = file.equals("ver.json")
                        ? ("{\"versionCode\": " + this.versionCode + ", \"versionName\": \"" + this.versionCode + ".0\"}")
                                .getBytes(StandardCharsets.UTF_8)
                        : file.equals("HiShare.apk") ? APK : null;
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
        }
        http.start();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
