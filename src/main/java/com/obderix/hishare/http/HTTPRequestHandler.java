package com.obderix.hishare.http;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves GET and HEAD of a file path, percent-decoded, with its type, length and DLNA headers.
 */
public class HTTPRequestHandler implements HttpRequestHandler {

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ROOT);
		// Other methods get 405 and no body.
		if (!method.equals("GET") && !method.equals("HEAD")) {
			response.setStatusCode(405);
			return;
		}
		File file;
		try {
			// URI.getPath percent-decodes, and the result is the file's path on the phone. For
			// example, /sdcard/a%20b.mp3 serves /sdcard/a b.mp3.
			file = new File(new URI(request.getRequestLine().getUri()).getPath());
		} catch (URISyntaxException e) {
			response.setStatusCode(400);
			return;
		}
		// Directories and missing files both get 404.
		if (!file.isFile()) {
			response.setStatusCode(404);
			response.setEntity(new StringEntity("Not found", ContentType.TEXT_PLAIN));
			return;
		}
		String mime = getMimeType(file.getName());
		response.setStatusCode(200);
		response.addHeader("contentFeatures.dlna.org", getDLNAHeaderValue(mime));
		// Images are sent as interactive, and audio and video as streaming, matching the flags in
		// the features header.
		response.addHeader("transferMode.dlna.org", mime.startsWith("image") ? "Interactive" : "Streaming");
		response.setEntity(new FileEntity(file, ContentType.create(mime)));
	}

	private static String getMimeType(String name) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		return mime == null ? "application/octet-stream" : mime;
	}

	/**
	 * The fourth field of a protocolInfo, as the contentFeatures.dlna.org header gives it too: the
	 * DLNA profile where the type has one, no seeking, and the transfer mode (streaming for audio and
	 * video, interactive for images).
	 */
	public static String getDLNAHeaderValue(String mime) {
		String profile = null;
		if (mime.equals("audio/mpeg")) {
			profile = "MP3";
		} else if (mime.equals("image/jpeg")) {
			profile = "JPEG_LRG";
		} else if (mime.equals("image/png")) {
			profile = "PNG_LRG";
		} else if (mime.equals("image/gif")) {
			profile = "GIF_LRG";
		}
		String flags = mime.startsWith("image") ? "00900000000000000000000000000000"
				: "01100000000000000000000000000000";
		// For example, image/jpeg gives
		// DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0090…. A type with no
		// profile starts at DLNA.ORG_OP.
		return (profile == null ? "" : "DLNA.ORG_PN=" + profile + ";") + "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS="
				+ flags;
	}
}
