/*
 * Compares the installed versionCode with the one in the server's JSON version file and, when the
 * server's is higher, asks the user and installs the downloaded APK through a PackageInstaller
 * session. checkToUpdate reads the installed version on the caller's thread, fetches and parses
 * the JSON on a worker thread, and posts askToUpdate to the main looper. The dialog's positive
 * button starts a second worker that runs install. Network and JSON failures are only logged, and
 * an equal or lower server version shows nothing.
 */
package com.obderix.hishare.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obderix.hishare.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the update server for a newer version of the app: its version file is JSON with the
 * newest versionCode. When the server's is newer than the one installed, the user is asked, and the
 * APK is downloaded and handed to the package installer.
 */
public class ObderixUpdateUtils {
	private static final String TAG = "ObderixUpdateUtils";

	private final Context m_context;
	private final String m_packageName;
	private final String m_downPath;
	private final String m_apkName;
	private final String m_versionFileName;
	/**
	 * Bound to the main looper, because the dialog must be built on the UI thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public ObderixUpdateUtils(Context context, String packageName, String downPath, String apkName,
			String versionFileName) {
		m_context = context;
		m_packageName = packageName;
		m_downPath = downPath;
		m_apkName = apkName;
		m_versionFileName = versionFileName;
	}

	/** Reads the installed version, then fetches the server's off the UI thread. */
	public void checkToUpdate() throws PackageManager.NameNotFoundException {
		// Read before the thread starts, so NameNotFoundException reaches the caller.
		final int installed = m_context.getPackageManager().getPackageInfo(m_packageName, 0).versionCode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Joined with "/", so downPath is expected without a trailing slash.
					InputStream in = new URL(m_downPath + "/" + m_versionFileName).openStream();
					String json;
					try {
						json = new String(in.readAllBytes(), "UTF-8");
					} finally {
						in.close();
					}
					final int latest = new JSONObject(json).getInt("versionCode");
					// E.g. installed 12 and server 13 shows the dialog; a server value of 12 does
					// nothing.
					if (latest > installed) {
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								askToUpdate(latest);
							}
						});
					}
				} catch (IOException e) {
					Log.w(TAG, "cannot read " + m_versionFileName, e);
				} catch (JSONException e) {
					Log.w(TAG, "bad " + m_versionFileName, e);
				}
			}
		}, "UpdateCheck").start();
	}

	private void askToUpdate(int latest) {
		// The check may end after the activity has begun finishing, and then no dialog is shown.
		if (m_context instanceof Activity && ((Activity) m_context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(m_context).setTitle(R.string.update_title)
				.setMessage(m_context.getString(R.string.update_message, latest))
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Download and session writes are network and file I/O, so they run off
						// the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								install();
							}
						}, "UpdateDownload").start();
					}
				}).setNegativeButton(R.string.later, null).create().show();
	}

	/** Downloads the APK into an installer session and commits it. */
	private void install() {
		PackageInstaller installer = m_context.getPackageManager().getPackageInstaller();
		try {
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(m_packageName);
			// The session id is also used as the PendingIntent's request code below.
			int id = installer.createSession(params);
			PackageInstaller.Session session = installer.openSession(id);
			InputStream in = new URL(m_downPath + "/" + m_apkName).openStream();
			try {
				// A length of -1 tells the session the size is unknown.
				OutputStream out = session.openWrite(m_apkName, 0, -1);
				in.transferTo(out);
				// fsync makes sure the written bytes are on disk before the commit reads them.
				session.fsync(out);
				out.close();
			} finally {
				in.close();
			}
			PendingIntent done = PendingIntent.getActivity(m_context, id,
					new Intent(m_context, m_context.getClass()), PendingIntent.FLAG_IMMUTABLE);
			// After commit, the package installer takes over, and close releases only this handle.
			session.commit(done.getIntentSender());
			session.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot download " + m_apkName, e);
		}
	}
}
