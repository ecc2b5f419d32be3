package com.obderix.hishare.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * The phone's file server: every path is a file path on the phone (HTTPRequestHandler).
 */
public class HTTPServer {
	public static final int PORT = 8077;
	private static HttpServer server;

	/** Starts the server, once. */
	public static synchronized void start() {
		// Each SelectTypeActivity start calls this. Once the server listens, later calls do
		// nothing.
		if (server != null) {
			return;
		}
		HttpServer s = ServerBootstrap.bootstrap().setListenerPort(PORT)
				.registerHandler("*", new HTTPRequestHandler()).create();
		try {
			s.start();
			// Set only after a successful listen, so a failed start is tried again on the next
			// call.
			server = s;
		} catch (IOException e) {
			Log.e("HTTPServer", "cannot listen on " + PORT, e);
		}
	}
}
