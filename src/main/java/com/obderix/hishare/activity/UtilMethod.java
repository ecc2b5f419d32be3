package com.obderix.hishare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obderix.hishare.R;
import com.obderix.hishare.processor.upnp.ScanService;

import java.io.File;

public class UtilMethod {

	/** The file's last modification, in milliseconds; 0 when it doesn't exist. */
	public static long getModifiedTime(String path) {
		// File.lastModified also gives 0 when the file can't be read.
		return new File(path).lastModified();
	}

	/**
	 * Asks whether to exit. Exit closes every screen down to the main menu, which closes on the
	 * exitFlag, and stops the media scan; minimize sends the app to the background.
	 */
	public static void confirmExit(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.confirm_exit)
				.setMessage(R.string.are_you_sure_want_to_exit_)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The scan is stopped before the screens close.
						activity.stopService(new Intent(activity, ScanService.class));
						Intent intent = new Intent(activity, HiShareActivity.class);
						// CLEAR_TOP drops every screen above the main menu. SINGLE_TOP hands this
						// intent to the existing main menu through onNewIntent instead of making a
						// new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("exitFlag", 1);
						activity.startActivity(intent);
					}
				}).setNegativeButton(R.string.minimize, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.moveTaskToBack(true);
					}
				}).create().show();
	}
}
