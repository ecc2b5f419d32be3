/*
 * Shows a progress dialog with the given message on the UI thread just before the background work
 * starts and closes it when the result arrives.
 */
package com.obderix.hishare.artisan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * A task that shows a progress dialog with its message while it runs.
 */
public abstract class AsyncTaskWithProgressDialog<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private final ProgressDialog m_dialog;

	public AsyncTaskWithProgressDialog(String message, Context context) {
		m_dialog = new ProgressDialog(context);
		m_dialog.setMessage(message);
		// Back closes only the dialog; the task itself keeps running.
		m_dialog.setCancelable(true);
	}

	@Override
	protected void onPreExecute() {
		m_dialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		// The user may already have closed it with back. Subclasses that override this must call
		// super, or the dialog stays up.
		if (m_dialog.isShowing()) {
			m_dialog.dismiss();
		}
	}
}
