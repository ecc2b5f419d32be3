/*
 * Lists the device's audio, picture or video files from the media store and opens a player screen
 * for the one the user taps. The type code and a device address arrive in the launching intent.
 * onCreate sets up the views and starts queryThread, which runs the media query off the main
 * thread and stores the cursor in mCursor. The thread then posts message 30 to mHandler, which on
 * the main thread copies each row's path and display name into mListInfo and hands the same cursor
 * to ListCursorAdapter. A tap sends mListInfo and the tapped position to PlayControlActivity.
 */
package com.obderix.hishare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class BrowserFileActivity extends Activity {
	private String TAG = "BrowserFileActivity";
	private Context mContext = null;
	private LinearLayout progressBar = null;
	private LinearLayout searchResult = null;
	private ImageView mback = null;
	/**
	 * Type code: 1 means audio, 2 means pictures, and any other value, including the default 0
	 * when the intent carries no type, means video.
	 */
	private int mtype = 0;
	private Activity activity = null;
	private ListView mList = null;
	/**
	 * Row view highlighted by the last tap; onResume switches it back to the unselected
	 * background.
	 */
	private View mView = null;
	/**
	 * Position of the last tapped row, restored as the list selection in onResume.
	 */
	private int mPosition = 0;
	private BrowserFileActivity curActivity = null;
	/**
	 * Written by queryThread and read by mHandler. It stays open while the adapter draws from it,
	 * and is closed in onDestroy or by the handler if the activity is already gone.
	 */
	private Cursor mCursor = null;
	private String deviceip = null;
	private TextView mtypehint = null;
	private String mSDCard = "/mnt/sdcard";
	private int mindex = 0;
	private ListCursorAdapter mAdapter;
	private String mSortOrder;
	/**
	 * Holds one ListItemInfo per cursor row, in cursor order, so a list position is also an index
	 * into this list.
	 */
	ArrayList mListInfo = new ArrayList();
	private String[] mPlaylistAudioCols;
	private String[] mPlaylistVideoCols;
	private String[] mPlaylistPicCols;
	
	View.OnClickListener OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int mId = v.getId();
			switch (mId) {
			case R.id.back:
				activity.finish();
				break;
			default:
				break;
			}
		}
	};


	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views after the background query.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 30:
					// Left before the query ended: onDestroy found no cursor to close.
					if (isDestroyed()) {
						if (mCursor != null)
							mCursor.close();
						break;
					}
					progressBar.setVisibility(View.GONE);	
					searchResult.setVisibility(View.VISIBLE);
					Log.v(TAG,"handle meassge for mCursor!");
					int num;
					if(mCursor != null){
						// The cursor must sit on its first row before the do-while reads it, and
						// the count check keeps that loop from reading an empty cursor; three rows
						// yield three items.
						mCursor.moveToFirst();					
						num = mCursor.getCount();	
						Log.v(TAG,"NUM = " + num);
						if ( num > 0 ) {
							do
							{
						ListItemInfo item=new ListItemInfo();
						int dataColumnIndex = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						String data = mCursor.getString(dataColumnIndex);
						item.data = data;
		    			int displaynameColumnIndex = mCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						String displayname = mCursor.getString(displaynameColumnIndex);
						item.title = displayname;
						int titleColumnIndex = mCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
						mCursor.getString(titleColumnIndex);
						mListInfo.add(item);
							}while(mCursor.moveToNext());

				   Log.v(TAG,"mListInfo.size() is " + mListInfo.size());

				   // Rewinds after the copy loop left the cursor past its last row, so the adapter
				   // starts from row one.
				   mCursor.moveToFirst();
				   // The empty column and view arrays mean the base adapter binds nothing itself;
				   // ListCursorAdapter.bindView fills every row.
				   mAdapter = new ListCursorAdapter(getApplication(), curActivity,
									R.layout.filelist_item, mCursor, new String[] {},
									new int[] {});
				   mList.setAdapter(mAdapter);
							}else{
								// No rows: only a toast is shown and the list stays empty. A null
								// cursor shows neither a list nor a toast.
								Toast.makeText(mContext, R.string.Notfindfile, Toast.LENGTH_SHORT).show();
							}

					}
					break;
			}

		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无title
		setContentView(R.layout.browserfile);
		
		progressBar =(LinearLayout)findViewById(R.id.searchProgress);
		searchResult=(LinearLayout)findViewById(R.id.searchResult);
		mList = (ListView) findViewById(R.id.filelist);
		mtypehint = (TextView) findViewById(R.id.typehint);
		mback = (ImageView) findViewById(R.id.back);
		mback.setOnClickListener(OnClickListener);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Highlights the tapped row until the user returns and onResume clears it.
				if (view != null) {
					view.setBackgroundResource(R.drawable.list_item_selected);
					mView = view;
				}
				mPosition = position;
				Bundle bundle = new Bundle();
				Intent intent = new Intent(BrowserFileActivity.this,
						PlayControlActivity.class);
				// The list position matches the index in mListInfo, because both follow the same
				// cursor order.
				mindex = position;
				bundle.putInt("type", mtype);
				bundle.putString("deviceip",deviceip);
				bundle.putInt("index", mindex);
				// The whole item list travels in the intent, so the player can step through every
				// file, not just the tapped one.
				bundle.putSerializable("list",mListInfo);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		curActivity = this;
		mSortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
		mPlaylistVideoCols = new String[] {
		    MediaStore.Video.Media._ID,
		    MediaStore.MediaColumns.DATA,
		    MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.TITLE
		        };
		mPlaylistAudioCols = new String[] {
		    MediaStore.Audio.Media._ID,
		    MediaStore.MediaColumns.DATA,
		    MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.IS_MUSIC
		        };
		mPlaylistPicCols = new String[] {
				MediaStore.Images.Media._ID,
				MediaStore.MediaColumns.DATA,
			 	MediaStore.MediaColumns.DISPLAY_NAME,
			 	MediaStore.MediaColumns.TITLE
		        };

		// Without extras, deviceip stays null and the hint shows "(null)", while mtype stays 0 and
		// selects video.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			deviceip = bundle.getString("deviceip");
			mtype = bundle.getInt("type");
		}

		if (1 == mtype) {
			mtypehint.setText(getResources().getString(R.string.audio) + "(" + deviceip + ")");
		} else if(2 == mtype){
			mtypehint.setText(getResources().getString(R.string.picture) + "(" + deviceip + ")");
			}else {
			mtypehint.setText(getResources().getString(R.string.video) + "(" + deviceip + ")");
		}
		activity = this;
		mContext = this;
		// Started last, because the thread reads mtype, curActivity and the column arrays set
		// above.
		new queryThread().start();
	}

	@Override
	protected void onResume() {
		// Scrolls back to the last tapped row, clears its highlight and redraws the rows.
		if(mList != null)
			mList.setSelection(mPosition);
		if(mAdapter != null){
			if(mView != null)
				mView.setBackgroundResource(R.drawable.list_item_unselected);
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mCursor != null)
			mCursor.close();
	}

	  /**
	   * Shows each cursor row as an icon and a display name chosen by mtype.
	   */
	  class ListCursorAdapter extends SimpleCursorAdapter {
		  
	  ListCursorAdapter(Context context, BrowserFileActivity currentactivity,
			  int layout, Cursor cursor, String[] from, int[] to) {
		  super(context, layout, cursor, from, to);
			}
		  class ViewHolder {
		        TextView name;
		        ImageView icon;
		        CharArrayBuffer buffer;
		  }
		  
		  @Override
		  public View newView(Context context, Cursor cursor, ViewGroup parent) {
			  View v = super.newView(context, cursor, parent);
			  ViewHolder vh = new ViewHolder();

			  vh.name = (TextView) v.findViewById(R.id.name);
			  // The single-argument setTextSize uses scaled pixels.
			  vh.name.setTextSize(24);
			  vh.icon=(ImageView)v.findViewById(R.id.tpyeicon);
		      vh.buffer = new CharArrayBuffer(100);
		      // The tag lets bindView reuse the looked-up child views instead of searching the
		      // layout again.
		      v.setTag(vh);
		      return v;
		  }
		  @Override
		  public void bindView(View view, Context context, Cursor cursor) {
			  ViewHolder vh = (ViewHolder) view.getTag();
			  String mDisplayName;
			  int mResid;
			  // Follows the same type mapping as onCreate. Each constant names the display name
			  // column, so only the icon really changes.
			  if (1 == mtype) {
				  mDisplayName = MediaStore.Audio.AudioColumns.DISPLAY_NAME;
				  mResid=R.drawable.audio_samll;
			  } else if(2 == mtype){
				  mDisplayName = MediaStore.Images.ImageColumns.DISPLAY_NAME;
				  mResid=R.drawable.pic_small;
			  }else {
				  mDisplayName = MediaStore.Video.VideoColumns.DISPLAY_NAME;
				  mResid=R.drawable.video_small;
			  }
			  int name1columnIndex = cursor.getColumnIndex(mDisplayName);
			  String name1 = cursor.getString(name1columnIndex);
			  vh.name.setText(name1);
			  vh.icon.setBackgroundResource(mResid);
		    }
		  
	}
	/**
	 * Returns null instead of throwing when there is no content resolver or the provider throws
	 * UnsupportedOperationException. A positive limit is added as a "limit" URI parameter, so a
	 * limit of 20 adds limit=20. Every call here passes 0, so no parameter is added.
	 */
	public Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder, int limit) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			if (limit > 0) {
				uri = uri.buildUpon().appendQueryParameter("limit", "" + limit)
						.build();
			}
			return resolver.query(uri, projection, selection, selectionArgs,
					sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}
	}
	public class queryThread extends Thread{
		public void run(){
			  StringBuilder where = new StringBuilder();
			  String[] mWhereClause1=null;
			  // Audio is filtered to rows with IS_MUSIC equal to 1. The image and video queries
			  // pass a null selection, so they return every external item in the provider's
			  // default order.
			  if (1 == mtype) {
			  
			  where.append(MediaStore.Audio.Media.IS_MUSIC+ "=1");
			  mCursor = query(curActivity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mPlaylistAudioCols, where.toString(), mWhereClause1, null, 0);
			  } else if(2 == mtype){
				  where.append(MediaStore.MediaColumns.DATA + " " + "LIKE " + "'" + mSDCard + "%'");
				  mCursor = query(curActivity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPlaylistPicCols, null, mWhereClause1, null, 0);
			  }
			  else {
			  where.append(MediaStore.MediaColumns.DATA + " " + "LIKE " + "'" + mSDCard + "%'");
			  mCursor = query(curActivity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mPlaylistVideoCols, null, mWhereClause1, null, 0);
			  }
			  // Sent even when the query returned null; the handler then only swaps the progress
			  // and result panels.
			  mHandler.sendEmptyMessage(30);
		}
	}
	
}
