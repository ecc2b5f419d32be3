package com.obderix.hishare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obderix.hishare.http.HTTPServer;

/**
 * Picks what to browse for the box, the "deviceip" extra: audio (type 1), pictures (2) or video
 * (0); or goes back to the device search to change the box.
 */
public class SelectTypeActivity extends Activity {
	/**
	 * Replaced when the device search returns another box, so every later browse goes to the new
	 * box.
	 */
	private String deviceip;
	private TextView mDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selecttype);
		// the box fetches what it plays from the phone's file server
		HTTPServer.start();
		deviceip = getIntent().getStringExtra("deviceip");
		mDevice = (TextView) findViewById(R.id.select_device);
		mDevice.setText(getString(R.string.search_device) + "(" + deviceip + ")");
		findViewById(R.id.select_audio).setOnClickListener(listener);
		findViewById(R.id.select_picture).setOnClickListener(listener);
		findViewById(R.id.select_video).setOnClickListener(listener);
		findViewById(R.id.select_change).setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			int type;
			switch (v.getId()) {
			case R.id.select_audio:
				type = 1;
				break;
			case R.id.select_picture:
				type = 2;
				break;
			case R.id.select_video:
				type = 0;
				break;
			// Any other view, which is the change button, reopens the device search instead of
			// browsing.
			default:
				Intent search = new Intent(SelectTypeActivity.this, HiShareActivity.class);
				search.putExtra("result", true);
				// Request code 0. onActivityResult takes the new box from the result.
				startActivityForResult(search, 0);
				return;
			}
			Intent intent = new Intent(SelectTypeActivity.this, BrowserFileActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("deviceip", deviceip);
			startActivity(intent);
		}
	};

	/** The device search gives 0 and the new box's "deviceip", or 1 when the user went back. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The current box stays when the search returns without a "deviceip".
		if (resultCode == 0 && data != null && data.getStringExtra("deviceip") != null) {
			deviceip = data.getStringExtra("deviceip");
			mDevice.setText(getString(R.string.search_device) + "(" + deviceip + ")");
		}
	}
}
