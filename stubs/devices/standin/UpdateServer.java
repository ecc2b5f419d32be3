/*
 * Stand-in for the app's two update servers (stubs/lan/hosts points their names at this machine):
 * not part of the app. It serves, over HTTPS with the certificate that stubs/lan/bin/java makes and
 * has the JVM trust, a version file, ver.json with the newest versionCode, and an APK, HiShare.apk,
 * under both update paths, and records what was asked of it.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer implements AutoCloseable {
    public static final String[] PATHS = { "/app/", "/index/update/c/Q5_HiShare/" };
    /** The APK it serves: made-up bytes, not an app. */
    public static final byte[] APK = "PK\u0003\u0004 HiShare update".getBytes(StandardCharsets.ISO_8859_1);

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile int versionCode;
    private final HttpsServer http;

    public UpdateServer(int versionCode) throws IOException, GeneralSecurityException {
        this.versionCode = versionCode;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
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
