/*
 * Lists the audio files that the media scan filed under one folder key and shows each by its file
 * name with a music icon. A tap opens DMRChooseDialogActivity with the folder key, the tapped
 * position and type 1, which the dialog uses to pick the track and the renderer.
 */
package com.obderix.hishare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.hishare.R;
import com.obderix.hishare.processor.upnp.ScanService;

import java.io.File;
import java.util.ArrayList;

/**
 * The tracks of one music folder, the "musickey" extra; a tap asks for the renderer to play it on.
 */
public class MusicGridActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private String m_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		((ImageView) findViewById(R.id.grid_image_id)).setBackgroundResource(R.drawable.music_head);
		m_key = getIntent().getStringExtra("musickey");
		// A key the scan has no entry for gives null, and an empty grid is shown in its place.
		ArrayList<String> tracks = ScanService.audio_pathStr_map.get(m_key);
		GridView grid = (GridView) findViewById(R.id.main_directory);
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.gridview_item, R.id.name,
				tracks == null ? new ArrayList<String>() : tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter puts the full path into the name view; the next line replaces
				// it with just the file name.
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(R.id.name)).setText(new File(getItem(position)).getName());
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_music_icon);
				return view;
			}
		});
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog looks the track up again from the folder key and this position, so the grid's
		// order must match the scan's list for that key.
		Intent intent = new Intent(this, DMRChooseDialogActivity.class);
		intent.putExtra("key", m_key);
		intent.putExtra("position", position);
		intent.putExtra("type", 1);
		startActivity(intent);
	}
}
