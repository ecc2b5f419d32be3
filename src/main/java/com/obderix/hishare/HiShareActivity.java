/*
 * Finds playback devices on the local network and connects to one. A BroadcastTimeTask on a Timer
 * thread sends a multicast "getServices" request, waits five seconds, collects the replies from
 * DeviceDiscovery and posts message 40 to mHandler on the main thread. The handler stops the
 * timer. It then connects straight to the IP remembered in the "deviceinfo" preferences or to the
 * only device found, or else lists the IPs through IpListAdapter. Connecting replaces the static
 * RemoteControlCenter and opens SelectTypeActivity, except when the "result" extra is set, in
 * which case the chosen IP is returned to the caller.
 */
package com.obderix.hishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderix.hishare.utility.ObderixUpdateUtils;
import com.selnelor.multiscreen.protocol.DeviceDiscovery;
import com.selnelor.multiscreen.protocol.DeviceInfo;
import com.selnelor.multiscreen.protocol.message.MulticastMessage;
import com.selnelor.multiscreen.protocol.remote.RemoteControlCenter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HiShareActivity extends Activity {
	private String TAG = "HiShareActivity";
	private boolean mResult = false;
	/**
	 * Device the current RemoteControlCenter is built for, set by the handler or a list click.
	 */
	private DeviceInfo devinfo = null;
	/**
	 * IP saved by the last connection, reread at the start of each scan, or NOTIP when none is
	 * stored.
	 */
	private String mLastIP = null;
	/**
	 * Set by the scan task when a reply's IP equals mLastIP.
	 */
	private boolean hasDevice = false;
	String PREFS_NAME = "deviceinfo";
	String NOTIP = "notip";
	int currentapiVersion;
	private LinearLayout progressBar;
	private LinearLayout notfindhint;
	private LinearLayout searchResult;
	private ImageView mback;
	private ImageView searchlogo;
	private TextView searchhint;
	Timer mAutoBroadcastTimer = null;
	TimerTask mBroadcastTask = null;
	private DeviceDiscovery deviceDiscovery = null;
	/**
	 * Cleared and then replaced by the scan task with DeviceDiscovery's list, so mList[i] is
	 * always the IP of devList.get(i).
	 */
	private ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
	private String[] mList = null;
	private ListView ipList;
	/**
	 * Static so PlayControlActivity can reach it as HiShareActivity.center; whoever replaces it
	 * destroys the old one first.
	 */
	public static RemoteControlCenter center = null;
	private Context mContext;
	private ObderixUpdateUtils updater = null;
	private String appName = "HiShare.apk";
	private String appVersion = "ver.json";
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		int currentapiVersion = Build.VERSION.SDK_INT;
		Log.v(TAG, "currentapiVersion: " + currentapiVersion);
		// Thread policy logs disk and network access on this thread; VM policy ends the process on
		// leaked SQLite objects.
		if (currentapiVersion > 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
					.detectDiskWrites().detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
					.penaltyLog().penaltyDeath().build());
		}

		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devices);

		// Runs the update check each time the activity is created.
		CheckUpdate();

		progressBar = (LinearLayout) findViewById(R.id.searchProgress);
		notfindhint = (LinearLayout) findViewById(R.id.notfindhint);
		searchResult = (LinearLayout) findViewById(R.id.searchResult);
		ipList = (ListView) findViewById(R.id.ipList);
		searchlogo = (ImageView) findViewById(R.id.searchlogo);
		searchlogo.setOnClickListener(OnClickListener);
		searchlogo.setBackgroundResource(R.drawable.searching);
		mback = (ImageView) findViewById(R.id.back);
		mback.setOnClickListener(OnClickListener);
		searchhint = (TextView) findViewById(R.id.searchhint);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// True when the caller wants a device picked and returned as a result instead of a new
			// screen opened.
			mResult = bundle.getBoolean("result", false);
		}
		activity = this;
		mContext = this;
	}

	/**
	 * Always returns true; a NameNotFoundException from the check is only printed.
	 */
	private boolean CheckUpdate() {
		String downPath = "https://api.update-service.example/index/update/c/Q5_HiShare";
		updater = new ObderixUpdateUtils(this, "com.obderix.hishare", downPath, appName,
				appVersion);
		try {
			updater.checkToUpdate();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		// Resets the screen to its searching state and restarts scanning; the old timer is
		// cancelled first so only one scan loop runs.
		progressBar.setVisibility(View.VISIBLE);
		searchResult.setVisibility(View.GONE);
		notfindhint.setVisibility(View.GONE);
		if (mAutoBroadcastTimer != null) {
			mAutoBroadcastTimer.cancel();
		}
		mBroadcastTask = new BroadcastTimeTask();
		mAutoBroadcastTimer = new Timer();
		// First run starts at once with a 10 s period, but message 40 from that run cancels the
		// timer.
		mAutoBroadcastTimer.schedule(mBroadcastTask, 0, 10 * 1000);

	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Stops the task so it no longer posts to a finished activity.
		if (mAutoBroadcastTimer != null) {
			mAutoBroadcastTimer.cancel();
			mAutoBroadcastTimer = null;
		}
		super.onDestroy();
	}

	public void showDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
		String enterOk = "ok";
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(enterOk, listener);
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Built with no Looper argument while the activity is constructed, so messages are handled on
	 * the main thread, where views may be changed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Posted by BroadcastTimeTask after each scan.
			case 40:
				if (mAutoBroadcastTimer != null) {
					mAutoBroadcastTimer.cancel();
					mAutoBroadcastTimer = null;
				}
				if (true == hasDevice && !mResult) {
					for (int i = 0; i < devList.size(); i++) {
						String mStr = devList.get(i).getDeviceIP();
						if (mLastIP.equals(mStr)) {
							devinfo = devList.get(i);
						}
					}

					// The static center is shared, so the old one is destroyed before it is
					// replaced.
					if (center != null) {
						center.destroy();
					}
					center = new RemoteControlCenter(devinfo);
					Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
					intent.putExtra("deviceip", devinfo.getDeviceIP());
					startActivity(intent);
					// Finishing removes the search screen from the back stack.
					activity.finish();
					break;
				}
				// Second choice: exactly one reply. Its IP is saved, so the next scan takes the
				// remembered-IP branch.
				if (1 == mList.length && !mResult) {
					devinfo = devList.get(0);
					if (center != null) {
						center.destroy();
					}
					center = new RemoteControlCenter(devinfo);

					SharedPreferences settings = getSharedPreferences(PREFS_NAME,
							Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("ip", devinfo.getDeviceIP());
					editor.commit();

					Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
					intent.putExtra("deviceip", devinfo.getDeviceIP());
					startActivity(intent);
					activity.finish();
					break;
				}

				// Reached when neither shortcut applies, which is always the case in result mode.
				progressBar.setVisibility(View.GONE);
				if (mList.length > 0) {
					searchResult.setVisibility(View.VISIBLE);
					ipList.setDivider(null);
					ipList.setCacheColorHint(0);
					ipList.setAdapter(new IpListAdapter(mList));

					searchlogo.setBackgroundResource(R.drawable.search);
				} else {
					notfindhint.setVisibility(View.VISIBLE);
				}
			default:
				break;
			}
		}
	};

	/**
	 * Handles the back image and the search logo.
	 */
	OnClickListener OnClickListener = new OnClickListener() {

		public void onClick(View v) {

			int mId = v.getId();
			switch (mId) {
			case R.id.back: {
				if (true == mResult) {
					Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
					// In result mode the caller receives code 1 with an intent that carries no
					// device IP.
					activity.setResult(1, intent);
					activity.finish();
				} else {
					activity.finish();
				}
				break;
			}
			case R.id.searchlogo: {
				// Manual rescan, with the same timer restart as onResume.
				progressBar.setVisibility(View.VISIBLE);
				searchResult.setVisibility(View.GONE);
				searchlogo.setBackgroundResource(R.drawable.searching);
				if (mAutoBroadcastTimer != null) {
					mAutoBroadcastTimer.cancel();
				}
				mBroadcastTask = new BroadcastTimeTask();
				mAutoBroadcastTimer = new Timer();
				mAutoBroadcastTimer.schedule(mBroadcastTask, 0, 10 * 1000);
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * Runs on the Timer thread and fills devList, mList, mLastIP and hasDevice before handing off
	 * to the main thread.
	 */
	public class BroadcastTimeTask extends TimerTask {
		@Override
		public void run() {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
			mLastIP = settings.getString("ip", NOTIP);
			devList.clear();
			String multicastIp = "239.255.255.100";
			int multicastPort = 2012;
			InetAddress multicastGroup = null;

			try {
				multicastGroup = InetAddress.getByName(multicastIp);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			// A new DeviceDiscovery is made for each scan, and its list is read after the wait.
			deviceDiscovery = new DeviceDiscovery();
			MulticastMessage msg = new MulticastMessage();
			// Request header: id 0, type request, reserve 0; the body is the UTF-8 bytes of
			// "getServices".
			msg.mRequestId = 0;
			msg.mType = MulticastMessage.TYPE_REQUEST;
			msg.mReserve = 0;
			try {
				msg.mBody = "getServices".getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try {
				deviceDiscovery.postRequest(multicastGroup, multicastPort, msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// give devices time to answer the multicast request
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			devList = deviceDiscovery.getDeviceList();
			mList = new String[devList.size()];
			for (int i = 0; i < devList.size(); i++) {
				mList[i] = devList.get(i).getDeviceIP();
				if (mLastIP.equals(mList[i])) {
					hasDevice = true;
				}
			}

			// Views must not be touched from the Timer thread, so the results go to mHandler.
			mHandler.sendEmptyMessage(40);
		}
	}

	/**
	 * Turns the scan's IP array into centred clickable TextViews; list position equals the index
	 * in devList.
	 */
	class IpListAdapter extends BaseAdapter {

		private String[] ipList;

		public IpListAdapter(String[] ipLs) {
			ipList = ipLs;
		}

		@Override
		public int getCount() {
			// A null array gives an empty list.
			return ipList == null ? 0 : ipList.length;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself rather than an IP.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			TextView tv;
			// Reuses a recycled row when the list supplies one.
			if (view == null) {
				tv = new TextView(HiShareActivity.this);
			} else {
				tv = (TextView) view;
			}
			tv.setText(activity.getResources().getString(R.string.search_device) + "("
					+ ipList[position] + ")");
			tv.setTextSize(26);
			tv.setHeight(58);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			tv.setClickable(true);
			tv.setBackgroundResource(R.drawable.list_item_unselected);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					if (view != null) {
						view.setBackgroundResource(R.drawable.list_item_selected);
					}
					// Relies on the adapter's array and devList coming from the same scan, in the
					// same order.
					devinfo = devList.get(position);

					if (center != null) {
						center.destroy();
					}
					center = new RemoteControlCenter(devinfo);

					SharedPreferences settings = getSharedPreferences(PREFS_NAME,
							Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Remembers this IP so the next scan can connect to it automatically.
					editor.putString("ip", devinfo.getDeviceIP());
					editor.commit();

					if (true == mResult) {
						Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
						intent.putExtra("deviceip", devinfo.getDeviceIP());
						// Result mode: returns code 0 with "deviceip" and closes; otherwise
						// SelectTypeActivity opens and this screen stays.
						activity.setResult(0, intent);
						activity.finish();
					} else {
						Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
						intent.putExtra("deviceip", devinfo.getDeviceIP());
						startActivity(intent);
					}
				}

			});
			return tv;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In result mode, the hardware back key behaves like the back image and returns code 1;
		// otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && true == mResult) {
			Intent intent = new Intent(HiShareActivity.this, SelectTypeActivity.class);
			activity.setResult(1, intent);
			activity.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
