/*
 * Shows a grid of photo directories, with one tile per key of the scan service's photo path map.
 * Each tile is drawn from the first path in its list and labelled with the key and the list's
 * size. On create, an AsyncTask walks the map in the background and hands each finished ImageItem
 * to the UI thread through publishProgress, where addImage appends it to the adapter. While the
 * activity is started, it is registered with StaticValue as an observer. Scan callbacks clear,
 * rebuild or extend the adapter's list and post messages to two handlers so the grid redraws on
 * the main thread. Tapping a tile opens ImageGridActivity with that tile's key under "pickey".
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
import com.obderix.hishare.bitmapfun.ui.ImageGridActivity;
import com.obderix.hishare.bitmapfun.util.Utils;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PhotoDirectoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, Observer {
	/**
	 * Holds the one list of tiles; the click handler, the loader and the observer callbacks all
	 * read or change it.
	 */
	PhotoDirectoryAdapter m_deviceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		ImageView title_image=(ImageView) findViewById(R.id.grid_image_id);
		title_image.setBackgroundResource(R.drawable.picture_head);
		GridView gv = (GridView) findViewById(R.id.main_directory);
		m_deviceAdapter = new PhotoDirectoryAdapter(this);
		gv.setAdapter(m_deviceAdapter);
		gv.setOnItemClickListener(this);
		// Fills the grid from whatever the map already holds; later scan results arrive through
		// the observer callbacks.
		new AsyncLoadedImage(this).execute();
	}

	/**
	 * The grid position indexes the adapter's list directly, so the list order must match what the
	 * grid shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ImageGridActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("pickey",
				m_deviceAdapter.photos.get(position).getDirname());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Called on the UI thread from onProgressUpdate or a handler; it notifies after each item so
	 * tiles appear as they arrive.
	 */
	private void addImage(ImageItem ...values){
		for(ImageItem image:values){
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
		 * When a recycled view is passed in, the holder stored as its tag is reused and the
		 * freshly made one is dropped.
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
			// A position past the end leaves the recycled view's old text and icon in place.
			// Example: key "Camera" with 12 paths shows "Camera(12)".
			if (position < photos.size()) {
				holder.name.setText(photos.get(position).getDirname()+"("+photos.get(position).getSize()+")");
				holder.icon
						.setImageDrawable(photos.get(position).getDrawable());
			}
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
		// Paired with removal in onStop, so callbacks reach this activity only between start and
		// stop.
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
		LayerDrawable lDrawable=Utils.syntheticPicture(PhotoDirectoryActivity.this,photo.get(0),null,null);
		if(lDrawable!=null){
			Message msg=new Message();
			msg.obj=new ImageItem(lDrawable, key, 1);
			msg.what=1;
			updatePicture_handler.sendMessage(msg);//更新界面回传回来的图片（后台传递过来的数据实时刷新界面）
		}
	}


	@Override
	public void updateMusic(String key) {
	}

	@Override
	public void updateVedio(String key, ArrayList<String> photo) {
	}
	
	class AsyncLoadedImage extends
	AsyncTask<Object, ImageItem, Object> {
		private Context context;
		public AsyncLoadedImage(Context context){
			this.context=context;
		}
		
		
/**
 * Runs off the UI thread; drawables are built here, and only finished items cross to the UI thread
 * through publishProgress.
 */
@Override
protected Object doInBackground(Object... params) {
	Map<String, ArrayList<String>> photo_pathStr_map = ScanService.photo_pathStr_map;
	LayerDrawable lDrawable=null;
	Set<String> key_set=photo_pathStr_map.keySet();
	for(String key:key_set){
	ArrayList<String> photo_path=photo_pathStr_map.get(key);
	// lDrawable is reset per key, so a key whose first path is null or whose list is empty is
	// skipped.
	lDrawable=null;
	if(photo_path.size()>=1&&photo_path.get(0)!=null){
		 lDrawable=Utils.syntheticPicture(context,photo_path.get(0),null,null);
	}
	if(lDrawable==null){
		continue;
	}
	// The count covers every path in the list, including any null entries after the first.
	publishProgress(new ImageItem(lDrawable,key,photo_path.size()));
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
	 * Holds one tile's data: the composite drawable, the directory key and the number of paths.
	 */
	class ImageItem {
		private LayerDrawable drawable;
		private String dirname;
		private int size;
		ImageItem(LayerDrawable drawable, String dirname,int size) {
			this.drawable = drawable;
			this.dirname = dirname;
			this.size=size;
		}

		public LayerDrawable getDrawable() {
			return drawable;
		}

		public String getDirname() {
			return dirname;
		}

		public int getSize() {
			return size;
		}
		
	}

	/**
	 * Rebuilds the whole list from the current map, adding tiles without notifying; the what=2
	 * message at the end triggers a single redraw on the handler's thread.
	 */
	@Override
	public void updateScanResult() {
		m_deviceAdapter.removeAll();
		Map<String, ArrayList<String>> photo_pathStr_map = ScanService.photo_pathStr_map;
		LayerDrawable lDrawable=null;
		Set<String> key_set=photo_pathStr_map.keySet();
		for(String key:key_set){
		ArrayList<String> photo_path=photo_pathStr_map.get(key);
		// Reset per key as in the background load, so a key with no first path is skipped.
		lDrawable=null;
		if(photo_path.size()>=1&&photo_path.get(0)!=null){
			 lDrawable=Utils.syntheticPicture(PhotoDirectoryActivity.this,photo_path.get(0),null,null);
		}
		if(lDrawable==null){
			continue;
		}
		m_deviceAdapter.addPhoto(new ImageItem(lDrawable,key,photo_path.size()));
		
		}
		
		Message msg=new Message();
		msg.what=2;
		msg.setTarget(updatePicture_handler);
		updatePicture_handler.sendMessage(msg);
	}


	@Override
	public void updateStartScan() {
		// Defers the clear to the handler, so the adapter change and redraw happen on the
		// handler's thread.
		updateStartScan_handler.sendEmptyMessage(1);
	}
	
/**
 * Built while the activity is constructed, so it is bound to that thread's looper; every message
 * empties the grid whatever its what value.
 */
Handler updateStartScan_handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			m_deviceAdapter.removeAll();
			m_deviceAdapter.notifyDataSetChanged();
		}	
	};
	
	/**
	 * what=1 carries one ImageItem to append; what=2 only redraws after updateScanResult has
	 * filled the list; other values are ignored.
	 */
	Handler updatePicture_handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ImageItem values=(ImageItem) msg.obj;
				addImage(values);
				break;

				case 2:
					m_deviceAdapter.notifyDataSetChanged();
					break;
			default:
				break;
			}
		}

		
	};

}
