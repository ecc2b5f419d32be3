/*
 * Shows a grid of video directories, with one tile per key of the scan service's video path map.
 * Each tile has a thumbnail built from the first path in its list and is labelled with the key. On
 * create, an AsyncTask builds tiles in the background and appends them on the UI thread. The
 * activity observes StaticValue between onStart and onStop, and scan callbacks post to handlers
 * that clear or extend the adapter. Tapping a tile opens VideoGridActivity with the key under
 * "videokey". Here updateScanResult does nothing, so after the first load tiles are added one at a
 * time through updateVedio.
 */
package com.obderix.hishare.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obderix.hishare.bitmapfun.ui.VideoGridActivity;
import com.obderix.hishare.bitmapfun.util.Utils;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class VideoDirectoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, Observer{
	/**
	 * Holds the one list of tiles, which the click handler, the loader and the handlers all read
	 * or change.
	 */
	PhotoDirectoryAdapter m_deviceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		ImageView title_image=(ImageView) findViewById(R.id.grid_image_id);
		title_image.setBackgroundResource(R.drawable.vedio_head);
		GridView gv = (GridView) findViewById(R.id.main_directory);
		m_deviceAdapter = new PhotoDirectoryAdapter(this);
		gv.setAdapter(m_deviceAdapter);
		gv.setOnItemClickListener(this);
		new AsyncLoadedImage(this).execute();
		
	}

	/**
	 * The grid position indexes the adapter's list directly, so the list order must match what the
	 * grid shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, VideoGridActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videokey",
				m_deviceAdapter.photos.get(position).getDirname());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Notifies after each appended item so the tiles appear one by one.
	 */
	private void addImage(ImageItem ...value){
		for(ImageItem image:value){
			m_deviceAdapter.addPhoto(image);
			m_deviceAdapter.notifyDataSetChanged();
		}
	}

	class PhotoDirectoryAdapter extends BaseAdapter {
		private LayoutInflater m_inflater = null;
		private ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
		private Context context;

		public PhotoDirectoryAdapter(Context context) {
			this.context=context;
			m_inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}

		public void addPhoto(ImageItem photo) {
			photos.add(photo);
		}
		
		public void removeAll(){
			photos.clear();
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The position must be below the list size, because the item is read without a range
		 * check.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.gridview_item, null,
						false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag (holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				// The label is the key alone; video tiles carry no count.
				holder.name.setText(photos.get(position).getDirname());
				holder.icon
						.setImageDrawable(photos.get(position).getDrawable());
			return convertView;
		}

		private class ViewHolder {
			TextView name;
			ImageView icon;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		StaticValue.registerObserver(this);
	} 
	
	/**
	 * 界面停止时反注册观察者
	 */
	@Override
	protected void onStop() {
		super.onStop();
		StaticValue.removeObserver(this); 
	}

	@Override
	public void updatePicture(String key, ArrayList<String> photo) {
	}

	@Override
	public void updateMusic(String key) {
	}

	@Override
	public void updateVedio(String key, ArrayList<String> photo) {
		// The list must hold at least one path, since the first is read unchecked. Nothing is
		// posted when no thumbnail can be made.
		LayerDrawable lDrawable=Utils.syntheticVideo(VideoDirectoryActivity.this,photo.get(0),null,null);
		if(lDrawable!=null){
			Message msg=new Message();
			msg.obj=new ImageItem(lDrawable, key);
			// The message carries the tile to the main-thread handler, which appends it to the
			// adapter.
			msg.setTarget(handler);
			handler.sendMessage(msg);
		}
	}
	
	class AsyncLoadedImage extends
	AsyncTask<Object, ImageItem, Object> {
		private Context context;
		public AsyncLoadedImage(Context context){
			this.context=context;
		}
		/**
		 * Runs off the UI thread; thumbnails are built here and passed to the UI thread through
		 * publishProgress.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, ArrayList<String>> video = ScanService.video_pathStr_map;
			LayerDrawable lDrawable=null;
			Set<String> key_set=video.keySet();
			for(String key:key_set){
				ArrayList<String> video_path=video.get(key);
				// lDrawable is reset per key, so a key with an empty list or null first path is
				// skipped.
				lDrawable=null;
				if(video_path.size()>=1&&video_path.get(0)!=null){
					 lDrawable=Utils.syntheticVideo(context ,video_path.get(0),null,null);
				}
				if(lDrawable==null){
					continue;
				}
				publishProgress(new ImageItem(lDrawable,key));
			}
			
			return null;
		}
		@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
	
		@Override
		protected void onProgressUpdate(ImageItem... values) {
			addImage(values);
		}
		
	}
	
	/**
	 * Holds one video tile's data: the thumbnail drawable and the directory key.
	 */
	class ImageItem {
		LayerDrawable drawable;
		String dirname;

		ImageItem(LayerDrawable drawable, String dirname) {
			this.drawable = drawable;
			this.dirname = dirname;
		}

		public LayerDrawable getDrawable() {
			return drawable;
		}

		public String getDirname() {
			return dirname;
		}

	}

	/**
	 * Left empty, so a completed scan leaves the grid as built by the loader and the updateVedio
	 * callbacks.
	 */
	@Override
	public void updateScanResult() {
	}

	@Override
	public void updateStartScan() {
		updateStartScan_handler.sendEmptyMessage(1);
	}
	
	/**
	 * Built while the activity is constructed, so it is bound to that thread's looper; every
	 * message empties the grid whatever its what value.
	 */
	Handler updateStartScan_handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			m_deviceAdapter.removeAll();
			m_deviceAdapter.notifyDataSetChanged();
		}	
	};
	
	/**
	 * Treats every message as carrying an ImageItem in obj and appends it.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ImageItem values=(ImageItem) msg.obj;
			addImage(values);
		}
		
	};
	

}
