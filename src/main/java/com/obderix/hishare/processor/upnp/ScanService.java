/*
 * Scans device storage for audio, video and image files on a background thread, hands the results
 * to registered observers, and turns a single file path into a DLNA item for serving. On creation
 * the service builds its extension lists, then starts one scan thread. That thread tells observers
 * the scan started, clears the three static path maps, and walks the internal card (if mounted)
 * and then /mnt/sdcard2/. Each media file large enough is filed under its top-level folder, and
 * the first file of a new folder triggers an observer update. At the end the photo lists are
 * sorted newest first and observers get a finish update; the maps, the extra MIME map and the
 * observer list are static, so other code reads them directly.
 */
package com.obderix.hishare.processor.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obderix.hishare.activity.UtilMethod;
import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.http.HTTPRequestHandler;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.observer.Subject;
import com.obderix.hishare.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

/**
 * 
 * 媒体库扫描服务
 */
public class ScanService extends Service implements Subject {

	/**
	 * Fallback MIME types keyed by lowercase extension without the dot, filled in scanMedia;
	 * getDIDLObjectInstanceFromPath consults it only when MimeTypeMap has no entry, so it depends
	 * on onCreate having run first.
	 */
	public static Map<String, String> extra_minetype_Map = null;

	// 存放图片路径集合
	public static HashMap<String, ArrayList<String>> photo_pathStr_map;
	// 存放视频路径集合
	public static HashMap<String, ArrayList<String>> video_pathStr_map;
	// 存放音频路径集合
	public static HashMap<String, ArrayList<String>> audio_pathStr_map;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; results leave through the static maps and the observer list.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("xp", "服务开始");
		// scanMedia must run before scan, because the scan thread uses the extension lists and
		// clears the maps that scanMedia creates.
		scanMedia(this);
		scan();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// The system may restart the service after killing it, which runs onCreate and a fresh
		// scan again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("xp", "服务销毁");
		// Emptying the static maps here means readers see no media once the service is gone,
		// rather than a stale listing.
		removeAllContent();
	}

	/**
	 * 初始化扫描条件
	 * 
	 * @param context
	 */
	private void scanMedia(Context context) {

		extra_minetype_Map = new HashMap<String, String>();
		extra_minetype_Map.put("flv", "video/x-flv");
		extra_minetype_Map.put("rmvb", "video/vnd.rn-realvideo");
		extra_minetype_Map.put("wmv", "video/x-ms-wmv");

		music_minetype_List = new ArrayList<String>();
		video_minetype_List = new ArrayList<String>();
		image_minetype_List = new ArrayList<String>();

		// Extensions are stored lowercase without the dot, the same form insertFileToLibrary
		// derives from a file name, so List.contains matches directly.
		String[] music_ext_array = "mp3;wma;midi;wav;mid;midi".split(";");
		for (String music_ext : music_ext_array) {
			if (!music_ext.trim().isEmpty()) {
				music_minetype_List.add(music_ext);
			}
		}
		String[] video_ext_array = "mp4;flv;mpg;avi;mkv;m4v;3gp;rmvb;wmv"
				.split(";");
		for (String video_ext : video_ext_array) {
			if (!video_ext.trim().isEmpty()) {
				video_minetype_List.add(video_ext);
			}
		}
		String[] image_ext_array = "jpeg;jpg;png;gif;bmp;gif".split(";");
		for (String image_ext : image_ext_array) {
			if (!image_ext.trim().isEmpty()) {
				image_minetype_List.add(image_ext);
			}
		}

		// New map instances each time the service is created; the scan thread fills them, and
		// these instances are also the objects locked on.
		photo_pathStr_map = new HashMap<String, ArrayList<String>>();
		video_pathStr_map = new HashMap<String, ArrayList<String>>();
		audio_pathStr_map = new HashMap<String, ArrayList<String>>();

	}

	/**
	 * 开启一个线程扫描
	 */
	private void scan() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				    Log.i("xp","开始扫描");
					// Observers hear of the start before the maps are cleared, then each root is
					// walked in turn.
					startScan();
					// 移除之前的内容
					removeAllContent();
					// 先判断内置sd卡是否被挂载
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						String path = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						Log.i("xp",
								"scan path Environment.getExternalStorageDirectory().getAbsolutePath()=="
										+ Environment
												.getExternalStorageDirectory()
												.getAbsolutePath());
						File file = new File(path);
						if (file.exists()) {
							// rootSegments is reset before each root because insertFileToLibrary
							// derives its group key from it; /storage/emulated/0 gives 4, and
							// /mnt/sdcard2/ gives 3 since File drops the trailing slash.
							rootSegments = file.getAbsolutePath().split("/").length;
							scanFile(file);
						}
					}
					// 判断外置sd卡是否存在
					String sdcard2path = "/mnt/sdcard2/";
					File file2 = new File(sdcard2path);
					if (file2.exists()) {
						rootSegments = file2.getAbsolutePath().split("/").length;
						scanFile(file2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even after an exception, so observers get the finish update when the
					// walk fails too; only photo lists are sorted, under the same lock that
					// insertFileToLibrary and removeAllContent take.
					synchronized (photo_pathStr_map) {
						Iterator<String> it2 = photo_pathStr_map.keySet()
								.iterator();
						while (it2.hasNext()) {
							String key = it2.next();
							Collections.sort(photo_pathStr_map.get(key),
									new ModifiedTimeComparator());
						}
					}
					scanfinish();
					Log.i("xp", "扫描完成");
				}
			}
		}).start();
	}

	/**
	 * 清除HashMap中之前存放的内容
	 */
	private void removeAllContent() {
		synchronized (photo_pathStr_map) {
			photo_pathStr_map.clear();
		}
		synchronized (video_pathStr_map) {
			video_pathStr_map.clear();
		}
		synchronized (audio_pathStr_map) {
			audio_pathStr_map.clear();
		}

	}

	/**
	 * 扫描文件
	 * @param file
	 * @throws Exception
	 */
	private void scanFile(File file) throws Exception {

		File[] subFileList = file.listFiles();
		for (int i = 0; i < subFileList.length; i++) {
			// Each entry has its own catch, so a failure on one file or subdirectory, including a
			// subdirectory that cannot be listed, skips only that entry and the walk continues
			// with its siblings; files shorter than AppPreference.getMinSize() are not inserted.
			try {
				// 如果是文件夹
				if (subFileList[i].isDirectory()) {
					scanFile(subFileList[i]);
				} else {
					// 媒体文件只显示大于最小下载文件大小的文件
					if (subFileList[i].length() >= AppPreference.getMinSize()) {
						insertFileToLibrary(subFileList[i]);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private void insertFileToLibrary(File subFile) {
		String fileExtension = null;
		String fileName = subFile.getName();

		// The extension is the text after the last dot, lowercased: "IMG_01.JPG" gives "jpg"; a
		// name with no dot leaves it null and the file is not recorded.
		int dotPos = subFile.getName().lastIndexOf(".");
		if (0 <= dotPos) {
			fileExtension = fileName.substring(dotPos);
		}
		if (null != fileExtension) {
			fileExtension = fileExtension.toLowerCase().replace(".", "");
		}
		// Backslashes become slashes before splitting so the segment count lines up with
		// rootSegments.
		split = subFile.getAbsolutePath().replaceAll("\\\\", "/").split("/");
		String key = "";
		// A file directly in the scanned card is grouped under "sdcard", e.g. "/mnt/sdcard/a.mp3"
		// or "/storage/emulated/0/a.mp3". Deeper files are grouped by the folder below the card,
		// e.g. "/mnt/sdcard/DCIM/x.jpg" or "/storage/emulated/0/DCIM/x.jpg" gives "DCIM".
		if (split.length == rootSegments + 1) {
			key = "sdcard";
		} else {
			key = split[rootSegments];
		}

		// The lists are checked in the order music, video, image; a file joins the existing list
		// for its key or starts a new one, and only the new-group case notifies observers.
		if (null != fileExtension) {
			if (music_minetype_List.contains(fileExtension)) {
				if (audio_pathStr_map.containsKey(key)) {
					audio_pathStr_map.get(key).add(subFile.getAbsolutePath());
				} else {
					m_musicval = new ArrayList<String>();
					m_musicval.add(subFile.getAbsolutePath());
					audio_pathStr_map.put(key, m_musicval);
					notifyMusicObserver(key);
				}
			} else if (video_minetype_List.contains(fileExtension)) {
				if (video_pathStr_map.containsKey(key)) {
					video_pathStr_map.get(key).add(subFile.getAbsolutePath());
				} else {
					m_videoval = new ArrayList<String>();
					m_videoval.add(subFile.getAbsolutePath());
					video_pathStr_map.put(key, m_videoval);
					// Observers receive the very list stored in the map, so later files under the
					// same key are appended to the list they hold.
					notifyVedioObserver(key, m_videoval);
				}
			} else if (image_minetype_List.contains(fileExtension)) {

				// Only the photo map is accessed under its lock here, the same lock the sort and
				// the clear take.
				synchronized (photo_pathStr_map) { // 给photo_pathStr_map增加锁
					if (photo_pathStr_map.containsKey(key)) {
						photo_pathStr_map.get(key).add(
								subFile.getAbsolutePath());
					} else {
						m_photoval = new ArrayList<String>();
						m_photoval.add(subFile.getAbsolutePath());
						photo_pathStr_map.put(key, m_photoval);
						notifyPictureObserver(key, m_photoval);
					}
				}

			}
		}

	}

	/**
	 * 根据文件路径创建对应的DIDL媒体对象，不支持的格式返回null
	 * @param path
	 * @return
	 */
	public static DIDLObject getDIDLObjectInstanceFromPath(String path) {
		File subFile = new File(path);
		String fileExtension = "";
		// The extension comes from the last dot of the whole path and is lowercased; a path
		// without a dot leaves "", which neither lookup maps, so null is returned.
		int dotPos = path.lastIndexOf(".");
		if (0 <= dotPos) {
			fileExtension = path.substring(dotPos);
		}
		String mimetype = null;
		Log.i("xp", "fileExtension == " + fileExtension);
		if (null != fileExtension) {
			fileExtension = fileExtension.toLowerCase().replace(".", "");
		}
		Log.i("xp", "fileExtension2 == " + fileExtension);
		if (MimeTypeMap.getSingleton().hasExtension(fileExtension)) {
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileExtension);
			Log.i("xp", "find mimetype in android sdk: mimetype = " + mimetype);
		} else {
			mimetype = extra_minetype_Map.get(fileExtension);
			Log.i("xp", "find myself mimetype map: mimetype = " + mimetype);
			if (null == mimetype) {
				Log.i("xp",
						"cannot find in myself mimetype map,so no support this format");
			}
		}
		// The MIME prefix picks the item type and its container: audio under "0/1", video "0/2",
		// image "0/3", each ID being the container plus the file name; any other MIME type gives
		// null.
		if (null != mimetype) {
			if (mimetype.startsWith("audio")) {
				// The resource advertises HTTP GET as "http-get:*:<mime>:<DLNA header for that
				// mime>", with the file size and a URL from Utility.createLink; for audio/mpeg
				// that is "http-get:*:audio/mpeg:" followed by that header.
				MusicTrack musicTrack = new MusicTrack("0/1/"
						+ subFile.getName(), "0/1", subFile.getName(),
						AppPreference.getLocalServerName(), "", "",
						new Res(
								new ProtocolInfo(
										"http-get:*:"
												+ mimetype
												+ ":"
												+ HTTPRequestHandler
														.getDLNAHeaderValue(mimetype)),
								subFile.length(), Utility.createLink(subFile)));
				return musicTrack;
			} else if (mimetype.startsWith("video")) {
				VideoItem videoItem = new VideoItem(
						"0/2/" + subFile.getName(),
						"0/2",
						subFile.getName(),
						AppPreference.getLocalServerName(),
						new Res(
								new ProtocolInfo(
										"http-get:*:"
												+ mimetype
												+ ":"
												+ HTTPRequestHandler
														.getDLNAHeaderValue(mimetype)),
								subFile.length(), Utility.createLink(subFile)));
				return videoItem;
			} else if (mimetype.startsWith("image")) {
				ImageItem imageItem = new ImageItem(
						"0/3/" + subFile.getName(),
						"0/3",
						subFile.getName(),
						AppPreference.getLocalServerName(),
						new Res(
								new ProtocolInfo(
										"http-get:*:"
												+ mimetype
												+ ":"
												+ HTTPRequestHandler
														.getDLNAHeaderValue(mimetype)),
								subFile.length(), Utility.createLink(subFile)));
				return imageItem;
			}
		}
		return null;
	}

	/**
	 * Path segments of the file currently being inserted, overwritten on each call.
	 */
	private String[] split;
	// path segments of the card being scanned, "" first: 3 for /mnt/sdcard
	private int rootSegments;
	/**
	 * Most recently created group list per media type; each one is also the value stored in its
	 * map.
	 */
	private ArrayList<String> m_photoval = null;
	private ArrayList<String> m_musicval = null;
	private ArrayList<String> m_videoval = null;	   
	/**
	 * Extension lists, lowercase without dots, built by scanMedia.
	 */
	private static List<String> music_minetype_List = null; 
	private static List<String> video_minetype_List = null;
	private static List<String> image_minetype_List = null;

	/**
	 * Within this class these notifiers are called from the scan thread, so observer callbacks run
	 * on that thread.
	 */
	public void startScan() {
		for (Observer ob : observers) {
			ob.updateStartScan();
		}
	}

	      public void notifyMusicObserver(String str) {
		        Log.i("xp", "notifyMusicObserver");
		for (Observer ob : observers) {
			ob.updateMusic(str);
		}
	}

	public void notifyVedioObserver(String str, ArrayList<String> list) {
		for (Observer ob : observers) {
			ob.updateVedio(str, list);
		}
	}

	public void notifyPictureObserver(String str, ArrayList<String> list) {
		for (Observer ob : observers) {
			ob.updatePicture(str, list);
		}
	}

	public void scanfinish() {
		for (Observer ob : observers) {
			ob.updateScanResult();
		}
	}

	/**
	 * 按照时间排序
	 * 
	 */
	private class ModifiedTimeComparator implements Comparator {
		/**
		 * Sorts newest first: the file with the larger modification time compares as smaller, e.g.
		 * times 200 and 100 give -1, placing the 200 file ahead.
		 */
		public int compare(Object filename1, Object filename2) {
			String filestr1 = (String) filename1;
			String filestr2 = (String) filename2;
            long t1 = UtilMethod.getModifiedTime(filestr1);
            long t2 = UtilMethod.getModifiedTime(filestr2);
			if (t1 <t2 ){
				return 1;
			}
			if (t1 == t2) {
				return 0;
			}
			return -1;
		}
	}

	/**
	 * Shared by all service instances; every notifier iterates it in registration order.
	 */
	public static ArrayList<Observer> observers = new ArrayList<Observer>();

}
