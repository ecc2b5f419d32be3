/*
 * Shows one grid cell per audio folder key known to ScanService and opens MusicGridActivity for
 * the tapped key, passed as the "musickey" extra. Keys come from audio_pathStr_map at creation and
 * later from scan notifications. While the activity is started it is registered in StaticValue as
 * an Observer, and updateMusic and updateStartScan hand their work to Handlers, so the adapter
 * only changes on the thread that created them. A scan start clears the grid, and each reported
 * key is appended once.
 */
package com.obderix.hishare.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.hishare.R;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MusicDirectoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, Observer {
    private GridView music_gridview;
    private MusicDirectoryAdapter m_deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gridview);
        ((ImageView) findViewById(R.id.grid_image_id)).setBackgroundResource(R.drawable.music_head);

        music_gridview = (GridView) findViewById(R.id.main_directory);
        m_deviceAdapter = new MusicDirectoryAdapter(this);

        // Only the map keys are used; the path lists stored as values are not read here.
        if (ScanService.audio_pathStr_map != null) {
            Set<Map.Entry<String, ArrayList<String>>> entrySet = ScanService.audio_pathStr_map.entrySet();
            Iterator<Map.Entry<String, ArrayList<String>>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<String>> entry = iterator.next();
                m_deviceAdapter.addfileName(entry.getKey().toString());
            }
        }
        music_gridview.setAdapter(m_deviceAdapter);
        music_gridview.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Intent intent = new Intent(this, MusicGridActivity.class);
        Bundle bundle = new Bundle();
        // getItem returns the folder key at that position, which the next screen receives under
        // "musickey".
        bundle.putString("musickey", m_deviceAdapter.getItem(position));
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Keeps folder keys in insertion order; addfileName keeps them unique through a linear
     * contains check, so adding "Music" twice leaves one entry.
     */
    private class MusicDirectoryAdapter extends BaseAdapter {
        private LayoutInflater m_inflater = null;
        private ArrayList<String> fileNames = new ArrayList<String>();
        private Context context;

        public MusicDirectoryAdapter(Context context) {
            this.context = context;
            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addfileName(String filename) {
            if (!fileNames.contains(filename)) {
                fileNames.add(filename);
            }
        }

        public void removeAll() {
            fileNames.clear();
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public String getItem(int position) {
            return fileNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is built on every call, but when convertView is reused it is replaced by
            // the recycled view's tag; only fresh views get new findViewById lookups.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.gridview_item, null, false);

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Guards against a position past the end of the list; in that case a recycled view
            // keeps its old text.
            if (position < fileNames.size()) {
                holder.name.setText(fileNames.get(position));
                holder.icon.setImageResource(R.drawable.icon_music_folder);
            }
            return convertView;
        }

        private class ViewHolder {

            ImageView icon;
            TextView name;

        }

    }

    /**
     * Observer registration spans onStart to onStop, so scan updates are not received while the
     * screen is hidden, and the grid is not reloaded from the map on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        StaticValue.registerObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StaticValue.removeObserver(this);
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so these
     * handlers run adapter changes on the UI thread, whichever thread calls the observer methods.
     */
    Handler updateMusic_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String addkey = (String) msg.obj;
            m_deviceAdapter.addfileName(addkey);
            // notifyDataSetChanged redraws the grid; addfileName alone does not.
            m_deviceAdapter.notifyDataSetChanged();
        }
    };
    
    Handler updateStartScan_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            m_deviceAdapter.removeAll();
            m_deviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void updateMusic(String addkey) {
        Log.i("xp", "updateMusic");
        Message msg = new Message();
        msg.obj = addkey;
        updateMusic_handler.sendMessage(msg);
    }

    @Override
    public void updateVedio(String key, ArrayList<String> vlist) {

    }

    @Override
    public void updatePicture(String key, ArrayList<String> plist) {

    }

    @Override
    public void updateScanResult() {
        
    }

    @Override
    public void updateStartScan() {
        // Clears the list through the handler; handleMessage never reads the message code 1.
        updateStartScan_handler.sendEmptyMessage(1);
    }

}
