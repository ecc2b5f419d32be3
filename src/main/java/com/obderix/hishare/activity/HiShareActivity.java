/*
 * Home screen offering music, picture and video buttons; each records the chosen kind in the
 * static m_mediatype and opens the matching directory activity. onCreate runs an update check
 * first. The back key uses a two-second window kept in the static isQuit flag, and a new intent
 * carrying exitFlag 1 finishes the screen.
 */
package com.obderix.hishare.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obderix.hishare.R;
import com.obderix.hishare.utility.ObderixUpdateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class HiShareActivity extends BaseActivity
{
	private ImageView btn_music, btn_picture, btn_vedio;
	/**
	 * Static, so other screens can read the last kind chosen here: "audio", "picture" or "video".
	 */
	public static String m_mediatype = "";

	Timer timer = new Timer();     
	/**
	 * Static flag shared by every instance; true means a back press happened within the last two
	 * seconds.
	 */
	private static Boolean isQuit = false;

	private View.OnClickListener onclickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			switch (v.getId())
			{
			case R.id.btn_music_id:
				m_mediatype = "audio";
				intent.setClass(HiShareActivity.this, MusicDirectoryActivity.class);
				break;
			case R.id.btn_picture_id:
				m_mediatype = "picture";
				intent.setClass(HiShareActivity.this, PhotoDirectoryActivity.class);
				break;
			case R.id.btn_vedio_id:
				m_mediatype = "video";
				intent.setClass(HiShareActivity.this, VideoDirectoryActivity.class);
				break;
			default:
				break;
			}
			HiShareActivity.this.startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hishare_activity_layout);

		CheckUpdate();

		btn_music = (ImageView) findViewById(R.id.btn_music_id);
		btn_music.setOnClickListener(onclickListener);

		btn_picture = (ImageView) findViewById(R.id.btn_picture_id);
		btn_picture.setOnClickListener(onclickListener);

		btn_vedio = (ImageView) findViewById(R.id.btn_vedio_id);
		btn_vedio.setOnClickListener(onclickListener);
	}

	private boolean CheckUpdate()
	{
		String downPath = "https://updates.example/app";
		ObderixUpdateUtils updater = new ObderixUpdateUtils(this, "com.obderix.hishare", downPath, "HiShare.apk",
				"ver.json");
		try
		{
			updater.checkToUpdate();
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Always returns true; a NameNotFoundException from the check is only printed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK ) { 
			// The first press shows the exit toast and schedules isQuit to reset after 2000 ms; a
			// second press inside that window goes to UtilMethod.confirmExit.
			if (!isQuit) {
				isQuit = true;
				Toast.makeText(getBaseContext(), getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();     
				TimerTask task = new TimerTask(){     
					@Override     
					public void run() {     
						isQuit = false;     
					}
				};
				timer.schedule(task, 2000);
			}else {
				UtilMethod.confirmExit(HiShareActivity.this);
			}

		}
		return false;

	}
	@Override
	protected void onDestroy() {
		timer.cancel();
		isQuit = false;// what the cancelled task would have done
		super.onDestroy();
	}

	/*接收到exit按钮发送的intent关闭*/
	@Override
	protected void onNewIntent(Intent intent) {
		// A missing extra reads as 0, so only an explicit 1 closes the screen.
		int exit = intent.getIntExtra("exitFlag", 0);
		if (exit==1) {
			finish();
		}
		super.onNewIntent(intent);
	}
}
