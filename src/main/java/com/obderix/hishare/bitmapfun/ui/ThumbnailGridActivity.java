/*
 * Shows one folder's files, which a subclass fetches by the key in its extra, as a grid that first
 * shows placeholder icons. A background task builds a thumbnail for each file in turn and hands
 * each one to the UI thread. That thread stores it by path and redraws the grid. A tap opens
 * DMRChooseDialogActivity with the folder key, the position and the subclass's type. Subclasses
 * supply the file list, the extra's name, the type, the header image and how a thumbnail is made.
 */
package com.obderix.hishare.bitmapfun.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.hishare.R;
import com.obderix.hishare.activity.BaseActivity;
import com.obderix.hishare.activity.DMRChooseDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The files of one folder as thumbnails, made in the background; a tap asks for the renderer to
 * show it on.
 */
public abstract class ThumbnailGridActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private String m_key;
	/**
	 * Filled only on the UI thread, from onProgressUpdate, and read in getView, so it needs no
	 * locking.
	 */
	private final HashMap<String, Drawable> m_thumbnails = new HashMap<String, Drawable>();
	private ArrayAdapter<String> m_adapter;

	/** The folder's files, by the folder's key. */
	protected abstract ArrayList<String> getFiles(String key);

	/** The name of the extra that holds the key. */
	protected abstract String getKeyExtra();

	/** The "type" that DMRChooseDialogActivity takes: 2 video, 3 photo. */
	protected abstract int getType();

	/**
	 * The drawable resource shown as the grid's header background.
	 */
	protected abstract int getHead();

	/** The thumbnail of a file, or null. */
	protected abstract Drawable makeThumbnail(String path);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		((ImageView) findViewById(R.id.grid_image_id)).setBackgroundResource(getHead());
		m_key = getIntent().getStringExtra(getKeyExtra());
		ArrayList<String> files = getFiles(m_key);
		// The grid and the thumbnail task work from one copy of the list, so both see the same
		// paths in the same order.
		final ArrayList<String> paths = files == null ? new ArrayList<String>() : new ArrayList<String>(files);
		m_adapter = new ArrayAdapter<String>(this, R.layout.gridview_item, R.id.name, paths) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter puts the full path into the name view; it is replaced just
				// below with the file name.
				View view = super.getView(position, convertView, parent);
				String path = getItem(position);
				((TextView) view.findViewById(R.id.name)).setText(new File(path).getName());
				Drawable thumbnail = m_thumbnails.get(path);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				// Files whose thumbnail isn't ready, or couldn't be made, show the empty photo.
				if (thumbnail == null) {
					icon.setImageResource(R.drawable.empty_photo);
				} else {
					icon.setImageDrawable(thumbnail);
				}
				return view;
			}
		};
		GridView grid = (GridView) findViewById(R.id.main_directory);
		grid.setAdapter(m_adapter);
		grid.setOnItemClickListener(this);
		// makeThumbnail runs on a worker thread, one path after another, in the grid's order.
		new AsyncTask<String, Object, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				for (String path : params) {
					Drawable thumbnail = makeThumbnail(path);
					if (thumbnail != null) {
						// Only files that gave a thumbnail are reported, each as a path and
						// drawable pair.
						publishProgress(path, thumbnail);
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				m_thumbnails.put((String) values[0], (Drawable) values[1]);
				// Redraws the grid so the cell for this path picks up its new thumbnail.
				m_adapter.notifyDataSetChanged();
			}
		}.execute(paths.toArray(new String[paths.size()]));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DMRChooseDialogActivity.class);
		intent.putExtra("key", m_key);
		// The position indexes the copy made at creation; the dialog reads the scan's list under
		// the same key.
		intent.putExtra("position", position);
		intent.putExtra("type", getType());
		startActivity(intent);
	}
}
