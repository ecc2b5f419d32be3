/*
 * Lets the user pick a network media renderer and sends it one item handed over by another app.
 * onCreate swaps a fresh UpnpProcessorImpl into the global StaticValue.UPNP_PROCESSOR, starts
 * discovery, and turns the incoming VIEW or SEND intent into m_playToURI. Once the UPnP service
 * reports that it has started, renderers fill the list, and later ones arrive or leave through
 * m_devicesListener. Tapping a renderer makes it current, builds a playlist item from m_playToURI
 * and opens NowPlayActivity. onDestroy stops the renderer processor, detaches the listeners and
 * puts the saved processor back.
 */
package com.obderix.hishare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obderix.hishare.R;
import com.obderix.hishare.artisan.AdapterItem;
import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.CustomArrayAdapter;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.play.NowPlayActivity;
import com.obderix.hishare.processor.impl.PlaylistProcessorImpl;
import com.obderix.hishare.processor.impl.UpnpProcessorImpl;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.interfaces.UpnpProcessor;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.processor.upnp.ScanService;
import com.obderix.hishare.utility.Utility;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.support.model.DIDLObject;

import java.util.Collection;

public class DMRListActivity extends Activity
{
    /**
     * Rows wrap discovered renderer devices; they are filled from onStartComplete and from the
     * device listener callbacks.
     */
    private CustomArrayAdapter m_adapter;
    private ListView m_listView;
    /**
     * Holds either a file path read from a media store DATA column, a decoded data string, or a
     * "v" parameter taken from shared text; it stays empty when the intent matches no branch, and
     * a renderer tap then resolves that empty value.
     */
    private String m_playToURI = "";//从其他程序发送过来的视频播放
    private UpnpProcessor m_appProcessor;// the app's own, when it runs: back in place on leaving

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dmrlist_activity_layout);

        AppPreference.PREF = PreferenceManager.getDefaultSharedPreferences(this);

        // The previous global processor is kept before it is replaced, because every method here
        // reaches the processor only through StaticValue and onDestroy restores this saved one.
        m_appProcessor = StaticValue.UPNP_PROCESSOR;
        StaticValue.UPNP_PROCESSOR = new UpnpProcessorImpl(this);

        // The system listener is attached before binding, so it is in place for the start
        // callbacks; the devices listener is only added later, inside onStartComplete.
        StaticValue.UPNP_PROCESSOR.addSystemListener(systemListener);

        StaticValue.UPNP_PROCESSOR.bindUpnpService();

        startService(new Intent(this, ScanService.class));

        Utility.urlMap.clear();
        m_listView = (ListView)findViewById(R.id.listView);

        m_adapter = new CustomArrayAdapter(this, 0);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(m_dmrClickListener);
        
        // All intent parsing sits in this try: a null type, missing extra or null cursor throws,
        // and the catch shows the cannot-play dialog, whose OK button closes the activity.
        try
        {
        	//其他要用到接口接收
        	 Intent _Intent = getIntent();
        	Log.i("xp", "intent action1 ==" + _Intent.getAction());
        	 Log.i("xp", "intent type1 ==" + _Intent.getType());
        	 Log.i("xp", "intent DataString1 ==" + _Intent.getDataString());
        	 
        	if(null!=_Intent)
        	{
	        	// VIEW intents carry the item as their data: content URIs are looked up in the
	        	// media store by MIME family, and anything else is sliced as a path.
	        	if(Intent.ACTION_VIEW.equals(_Intent.getAction())) 
	        	{
					if(_Intent.getDataString().startsWith("content://"))
	        		{
		            	// The MIME prefix picks which MediaStore table's DATA column is queried; a
		            	// type other than video, image or audio leaves m_playToURI empty.
		            	if(_Intent.getType().startsWith("video"))
		            	{
		            		String[] proj = { MediaStore.Video.Media.DATA };  
		            		Cursor actualimagecursor = getContentResolver()
		            				.query(_Intent.getData(), proj,null, null, null);
		            		
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		            		// Only the first row is read; an empty result makes getString throw
		            		// into the catch below.
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();

		            	}
		            	else if(_Intent.getType().startsWith("image"))
		            	{
		            		String[] proj2 = { MediaStore.Images.Media.DATA };
		            		Cursor actualimagecursor = getContentResolver()
		            				.query(_Intent.getData(), proj2,null, null, null);
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();
		            	}
		            	else if(_Intent.getType().startsWith("audio"))
		            	{
		            		String[] proj3 = { MediaStore.Audio.Media.DATA };
		            		Cursor actualimagecursor = getContentResolver()
		            				.query(_Intent.getData(), proj3,null, null, null);
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();
		            	}
	        		}else
	        		{
	        			m_playToURI = Uri.decode(_Intent.getDataString().substring(7));
	        		}
	        	}
	    	else if (Intent.ACTION_SEND.equals(_Intent.getAction()))
	    	{
	    		// Shared plain text is parsed as a URI, and its "v" query parameter is kept as the
	    		// item reference.
	    		if (_Intent.getType().equals("text/plain"))
	    		{
	    			m_playToURI = Uri.parse(_Intent.getExtras().get(Intent.EXTRA_TEXT).toString()).getQueryParameter("v");
	    			if (m_playToURI==null || m_playToURI.isEmpty()){
	    				// As a fallback, the encoded fragment is searched for "v=" and the 11
	    				// characters after it are taken; indexOf gives -1 when it is absent, so
	    				// start becomes 1 and the start>=2 check skips the slice. For the fragment
	    				// "a&v=abcdefghijk", indexOf is 2, start is 4 and the slice runs from 4 to
	    				// 15.
	    				String v_encodedFragment = Uri.parse(_Intent.getExtras().get(Intent.EXTRA_TEXT).toString()).getEncodedFragment();
	    				int start = v_encodedFragment.indexOf("v=")+2;
	    				if (start>=2)
	    					m_playToURI = v_encodedFragment.substring(start, start+11);
	    			}
	    			// With no reference found, the cannot-play dialog appears; the list and UPnP
	    			// setup above have already run behind it.
	    			if (m_playToURI==null || m_playToURI.isEmpty()){
	    				closeActivity();
	    			}
	    		}
	    		else
	    		{
	            	// Other SEND types carry the item as an EXTRA_STREAM URI, resolved like the
	            	// VIEW case but from this URI instead of the intent data.
	            	Uri uri_media = (Uri)_Intent.getExtras().get(Intent.EXTRA_STREAM);
	    			if(uri_media.toString().startsWith("content://"))
	        		{
		            	if(_Intent.getType().startsWith("video"))
		            	{
		            		String[] proj = { MediaStore.Video.Media.DATA };  
		            		Cursor actualimagecursor = getContentResolver().query(uri_media, proj,null, null, null);
		            		
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();

		            	}
		            	else if(_Intent.getType().startsWith("image"))
		            	{
		            		String[] proj2 = { MediaStore.Images.Media.DATA };
		            		Cursor actualimagecursor = getContentResolver().query(uri_media, proj2,null, null, null);
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();
		            	}
		            	else if(_Intent.getType().startsWith("audio"))
		            	{
		            		String[] proj3 = { MediaStore.Audio.Media.DATA };
		            		Cursor actualimagecursor = getContentResolver().query(uri_media, proj3,null, null, null);
		            		int actual_image_column_index = actualimagecursor
		            				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		            		actualimagecursor.moveToFirst();
		            		m_playToURI = actualimagecursor.getString(actual_image_column_index);
		            		actualimagecursor.close();
		            	}
	        		}else
	        		{
	        			// A non-content stream URI uses its path part directly, without the
	        			// seven-character slicing of the VIEW branch.
	        			Uri uri = (Uri)_Intent.getExtras().get(Intent.EXTRA_STREAM);
	        			m_playToURI = uri.getPath();
	        		}
	    		}
	        	
	    	}
        }
        	
        }catch(Exception e)
        {
        	e.printStackTrace();
        	
        	new AlertDialog.Builder(this).setMessage(R.string.sorry_this_item_cannot_be_played_).setTitle(
					R.string.cannot_play_item).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).create().show();
        }

    }

    @Override
    protected void onDestroy()
    {
        // Teardown runs against this activity's own processor: the renderer processor is stopped
        // and both listeners are removed before unbinding, and only then is the saved processor
        // restored, so none of these calls reach the app's processor.
        super.onDestroy();

        DMRProcessor v_processor = StaticValue.UPNP_PROCESSOR.getDMRProcessor();

        // A renderer processor may not exist, so the stop call is guarded.
        if (v_processor != null)
        {
            v_processor.stop();
        }
        // Removal is attempted even when onStartComplete never registered this listener.
        StaticValue.UPNP_PROCESSOR.removeDevicesListener(m_devicesListener);
        StaticValue.UPNP_PROCESSOR.removeSystemListener(systemListener);
        StaticValue.UPNP_PROCESSOR.unbindUpnpService();
        StaticValue.UPNP_PROCESSOR = m_appProcessor;
    }

    /**
     * Has the View-parameter signature of a layout onClick handler; it asks the installed
     * processor to rediscover devices and does nothing when none is set.
     */
    public void onRefreshClick(View view)
    {
    	Log.i("xp", "onRefreshClick======");
        if (StaticValue.UPNP_PROCESSOR != null)
        {
            StaticValue.UPNP_PROCESSOR.refreshDevicesList();
        }
    }

    public void onCloseClick(View view)
    {
    	Log.i("xp", "onCloseClick======");
    	finish();
    }


    /**
     * Selects the tapped renderer by its UDN, then turns m_playToURI into a DIDL object through
     * ScanService. A null result shows the cannot-play dialog; otherwise a new playlist processor
     * is installed, the item is sent to the renderer and NowPlayActivity opens.
     */
    private AdapterView.OnItemClickListener m_dmrClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            org.teleal.cling.model.meta.Device device = (org.teleal.cling.model.meta.Device)m_adapter.getItem(position).getData();

            StaticValue.UPNP_PROCESSOR.setCurrentDMR(device.getIdentity().getUdn());

            PlaylistProcessor v_playlistProcessor = new PlaylistProcessorImpl();
            DMRProcessor v_dmrProcessor = StaticValue.UPNP_PROCESSOR.getDMRProcessor();

            if (v_playlistProcessor != null && v_dmrProcessor != null)
            {
            	Log.e("xp", "m_dmrClickListener m_playToURI == " + m_playToURI);
            	

            	DIDLObject v_object = ScanService.getDIDLObjectInstanceFromPath(m_playToURI);

            	
            	if(v_object == null)
            	{
            		Log.e("xp", "m_dmrClickListener  object == null");
            		closeActivity();
            	}else
            	{
            		Log.e("xp", "m_dmrClickListener  object != null");
            		StaticValue.UPNP_PROCESSOR.setPlaylistProcessor(v_playlistProcessor);
            		PlaylistItem v_item = PlaylistItem.createFromDLDIObject(v_object);
            		v_dmrProcessor.setURIandPlay(v_item);
            		Intent v_intent = new Intent();
                    v_intent.setClass(DMRListActivity.this, NowPlayActivity.class);

                    startActivity(v_intent);
            	}
            }
        }
    };

    /**
     * Registered only from onStartComplete; adapter edits are posted through runOnUiThread because
     * the adapter backs the ListView.
     */
    private UpnpProcessor.DevicesListener m_devicesListener = new UpnpProcessor.DevicesListener()
    {
        public void onDeviceRemoved(final org.teleal.cling.model.meta.Device device)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    m_adapter.remove(new AdapterItem(device));
                }
            });
        }

        public void onDeviceAdded(final org.teleal.cling.model.meta.Device device)
        {
            // Only remote devices whose device type is MediaRenderer are listed; local devices and
            // other types are ignored.
            if (device instanceof RemoteDevice && device.getType().getType().equals("MediaRenderer"))
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        m_adapter.add(new AdapterItem(device));
                    }
                });
            }
        }

		// Changes to the current source or renderer are not tracked by this screen.
		@Override
		public void onDMSChanged() {
			
		}

		@Override
		public void onDMRChanged() {
			
		}

    };

    private UpnpProcessor.SystemListener systemListener = new UpnpProcessor.SystemListener()
    {

        @Override
        public void onStartComplete()
        {
            // The devices listener is registered only here, after start, and the renderers already
            // known are then copied in; onDestroy removes the listener either way.
            StaticValue.UPNP_PROCESSOR.addDevicesListener(m_devicesListener);

            Collection<org.teleal.cling.model.meta.Device> dmrlist = StaticValue.UPNP_PROCESSOR.getDMRList();

            // Only the RemoteDevice check is made here; unlike onDeviceAdded, no device type is
            // compared.
            for (org.teleal.cling.model.meta.Device device : dmrlist)
            {
                if (device instanceof RemoteDevice)
                {
                    m_adapter.add(new AdapterItem(device));
                }
            }
        }

        @Override
        public void onStartFailed()
        {
            // The dialog is not cancelable, so the only way out is OK, which finishes the
            // activity.
            AlertDialog dialog = new AlertDialog.Builder(DMRListActivity.this).setMessage(
                    R.string.cannot_start_upnp_service_please_try_again_later).setTitle(R.string.upnp_service_info)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).setCancelable(false).create();
            dialog.show();
        }

        // Any network or router event ends this screen instead of refreshing the list.
        @Override
        public void onNetworkChanged()
        {
            finish();
        }

        @Override
        public void onRouterError(String cause)
        {
            finish();
        }

        @Override
        public void onRouterEnabledEvent()
        {
            finish();
        }

        @Override
        public void onRouterDisabledEvent()
        {
            finish();
        }

    };

    /**
     * Shows the cannot-play dialog; the activity stays open until OK is pressed, which is when
     * finish runs.
     */
    private void closeActivity(){//视频不存在等不能播放的情况出现时 提示并关闭activity
    	new AlertDialog.Builder(this).setMessage(R.string.sorry_this_item_cannot_be_played_).setTitle(
                R.string.cannot_play_item).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).create().show();
    }
}
