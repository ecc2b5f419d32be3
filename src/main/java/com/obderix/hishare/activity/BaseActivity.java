package com.obderix.hishare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.processor.impl.UpnpProcessorImpl;
import com.obderix.hishare.processor.upnp.ScanService;

/**
 * The app's screens. The first one created starts the app: the settings, the UPnP processor and
 * the media scan.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// UPNP_PROCESSOR doubles as the started flag, so only the first screen created sets up the
		// app. PREF is set first because AppPreference reads it.
		if (StaticValue.UPNP_PROCESSOR == null) {
			AppPreference.PREF = PreferenceManager.getDefaultSharedPreferences(this);
			StaticValue.UPNP_PROCESSOR = new UpnpProcessorImpl(this);
			StaticValue.UPNP_PROCESSOR.bindUpnpService();
			startService(new Intent(this, ScanService.class));
		}
	}
}
