/*
 * Lists remote media renderers and, when one is tapped, makes it the current renderer, loads the
 * playlist for the media type and key from the launching intent, starts playback at the given
 * position, then opens NowPlayActivity and closes itself. onCreate fills the list from the
 * processor's renderer list and registers a devices listener that onDestroy removes. The listener
 * posts its adapter changes to the UI thread.
 */
package com.obderix.hishare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obderix.hishare.R;
import com.obderix.hishare.artisan.AdapterItem;
import com.obderix.hishare.artisan.CustomArrayAdapter;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.play.NowPlayActivity;
import com.obderix.hishare.processor.impl.PlaylistProcessorImpl;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.interfaces.UpnpProcessor;
import com.obderix.hishare.processor.upnp.ScanService;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class DMRChooseDialogActivity extends BaseActivity{
	private ListView m_listView;
	private CustomArrayAdapter m_adapter;
	private String key;
	private int positionExtra;
	private int typeExtra;
	private AdapterView.OnItemClickListener m_dmrClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Every adapter item wraps a Device, added either in onCreate or in onDeviceAdded.
			Device remoteDMR = (Device) m_adapter.getItem(position).getData();
			// The tapped renderer is made current before the DMR processor is fetched below.
			StaticValue.UPNP_PROCESSOR.setCurrentDMR(remoteDMR.getIdentity().getUdn());
			PlaylistProcessor playlistProcessor = new PlaylistProcessorImpl();

			DMRProcessor dmrProcessor = StaticValue.UPNP_PROCESSOR
					.getDMRProcessor();
			if (null != playlistProcessor && null != dmrProcessor) {
				// 1 = audio, 2 = video, 3 = photo
				switch (typeExtra) {
				// With the "type" extra missing, typeExtra is 0 and the default branch leaves the
				// list unset. For example, type 2 loads the video map entry for key.
				case 1:
					playlistProcessor.setList(ScanService.audio_pathStr_map.get(key));
					break;
				case 2:
					playlistProcessor.setList(ScanService.video_pathStr_map.get(key));
					break;
				case 3:
					playlistProcessor.setList(ScanService.photo_pathStr_map.get(key));
					break;
				default:
					break;
				}
				StaticValue.UPNP_PROCESSOR.setPlaylistProcessor(playlistProcessor);
				// The stored processor is read back, so the position and playback calls act on the
				// instance UPNP_PROCESSOR holds.
				playlistProcessor = StaticValue.UPNP_PROCESSOR.getPlaylistProcessor();
				playlistProcessor.setCurrentItem(
						positionExtra);

				dmrProcessor.setURIandPlay(playlistProcessor
						.getCurrentItem());

				Intent intent = new Intent();
				intent.setClass(DMRChooseDialogActivity.this, NowPlayActivity.class);
				startActivity(intent);
				// Finishing here keeps the chooser off the back stack once NowPlayActivity is
				// shown.
				DMRChooseDialogActivity.this.finish();
			}
		}
	};
	private UpnpProcessor.DevicesListener m_devicesListener = new UpnpProcessor.DevicesListener() {
		@Override
		public void onDMSChanged() {

		}

		@Override
		public void onDMRChanged() {
		}

		@Override
		public void onDeviceRemoved(final Device device) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Removal only works if AdapterItem equality matches a wrapper built earlier
					// around the same device.
					m_adapter.remove(new AdapterItem(device));
				}
			});
		}

		@Override
		public void onDeviceAdded(final Device device) {
			if (device instanceof RemoteDevice) {
				// Only remote devices whose type is MediaRenderer are added here.
				if(device.getType().getType().equals("MediaRenderer")){
					runOnUiThread(new Runnable() {
						public void run() {
							// onCreate's copy may already hold it
							if (m_adapter.getPosition(new AdapterItem(device)) < 0) {
								m_adapter.add(new AdapterItem(device));
							}
						}
					});
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmrlist_activity_layout);
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		// A missing "position" extra falls back to item 1 and a missing "type" extra to 0.
		positionExtra = intent.getIntExtra("position", 1);
		typeExtra = intent.getIntExtra("type", 0);
		m_listView = (ListView) findViewById(R.id.listView);
		m_adapter = new CustomArrayAdapter(this, 0);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(m_dmrClickListener);
		// The listener is registered before the current list is copied, so a device can arrive
		// both ways. The position check in onDeviceAdded keeps it from being listed twice.
		StaticValue.UPNP_PROCESSOR.addDevicesListener(m_devicesListener);
		for (Device remoteDevice : StaticValue.UPNP_PROCESSOR.getDMRList()) {
			if (remoteDevice instanceof RemoteDevice) {
				m_adapter.add(new AdapterItem(remoteDevice));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (StaticValue.UPNP_PROCESSOR != null) {
			StaticValue.UPNP_PROCESSOR.removeDevicesListener(m_devicesListener);
		}
	}

	public void onRefreshClick(View view) {
		if (StaticValue.UPNP_PROCESSOR != null) {
			StaticValue.UPNP_PROCESSOR.refreshDevicesList();
		}
	}

	public void onCloseClick(View view) {
		finish();
	}
}
