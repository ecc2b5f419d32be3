/*
 * Remote-controls playback of a list of items on the connected device. The "type", "index" and
 * "list" extras pick the media kind and the starting item. Each item's URL points at this phone's
 * own IPv4 address and HTTPServer.PORT, followed by the item's data path. That URL is sent through
 * the RemoteMedia of HiShareActivity's static center, so the center must exist before this
 * activity starts. Previous and next wrap around the list, and key code 158 is sent before each
 * play and when the activity is destroyed.
 */
package com.obderix.hishare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.hishare.http.HTTPServer;
import com.selnelor.multiscreen.protocol.remote.RemoteMedia;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class PlayControlActivity extends Activity {
	private String TAG = "PlayControlActivity";
	private Context mContext = null;
	private ImageView mImageView = null;
	private ImageButton mNext = null;
	private ImageButton mPrevious = null;
	private TextView mtitle = null;
	/**
	 * Raw list of ListItemInfo from the "list" extra.
	 */
	ArrayList mListInfo = null;
	/**
	 * 0, 1 or 2 from the "type" extra; it selects both the drawable and the media type.
	 */
	private int mtype = 0;
	private int mindex = 0;
	private RemoteMedia media;
	/**
	 * Values passed to playMedia as the media type.
	 */
	public static final int MEDIA_TYPE_VEDIO = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;
	public static final int MEDIA_TYPE_IMAGE = 3;
	private String deviceip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playcontrol);

		mImageView = (ImageView) findViewById(R.id.imageid);

		mNext = (ImageButton) findViewById(R.id.next_btn);
		mNext.setOnClickListener(listener);

		mPrevious = (ImageButton) findViewById(R.id.pre_btn);
		mPrevious.setOnClickListener(listener);
		
		mtitle = (TextView) findViewById(R.id.title);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras, mtype and mindex stay 0.
			mtype = bundle.getInt("type");
			mindex = bundle.getInt("index");
			deviceip = bundle.getString("deviceip");
			mListInfo = (ArrayList)bundle.getSerializable("list");
		}
		setImageViewBgbyType(mImageView, mtype);

		media = HiShareActivity.center.getRemoteMedia();
		// Must be set before playItem, whose error Toast uses it.
		mContext = this;
		playItem(mindex);
	}
	
	@Override
	protected void onDestroy()
	{
		HiShareActivity.center.getRemoteKeyboard().remoteSendDownAndUpKeyCode(158);
		super.onDestroy();
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.pre_btn:
				mindex--;
				// Wraps around: with 3 items, previous from index 0 gives 2, and next from 2 gives
				// 0.
				if (mindex < 0) {
					mindex = mListInfo.size() - 1;
				}
				
				playItem(mindex);

				break;
			case R.id.next_btn:
				mindex++;
				if (mindex >= mListInfo.size()) {
					mindex = 0;
				}
				
				playItem(mindex);
				break;
			}
		}
	};
	
	void playItem(int index)
	{
		ListItemInfo info = (ListItemInfo) mListInfo.get(index);

		mtitle.setText(info.title);

		String ip= getLocalIpAddress();
		String url = "http://"+ ip + ":" + HTTPServer.PORT + info.data;
		
		String urlUTF8=urlEncoder(url);
		
		// A null ip would appear as the text "null" inside the URL, so it is the ip check that
		// catches a missing address.
		if (null == urlUTF8 || null == ip) {
			Toast.makeText(mContext, R.string.urlerror, Toast.LENGTH_SHORT).show();
		} else {
			// Sends key 158 and blocks this thread for half a second before the play request.
			HiShareActivity.center.getRemoteKeyboard().remoteSendDownAndUpKeyCode(158);    
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			media.playMedia(getMediaType(), urlUTF8);
			Log.v(TAG,"urlUTF8  "+urlUTF8);
		}		
	}

	/**
	 * Maps mtype 0, 1 and 2 to 1, 2 and 3; any other value gives 0.
	 */
	protected int getMediaType() {
		int mediaType = 0;
		switch (mtype) {
		case 0: {
			mediaType = MEDIA_TYPE_VEDIO;
			break;
		}
		case 1: {
			mediaType = MEDIA_TYPE_AUDIO;
			break;
		}
		case 2: {
			mediaType = MEDIA_TYPE_IMAGE;
			break;
		}
		}
		return mediaType;
	}

	/**
	 * A null view is ignored; unknown types fall back to the audio drawable.
	 */
	protected void setImageViewBgbyType(ImageView v, int type) {
		if (v != null) {
			int mId;
			switch (type) {
			case 0:
				mId = R.drawable.video;
				break;
			case 1:
				mId = R.drawable.audio;
				break;
			case 2:
				mId = R.drawable.pic;
				break;
			default:
				mId = R.drawable.audio;
				break;
			}
			v.setBackgroundResource(mId);
		}
	}
	
	public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, or null
            // if there is none or a SocketException occurs.
            List<NetworkInterface> nilist =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (int i = 0; i < nilist.size(); i++) {
                NetworkInterface ni = nilist.get(i);
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (int j = 0; j < ialist.size(); j++) {
                    InetAddress address = ialist.get(j);
                    if (!address.isLoopbackAddress()) {
                        String ipv4 = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipv4)) {
                            return ipv4;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }
	
	// Spaces become %20 and characters beyond ASCII are percent-encoded as UTF-8
	private String urlEncoder(String url){
		// Stays null for an empty url, so "" encodes to null; other ASCII characters such as ? & %
		// pass through unchanged.
		String urltoUTF8=null;
		
		for (int i=0;i<url.length();i++) {
			String mStrUTF8 = null;
			char mchar=url.charAt(i);
			if (' '==mchar) {
				mStrUTF8="%20";
			}
			else if (mchar>127) {
				String s=Character.toString(mchar);
				try {
					// 'é' becomes "%C3%A9", its two UTF-8 bytes.
					mStrUTF8 = URLEncoder.encode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
			}
			else{
				mStrUTF8 = Character.toString(mchar);
			}
			if (urltoUTF8==null) {
				urltoUTF8=mStrUTF8;
			}
			else{
				urltoUTF8=urltoUTF8+mStrUTF8;
			}
		}
		
		return urltoUTF8;
	}
}
