/*
 * Shows the videos the scan filed under the "videokey" folder key as a thumbnail grid, through the
 * shared grid screen.
 */
package com.obderix.hishare.bitmapfun.ui;

import android.graphics.drawable.Drawable;

import com.obderix.hishare.R;
import com.obderix.hishare.bitmapfun.util.Utils;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;

/**
 * The videos of one folder, the "videokey" extra.
 */
public class VideoGridActivity extends ThumbnailGridActivity {

	@Override
	protected ArrayList<String> getFiles(String key) {
		return ScanService.video_pathStr_map.get(key);
	}

	@Override
	protected String getKeyExtra() {
		return "videokey";
	}

	@Override
	protected int getType() {
		// Tells the renderer chooser these are videos.
		return 2;
	}

	@Override
	protected int getHead() {
		return R.drawable.vedio_head;
	}

	@Override
	protected Drawable makeThumbnail(String path) {
		// Null sizes give the thumbnail size from the resources; a file with no readable frame
		// gives null and keeps the placeholder.
		return Utils.syntheticVideo(this, path, null, null);
	}
}
