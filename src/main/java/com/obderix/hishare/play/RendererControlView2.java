/*
 * Builds the bottom control bar of the now-playing screen. It sends its button and seek-bar
 * actions to the renderer processor held in StaticValue, and a renderer listener feeds position,
 * volume and play state back into the widgets. Callbacks may arrive off the UI thread, so each
 * widget change is posted through the hosting NowPlayActivity's runOnUiThread. Two kinds of
 * background thread post to one Handler: an image slideshow loop that asks the activity for the
 * next item, and a five-second timer that closes the volume popup. No callback arrives until
 * connectToDMR registers the listener, and disconnectToDMR removes it again.
 */
package com.obderix.hishare.play;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obderix.hishare.R;
import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.utility.Utility;

import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;

public class RendererControlView2 extends LinearLayout {

    protected static final String TAG = RendererControlView2.class.getName();

    /**
     * Play state codes kept in m_playingState. The field starts at 0, so until the listener
     * reports a state the view treats playback as playing, and the first play/pause click sends
     * pause.
     */
    private static final int STATE_PLAYING = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;

    /**
     * True while the user drags the duration bar. While it is set, onUpdatePosition leaves the bar
     * and time labels alone so a drag is not overwritten.
     */
    private boolean m_isSeeking = false;
    private int m_playingState;

    private NowPlayActivity nowplaying;
    private LayoutInflater layoutInflater;

    private TextView m_tv_current;
    private TextView m_tv_max;

    private RelativeLayout seekContentLayout;
    private SeekBar m_sb_duration;
    private VerticalSeekBar m_sb_volume;
    private ImageView m_btn_prev;
    private ImageView m_btn_playPause;
    private ImageView m_btn_next;
    private ImageView m_btn_stop;
    private ImageView m_btn_volume;
    private ImageView m_btn_autoplay;
    private ImageView m_btn_more;

    private VolumePopupWindow volume_popupWindow;
    /**
     * The slideshow thread and the handler both read isImageAutoPlaying. autoPlayRounds and
     * volumeOpenings count starts, so an older thread or timer can tell that it has been replaced.
     */
    private boolean isImageAutoPlaying = false;
    private int autoPlayRounds = 0;
    private int volumeOpenings = 0;

    public RendererControlView2(Context context) {
        super(context);
        initComponents(context, null, 0);
    }

    public RendererControlView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context, attrs, 0);
    }

    public RendererControlView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponents(context, attrs, defStyle);
    }

    /**
     * Casts the hosting context to NowPlayActivity, so this view can only live inside that
     * activity; any other context throws ClassCastException. It inflates the bar into this view,
     * wires the listeners and takes the volume bar from the popup, so renderer callbacks can set
     * its range and level.
     */
    public void initComponents(Context context, AttributeSet attrs, int defStyle) {

        this.nowplaying = (NowPlayActivity) getContext();
        this.layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.nowplaying_activity_buttomtool, this);

        m_tv_current = (TextView) findViewById(R.id.tv_current);
        m_tv_max = (TextView) findViewById(R.id.tv_max);
        // The duration bar is found by the platform id android.R.id.progress, so the layout must
        // give it that id.
        m_sb_duration = (SeekBar) findViewById(android.R.id.progress);
        m_sb_duration.setOnSeekBarChangeListener(onSeekListener);

        seekContentLayout = (RelativeLayout) findViewById(R.id.duration_seek_layout);
        m_btn_prev = (ImageView) findViewById(R.id.btn_prev);
        m_btn_prev.setOnClickListener(onPrevClick);

        m_btn_playPause = (ImageView) findViewById(R.id.btn_playPause);
        m_btn_playPause.setOnClickListener(onPlayPauseClick);

        m_btn_autoplay = (ImageView) findViewById(R.id.btn_autoplay);
        m_btn_autoplay.setOnClickListener(onAutoPlayClick);

        m_btn_next = (ImageView) findViewById(R.id.btn_next);
        m_btn_next.setOnClickListener(onNextClick);

        m_btn_volume = (ImageView) findViewById(R.id.volume);
        m_btn_volume.setOnClickListener(onVolumeClick);

        volume_popupWindow = new VolumePopupWindow(getContext());
        m_sb_volume = volume_popupWindow.getVolumeSeekBar();

        m_btn_more = (ImageView) findViewById(R.id.btn_more);

    }

    /**
     * Chooses pause or play from the state last reported by the listener, not from the button
     * image. The image changes only when the renderer reports back, and nothing is sent if no
     * processor exists.
     */
    private OnClickListener onPlayPauseClick = new OnClickListener() {

        @Override
        public void onClick(View v) {

            DMRProcessor dmr = StaticValue.UPNP_PROCESSOR == null ? null : StaticValue.UPNP_PROCESSOR.getDMRProcessor();

            switch (m_playingState) {

                case STATE_PLAYING:
                    if (dmr != null) {
                        dmr.pause();
                    }
                    break;
                case STATE_PAUSE:
                case STATE_STOP:
                    if (dmr != null) {
                        dmr.play();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private OnClickListener onAutoPlayClick = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Both branches flip the flag; the first also starts the slideshow thread, which keeps
            // running until this flag turns false or a later start replaces it.
            if (!isImageAutoPlaying) {

                isImageAutoPlaying = isImageAutoPlaying ? false : true;

                Toast.makeText(nowplaying, nowplaying.getResources().getString(R.string.auto_play), Toast.LENGTH_SHORT).show();
                m_btn_autoplay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_btn_media_pause));
                // Manual next and previous are disabled while the slideshow advances on its own;
                // the other branch enables them again.
                m_btn_next.setClickable(false);
                m_btn_prev.setClickable(false);

                autoShowImage();

            } else {

                isImageAutoPlaying = !isImageAutoPlaying;

                Toast.makeText(nowplaying, nowplaying.getResources().getString(R.string.touch_play), Toast.LENGTH_SHORT).show();
                m_btn_autoplay.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_btn_media_play));
                m_btn_next.setClickable(true);
                m_btn_prev.setClickable(true);
            }

        }
    };

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the view,
     * normally the UI thread. The background threads use it to get their work onto that thread.
     */
    Handler handler = new Handler() {

        //每当执行handler.sendMessage(msg)的时候，就对应处理下面的switch
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A slideshow tick. The flag is checked again here because auto play may have been
                // turned off between the post and its handling.
                case 1:
                    if (isImageAutoPlaying) {
                        nowplaying.doNext();
                    }
                    break;

                case 2:
                    // only the latest opening's timer closes the popup
                    if (msg.arg1 == volumeOpenings && volume_popupWindow.isShowing())
                        volume_popupWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    private OnClickListener onNextClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            nowplaying.doNext();
        }
    };

    private OnClickListener onPrevClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            nowplaying.doPre();
        }
    };

    private OnClickListener onVolumeClick = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only a closed popup is opened. Each opening starts a timer, for example: open (1),
            // close by touching outside, open again (2); the first timer's message then carries 1
            // and is ignored.
            if (!volume_popupWindow.isShowing()) {
                volume_popupWindow.show(v);
                new Thread(new VolumeThread()).start();
            }
        }
    };

    /**
     * The opening number is taken when this Runnable is constructed on the UI thread in
     * onVolumeClick, not when it runs. The message carries it in arg1 for the handler to compare.
     */
    public class VolumeThread implements Runnable {
        private final int opening = ++volumeOpenings;

        @Override
        public void run() {
            try {
                // If the sleep is interrupted, no message is sent and the popup stays open until
                // it is closed by touch.
                Thread.sleep(5000);
                Message message = new Message();
                message.what = 2;
                message.arg1 = opening;
                handler.sendMessage(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The seek is sent once, on release, as a time string built by Utility.getTimeString from the
     * progress. Progress uses the same units that onUpdatePosition puts into the bar. During the
     * drag, only the current-time label follows the thumb.
     */
    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            m_isSeeking = false;

            DMRProcessor dmr = StaticValue.UPNP_PROCESSOR == null ? null : StaticValue.UPNP_PROCESSOR.getDMRProcessor();

            if (dmr != null) {
                if (seekBar.equals(m_sb_duration)) {
                    dmr.seek(Utility.getTimeString(seekBar.getProgress()));
                } else {
                    dmr.setVolume(seekBar.getProgress());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            m_isSeeking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.equals(m_sb_duration)) {
                m_tv_current.setText(Utility.getTimeString(m_sb_duration.getProgress()));
            }
        }
    };

    /**
     * Media types show seek, play/pause and volume and hide auto play and more; image types do the
     * reverse. Any other type leaves visibility as it was.
     */
    public void updateViewForContentType(PlaylistItem.Type type) {

        Log.i("xp", "item type == " + type);

        switch (type) {
            case VIDEO_LOCAL:
            case VIDEO_REMOTE:
            case AUDIO_LOCAL:
            case AUDIO_REMOTE:
            case YOUTUBE:
                // a slideshow ends at the first song or video
                if (isImageAutoPlaying) {
                    // Reusing the click handler takes its off branch, so the icon, toast and
                    // next/previous buttons are reset exactly as on a user tap.
                    onAutoPlayClick.onClick(m_btn_autoplay);
                }
                seekContentLayout.setVisibility(View.VISIBLE);
                m_btn_playPause.setVisibility(View.VISIBLE);
                m_btn_volume.setVisibility(View.VISIBLE);

                m_btn_autoplay.setVisibility(View.GONE);
                m_btn_more.setVisibility(View.GONE);

                break;
            case IMAGE_LOCAL:
            case IMAGE_REMOTE:
                // Volume is hidden for images; the media branch shows it again.
                m_btn_volume.setVisibility(View.GONE);

                seekContentLayout.setVisibility(View.GONE);
                m_btn_playPause.setVisibility(View.GONE);

                m_btn_autoplay.setVisibility(View.VISIBLE);

                m_btn_more.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
    }


    /**
     * Registered by connectToDMR. Each callback sets the state field directly and posts widget
     * changes through runOnUiThread.
     */
    private DMRProcessor.DMRProcessorListener m_dmrListener = new DMRProcessor.DMRProcessorListener() {

        @Override
        public void onUpdatePosition(final long current, final long max) {

            if (!m_isSeeking) {

                final String currentText = Utility.getTimeString(current);
                final String maxText = Utility.getTimeString(max);

                nowplaying.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        m_tv_current.setText(currentText);
                        m_tv_max.setText(maxText);
                        // Position and maximum are long values cast to int for the seek bar, so
                        // values above Integer.MAX_VALUE wrap.
                        m_sb_duration.setMax((int) max);
                        m_sb_duration.setProgress((int) current);
                        m_sb_duration.invalidate();
                        // Unless playback is stopped, each position update also refreshes the
                        // volume bar's range and level from the current renderer.
                        if (m_playingState != STATE_STOP) {
                            DMRProcessor dmr = StaticValue.UPNP_PROCESSOR.getDMRProcessor();
                            m_sb_volume.setMax(dmr.getMaxVolume());
                            m_sb_volume.setProgress(dmr.getVolume());
                            m_sb_volume.invalidate();
                        }
                    }
                });
            }
        }

        @Override
        public void onActionFail(Action actionCallback, UpnpResponse response, String defaultMsg) {
        }

        @Override
        public void onStoped() {
            // Shows the play icon and zeroes both bars. The state becomes STATE_STOP, so the next
            // play/pause click sends play.
            m_playingState = STATE_STOP;
            nowplaying.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_btn_playPause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_btn_media_play));
                    m_sb_duration.setProgress(0);
                    m_sb_volume.setProgress(0);
                }
            });
        }

        @Override
        public void onPlaying() {
            // Besides setting the pause icon, it pulls the volume range and level at once, so the
            // popup bar is correct before the first position update.
            m_playingState = STATE_PLAYING;
            nowplaying.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    m_btn_playPause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_btn_media_pause));
                    DMRProcessor dmr = StaticValue.UPNP_PROCESSOR.getDMRProcessor();
                    m_sb_volume.setMax(dmr.getMaxVolume());
                    m_sb_volume.setProgress(dmr.getVolume());
                    m_sb_volume.invalidate();
                }
            });
        }

        @Override
        public void onPaused() {
            m_playingState = STATE_PAUSE;
            nowplaying.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_btn_playPause.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_btn_media_play));
                }
            });
        }

        @Override
        public void onErrorEvent(final String error) {
            // A null error is ignored; any other text is logged and shown as a long toast.
            if (error != null) {
                Log.e(TAG, "error = " + error);
                nowplaying.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getContext(), error,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onCheckURLStart() {
        }

        @Override
        public void onCheckURLEnd() {
        }

        @Override
        public void onCustom() {
        }
    };

    private void autoShowImage() {
        // Each start takes a new round number, which the thread compares against autoPlayRounds on
        // every pass. For example, if auto play is turned off and on within one interval, the old
        // thread still posts the tick from its current sleep. It then sees round 1 against 2 and
        // exits, leaving the new thread as the only one running.
        final int round = ++autoPlayRounds;
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The loop sleeps first, so the first image advance comes one full interval after
                // auto play starts. Turning auto play off stops the loop only after the current
                // sleep ends, and a later start leaves this loop to the new one.
                while (isImageAutoPlaying && round == autoPlayRounds) {
                    try {

                        Log.i("xp", "AppPreference.getImageAutoPlay()==" + AppPreference.getImageAutoPlay());

                        //休眠指定的时间
                        Thread.sleep(AppPreference.getImageAutoPlay());

                        //执行handler.sendMessage(msg)之后就会回调handler的handleMessage方法
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    protected void onDetachedFromWindow() {
        // the screen is gone: its slideshow ends with it
        isImageAutoPlaying = false;
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing while UPNP_PROCESSOR is null, so calling it too early leaves the bar without
     * updates. Pair it with disconnectToDMR so the listener is removed.
     */
    public void connectToDMR() {
        if (StaticValue.UPNP_PROCESSOR != null) {
            StaticValue.UPNP_PROCESSOR.addDMRListener(this.m_dmrListener);
        }
    }

    public void disconnectToDMR() {
        if (StaticValue.UPNP_PROCESSOR != null) {
            StaticValue.UPNP_PROCESSOR.removeDMRListener(this.m_dmrListener);
        }
    }

}
