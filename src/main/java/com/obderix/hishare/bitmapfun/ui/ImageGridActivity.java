/*
 * Shows the photos the scan filed under the "pickey" folder key as a thumbnail grid, through the
 * shared grid screen.
 */
package com.obderix.hishare.bitmapfun.ui;

import android.graphics.drawable.Drawable;

import com.obderix.hishare.R;
import com.obderix.hishare.bitmapfun.util.Utils;
import com.obderix.hishare.processor.upnp.ScanService;

import java.util.ArrayList;

/**
 * The images of one folder, the "pickey" extra.
 */
public class ImageGridActivity extends ThumbnailGridActivity {

	@Override
	protected ArrayList<String> getFiles(String key) {
		return ScanService.photo_pathStr_map.get(key);
	}

	@Override
	protected String getKeyExtra() {
		return "pickey";
	}

	@Override
	protected int getType() {
		// Tells the renderer chooser these are photos.
		return 3;
	}

	@Override
	protected int getHead() {
		return R.drawable.picture_head;
	}

	@Override
	protected Drawable makeThumbnail(String path) {
		// Null sizes give the thumbnail size from the resources; a photo that can't be decoded
		// gives null and keeps the placeholder.
		return Utils.syntheticPicture(this, path, null, null);
	}
}
