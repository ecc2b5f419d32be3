package com.obderix.hishare.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.obderix.hishare.R;

/**
 * Builds folder tiles: the folder's frame with a picture of its first photo or video over it.
 */
public class Utils {

	/**
	 * @param x
	 *            the picture's width in pixels, or null for the thumbnail size
	 * @param y
	 *            its height in pixels, or null for the thumbnail size
	 * @return the tile, or null when the photo can't be decoded
	 */
	public static LayerDrawable syntheticPicture(Context context, String path, Integer x, Integer y) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file that isn't an image has no size.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int size = thumbnailSize(context);
		options.inSampleSize = 1;
		// Doubles the sample size while the shorter side still stays at or above the thumbnail
		// size. For example, 4000x3000 at size 200: 1500, 750 and 375 pass, 187 fails, so the
		// sample is 8 and the decode is 500x375.
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return tile(context, BitmapFactory.decodeFile(path, options), x, y);
	}

	/**
	 * @return the tile of a frame of the video, or null when no frame can be had
	 */
	public static LayerDrawable syntheticVideo(Context context, String path, Integer x, Integer y) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame = null;
		try {
			retriever.setDataSource(path);
			// This frame may be null.
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			// not a video that the platform can read
		} finally {
			try {
				// Released on every path, including a failed setDataSource.
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
		return tile(context, frame, x, y);
	}

	private static int thumbnailSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
	}

	private static LayerDrawable tile(Context context, Bitmap picture, Integer x, Integer y) {
		if (picture == null) {
			return null;
		}
		Resources res = context.getResources();
		int width = x == null ? thumbnailSize(context) : x;
		int height = y == null ? thumbnailSize(context) : y;
		// Crops the centre to fill width by height.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(picture, width, height);
		int inset = res.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		// The frame is layer 0, under the picture.
		LayerDrawable layers = new LayerDrawable(new Drawable[] { res.getDrawable(R.drawable.folder_frame),
				new BitmapDrawable(res, thumbnail) });
		// The picture is inset by the spacing on every side, so the frame shows around it.
		layers.setLayerInset(1, inset, inset, inset, inset);
		return layers;
	}
}
