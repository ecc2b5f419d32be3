/*
 * Shows the item the media renderer is playing and lets the user stop it or step through the
 * playlist. A dim-screen wake lock, the playlist listener and the renderer control connection are
 * held only between onResume and onPause. When the playlist reports a new item, the listener sends
 * it to the renderer and refreshes the view on the UI thread through updateItemInfo. That method
 * shows a fixed background for audio and video, or decodes an image off the main thread at the
 * configured size. Each renderer or playlist call goes through StaticValue.UPNP_PROCESSOR,
 * null-checked on every use.
 */
package com.obderix.hishare.play;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.hishare.R;
import com.obderix.hishare.activity.BaseActivity;
import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.AsyncTaskWithProgressDialog;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.artisan.TouchImageView;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor.ChangeMode;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor.PlaylistListener;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.utility.Utility;

import java.io.IOException;
import java.net.MalformedURLException;

public class NowPlayActivity extends BaseActivity {
	// 图片手势监听器
	private SwipeDetector m_swipeDetector;
	// 底部菜单
	private RendererControlView2 m_rendererControl;
	/**
	 * Root layout; it gets the swipe listener so gestures register even while the image view is
	 * hidden.
	 */
	private RelativeLayout m_content;
	// 图片正在加载图标
	private ProgressBar m_progressbar;
	private ImageView m_image_bg;
	private TouchImageView m_image;
	/**
	 * Holds the image-loading task created for the latest image item.
	 */
	private AsyncTask<String, Void, Bitmap> m_loadingImageTask;
	/**
	 * Bitmap from the last finished load; it is kept so the next load can recycle it, and it is
	 * null after a failed load.
	 */
	private Bitmap m_previousBitmap;
	// 图片正在加载对话框，目前没用到
	private ProgressDialog m_progressDialog;
	/**
	 * Keeps the screen on, possibly dimmed, while this screen is in front.
	 */
	private PowerManager.WakeLock m_serviceWakeLock;

	private TextView fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Released in every onPause and taken again in onResume.
		m_serviceWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				"Media2Share WakeLock");
		m_serviceWakeLock.acquire();

		// Views must exist before onResume runs, because it uses m_rendererControl and
		// updateItemInfo writes to these views.
		initializeComponents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!m_serviceWakeLock.isHeld()) {
			m_serviceWakeLock.acquire();
		}
		// With no processor the listener is not registered, so item changes are not followed until
		// a later resume finds one.
		if (StaticValue.UPNP_PROCESSOR != null) {
			StaticValue.UPNP_PROCESSOR.getPlaylistProcessor().addListener(
					m_playlistListener);
		}
		// The connection is made before the refresh, so updateItemInfo reads the renderer's
		// current item.
		m_rendererControl.connectToDMR();
		updateItemInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onCreate and onResume take it once between pauses
		if (m_serviceWakeLock.isHeld()) {
			m_serviceWakeLock.release();
		}
		if (StaticValue.UPNP_PROCESSOR != null) {
			StaticValue.UPNP_PROCESSOR.getPlaylistProcessor().removeListener(
					m_playlistListener);
		}
		m_rendererControl.disconnectToDMR();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// doStop does nothing when the processor or its renderer is missing.
		this.doStop();
	}

	/**
	 * The renderer call runs on the thread that delivers the callback; only the view refresh is
	 * posted to the UI thread.
	 */
	private PlaylistListener m_playlistListener = new PlaylistListener() {
		@Override
		public void onItemChanged(PlaylistItem item, ChangeMode changeMode) {
			// A null item is ignored: nothing is played and the view is not refreshed.
			if (item != null && StaticValue.UPNP_PROCESSOR != null) {
				DMRProcessor dmr = StaticValue.UPNP_PROCESSOR
						.getDMRProcessor();
				if (dmr != null) {
					dmr.setURIandPlay(item);
				}
				NowPlayActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateItemInfo();
					}

				});
			}
		}
	};

	private void initializeComponents() {
		setContentView(R.layout.nowplaying_activity_layout);
		m_rendererControl = (RendererControlView2) findViewById(R.id.rendererControlView);
		m_swipeDetector = new SwipeDetector(this);
		m_content = (RelativeLayout) findViewById(R.id.content);
		m_content.setOnTouchListener(m_swipeDetector);
		m_progressbar = (ProgressBar) findViewById(R.id.loading_icon);
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setTitle(getString(R.string.loading_image));
		m_progressDialog.setCancelable(true);
		fileName = (TextView) findViewById(R.id.file_name);
		m_image = (TouchImageView) findViewById(R.id.image);
		m_image.setDrawingCacheEnabled(false);
		// Zoom 4 matches a loaded bitmap; the error placeholder below lowers it to 1.
		m_image.setMaxZoom(4f);
		m_image.setImageResource(R.drawable.bg_music_play);
		m_image.setOnTouchListener(m_swipeDetector);
		m_image_bg = (ImageView) findViewById(R.id.image_bg);
	}

	/**
	 * 切换音频、视频、图片时的UI更新
	 */
	public void updateItemInfo() {
		DMRProcessor dmr = StaticValue.UPNP_PROCESSOR == null ? null : StaticValue.UPNP_PROCESSOR.getDMRProcessor();
		if (dmr != null) {
			PlaylistItem item = dmr.getCurrentItem();
			// With no current item the renderer is stopped and the views keep what they showed
			// before.
			if (item == null) {
				dmr.stop();
			} else {
				// set mode in seek player the same mode in item
				m_rendererControl.updateViewForContentType(item.getType());
				fileName.setText(item.getTitle());
				// Audio and video hide the zoomable image behind a static background; images hide
				// the background and load asynchronously.
				switch (item.getType()) {
				case VIDEO_LOCAL:
				case VIDEO_REMOTE:
					m_image.setVisibility(View.GONE);
					m_image_bg.setVisibility(View.VISIBLE);
					m_image_bg.setImageResource(R.drawable.bg_vedio_play);
					break;
				case AUDIO_LOCAL:
				case AUDIO_REMOTE:
					m_image.setVisibility(View.GONE);
					m_image_bg.setVisibility(View.VISIBLE);
					m_image_bg.setImageResource(R.drawable.bg_music_play);
					break;
				case IMAGE_LOCAL:
				case IMAGE_REMOTE:
					m_image_bg.setVisibility(View.GONE);
					m_loadingImageTask = new AsyncTaskWithProgressDialog<String, Void, Bitmap>(
							getString(R.string.loading_image), NowPlayActivity.this) {
						@Override
						protected void onPreExecute() {
							// The old bitmap is recycled and the image view is hidden before
							// loading, so a recycled bitmap is never left on screen.
							if (m_previousBitmap != null) {
								m_previousBitmap.recycle();
							}
							System.gc();

							m_image.setVisibility(View.GONE);
							m_progressbar.setVisibility(View.VISIBLE);

						}

						@Override
						protected Bitmap doInBackground(String... params) {
							Bitmap result = null;
							// Parameters arrive as strings in the order URL, width, height and are
							// parsed back to ints.
							String url = params[0];

							PlaylistItem item = new PlaylistItem();
							item.setUrl(url);
							Log.i("xp", "async picture url == " + url);
							Utility.checkItemURL(item);
							int width = Integer.parseInt(params[1]);
							int height = Integer.parseInt(params[2]);

							// The smaller side is the target size: width 1024 and height 768 give
							// 768.
							int setWidth = width < height ? width : height;

							// Any load failure, including running out of memory, leaves result
							// null, which onPostExecute treats as an error.
							try {
								result = Utility.getBitmapFromURL(url,
										setWidth);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}

							return result;
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							m_image.setVisibility(View.VISIBLE);
							m_progressbar.setVisibility(View.GONE);
							if (m_previousBitmap != null) {
								m_previousBitmap.recycle();
							}
							System.gc();

							m_previousBitmap = result;
							// On failure the user gets a toast and a built-in placeholder that
							// cannot be zoomed.
							if (result == null) {
								Toast.makeText(
										NowPlayActivity.this,
										R.string.image_loading_error_reduce_image_quality_in_settings_maybe_fix_this_problem,
										Toast.LENGTH_SHORT).show();
								m_image.setImageBitmap(BitmapFactory
										.decodeResource(getResources(),
												R.drawable.ic_didlobject_image_large));
								m_image.setMaxZoom(1f);
							} else {
								m_image.setImageBitmap(result);
								m_image.setMaxZoom(4f);
							}
						}

					};
					// Width and height both come from the one image-dimension setting, so the
					// target is that value.
					m_loadingImageTask.execute(item.getUrl(), String
							.valueOf(AppPreference.getImageDimension()), String
							.valueOf(AppPreference.getImageDimension()));

					break;
				// Other types keep the control mode and title set above the switch and change no
				// images.
				default:
					break;
				}
			}
		}
	}

	public void doStop() {
		if (StaticValue.UPNP_PROCESSOR != null) {
			DMRProcessor dmr = StaticValue.UPNP_PROCESSOR
					.getDMRProcessor();
			if (dmr != null) {
				dmr.stop();
			}
		}
	}

	/**
	 * Does nothing when the processor or its playlist processor is null.
	 */
	public void doNext() {
		if (StaticValue.UPNP_PROCESSOR != null) {
			PlaylistProcessor pp = StaticValue.UPNP_PROCESSOR
					.getPlaylistProcessor();
			if (pp != null) {
				pp.next();
			}
		}
	}

	/**
	 * Does nothing when the processor or its playlist processor is null.
	 */
	public void doPre() {
		if (StaticValue.UPNP_PROCESSOR != null) {
			PlaylistProcessor pp = StaticValue.UPNP_PROCESSOR
					.getPlaylistProcessor();
			if (pp != null) {
				pp.previous();
			}
		}
	}

}
