/*
 * Drives NowPlayActivity under Robolectric against a Renderer on the UPnP network, checking what
 * the screen shows and what reaches the renderer. Each test begins in start(), which prepares the
 * card through Host, starts BaseActivity and the services it starts, and waits until
 * StaticValue.UPNP_PROCESSOR lists exactly one renderer. nowPlaying then chooses that renderer,
 * installs a playlist with its current item already playing, and only then opens the activity, so
 * the screen finds playback under way. Playback, image loading and renderer state all change on
 * other threads, so each check polls with Host.await rather than asserting at once.
 */
package com.obderix.hishare.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obderix.hishare.R;
import com.obderix.hishare.activity.BaseActivity;
import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.processor.impl.PlaylistProcessorImpl;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.upnp.ScanService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Renderer;

/** Now Playing's jobs, on a renderer chosen and a folder's playlist set as the chooser leaves them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingJobsTest {
    /**
     * The renderer every test asserts against through its state, uri, actions, volume and fetched
     * fields; a new one is created before each test and closed after it.
     */
    private Renderer renderer;
    /**
     * Root directory from Host.prepare, used to build paths of files that are not in the scan
     * maps.
     */
    private File card;
    /**
     * Kept so a test can run the pause, stop and destroy steps of leaving the screen.
     */
    private ActivityController<NowPlayActivity> controller;
    private NowPlayActivity activity;

    @Before
    public void start() throws Exception {
        renderer = new Renderer("Living room TV");
        card = Host.prepare();
        // The activity has to be set up first, so that there are started services for
        // Host.runStartedServices to run.
        Robolectric.buildActivity(BaseActivity.class).setup();
        Host.runStartedServices();
        // Exactly one renderer is required because nowPlaying takes the first entry of getDMRList;
        // a second one would make that choice arbitrary.
        assertTrue(Host.await(() -> StaticValue.UPNP_PROCESSOR.getDMRList().size() == 1));
    }

    @After
    public void stop() {
        // Closed after each test so that the next test's start() again finds a list holding
        // exactly one renderer.
        renderer.close();
    }

    /** As DMRChooseDialogActivity leaves them: the renderer, the folder's list and its item playing. */
    private void nowPlaying(ArrayList<String> list, int position) {
        // The renderer is chosen first so that getDMRProcessor below returns the processor for it.
        StaticValue.UPNP_PROCESSOR.setCurrentDMR(StaticValue.UPNP_PROCESSOR.getDMRList().iterator().next()
                .getIdentity().getUdn());
        PlaylistProcessor playlist = new PlaylistProcessorImpl();
        playlist.setList(list);
        StaticValue.UPNP_PROCESSOR.setPlaylistProcessor(playlist);
        // setCurrentItem has to follow setList, because setList clears the current item, as
        // DlnaCoreRulesTest shows.
        playlist.setCurrentItem(position);
        StaticValue.UPNP_PROCESSOR.getDMRProcessor().setURIandPlay(playlist.getCurrentItem());
        // setup() runs create, start and resume, so the activity is already on screen when the
        // test begins.
        controller = Robolectric.buildActivity(NowPlayActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int resource(ImageView view) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // tests compare ids to tell which icon or background is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a down event at fromX and an up event 100 ms later at toX, with no move events in
     * between. A swipe from 50 to 300 goes to the previous item and one from 300 to 50 goes to the
     * next, as the tests below expect.
     */
    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 110, 0));
    }

    @Test
    public void audioPlaysPausesSeeksAndStopsOnLeaving() throws Exception {
        ArrayList<String> music = ScanService.audio_pathStr_map.get("Music");
        nowPlaying(music, 0);
        assertEquals(new File(music.get(0)).getName(), text(R.id.file_name));
        assertEquals(R.drawable.bg_music_play, resource((ImageView) activity.findViewById(R.id.image_bg)));
        // The waiting only ends once the renderer reports playing and the maximum reads 00:03:00,
        // which is the 180 seconds that DlnaCoreJobsTest hears as "position 180".
        assertTrue(Host.await(() -> "PLAYING".equals(renderer.state) && text(R.id.tv_max).equals("00:03:00")));
        ImageView playPause = (ImageView) activity.findViewById(R.id.btn_playPause);
        // While playing, the button shows the pause icon; each click toggles both the renderer
        // state and the icon.
        assertTrue(Host.await(() -> resource(playPause) == R.drawable.ic_btn_media_pause));
        playPause.performClick();
        assertTrue(Host.await(() -> "PAUSED_PLAYBACK".equals(renderer.state) && resource(playPause) == R.drawable.ic_btn_media_play));
        playPause.performClick();
        assertTrue(Host.await(() -> "PLAYING".equals(renderer.state) && resource(playPause) == R.drawable.ic_btn_media_pause));

        SeekBar bar = (SeekBar) activity.findViewById(android.R.id.progress);
        long t = SystemClock.uptimeMillis();
        // The touch lands in the vertical middle of the bar, goes down at half its width, moves 5
        // px right and is released there; the seek is only expected after the release.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f + 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f + 5, y, 0));
        // Read after the release, so the Seek action the renderer logs has to end with the same
        // time the screen shows; the failure message carries that target.
        final String target = "Target=" + text(R.id.tv_current);
        assertTrue(target, Host.await(() -> renderer.actions.stream().anyMatch(a -> a.startsWith("Seek") && a.endsWith(target))));
        // Just past the middle of a 180-second track is a little over 90 s; the test asks only for
        // 80 or more.
        assertTrue(renderer.position() >= 80);

        // Leaving the screen must stop playback on the renderer.
        controller.pause().stop().destroy();
        assertTrue(Host.await(() -> "STOPPED".equals(renderer.state)));
    }

    @Test
    public void nextAndPreviousByButtonAndSwipe() throws Exception {
        ArrayList<String> movies = ScanService.video_pathStr_map.get("Movies");
        nowPlaying(movies, 0);
        // Videos get bg_vedio_play as their background, where audio gets bg_music_play.
        assertEquals(R.drawable.bg_vedio_play, resource((ImageView) activity.findViewById(R.id.image_bg)));
        // renderer.uri stays null until the first item is set, so the null check keeps the wait
        // from throwing.
        assertTrue(Host.await(() -> renderer.uri != null && renderer.uri.endsWith(new File(movies.get(0)).getName())));
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.await(() -> renderer.uri.endsWith(new File(movies.get(1)).getName())
                && text(R.id.file_name).equals(new File(movies.get(1)).getName())));
        // From item 1, a left-to-right swipe must play item 0 and show its name.
        swipe(activity.findViewById(R.id.content), 50, 300);
        assertTrue(Host.await(() -> renderer.uri.endsWith(new File(movies.get(0)).getName())
                && text(R.id.file_name).equals(new File(movies.get(0)).getName())));
        swipe(activity.findViewById(R.id.content), 300, 50);
        assertTrue(Host.await(() -> text(R.id.file_name).equals(new File(movies.get(1)).getName())));
        // From item 1, prev returns to item 0.
        activity.findViewById(R.id.btn_prev).performClick();
        assertTrue(Host.await(() -> renderer.uri.endsWith(new File(movies.get(0)).getName())));
    }

    @Test
    public void volumePopupSetsTheVolumeAndClosesItself() throws Exception {
        // Plays item 1 of the Music list, so the volume check does not depend on the first item.
        nowPlaying(ScanService.audio_pathStr_map.get("Music"), 1);
        assertTrue(Host.await(() -> "PLAYING".equals(renderer.state)));
        activity.findViewById(R.id.volume).performClick();
        // The popup is taken from the application shadow, which records the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        VerticalSeekBar bar = (VerticalSeekBar) popup.getContentView().findViewById(R.id.sb_volume);
        // The touch coordinates depend on the bar's height, so the test waits until it has been
        // laid out.
        assertTrue(Host.await(() -> bar.getHeight() > 0));
        // With a maximum of 100, a release a quarter of the way down this vertical bar is expected
        // to give 75, and the renderer must receive 75 as its volume.
        bar.setMax(100);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, bar.getHeight() / 4f, 0));
        assertTrue(Host.await(() -> renderer.volume == 75));
        // The wait runs past five seconds, and idling the main looper then runs the popup's
        // delayed close.
        Thread.sleep(5200);
        Host.idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void imagesLoadFromThePhoneAndAutoPlayAdvances() throws Exception {
        // A short auto-play interval, stored as a string in the preferences.
        AppPreference.PREF.edit().putString("auto_play_time", "800").commit();
        // Copied so that inserting into it leaves the shared scan map unchanged.
        ArrayList<String> photos = new ArrayList<String>(ScanService.photo_pathStr_map.get("DCIM"));
        // The list becomes new.jpg, missing.jpg, mid.png, old.jpg, so the first next lands on a
        // file that does not exist.
        photos.add(1, card + "/DCIM/missing.jpg");
        nowPlaying(photos, 0);
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // The photo has to be decoded on the phone and shown as a bitmap 320 wide.
        assertTrue(Host.await(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320));
        // The renderer also has to fetch the same photo over HTTP, with status 200 and type
        // image/jpeg.
        assertTrue(Host.await(() -> renderer.fetched != null && renderer.fetched.startsWith("200 image/jpeg")));

        // Loading missing.jpg fails, which must raise the toast about image quality and then show
        // a bitmap 240 wide.
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(Host.await(() -> activity.getString(
                R.string.image_loading_error_reduce_image_quality_in_settings_maybe_fix_this_problem)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.await(() -> image.getVisibility() == View.VISIBLE
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 240));

        View next = activity.findViewById(R.id.btn_next);
        // While auto-play runs, next and prev are not clickable, and the interval alone must
        // advance to photos.get(2). A second click stops auto-play and makes them clickable again.
        activity.findViewById(R.id.btn_autoplay).performClick();
        assertFalse(next.isClickable());
        assertFalse(activity.findViewById(R.id.btn_prev).isClickable());
        assertTrue(Host.await(() -> renderer.uri.endsWith(new File(photos.get(2)).getName())));
        activity.findViewById(R.id.btn_autoplay).performClick();
        assertTrue(next.isClickable());
    }

    @Test
    public void autoPlayEndsAtASongAndOnLeaving() throws Exception {
        AppPreference.PREF.edit().putString("auto_play_time", "500").commit();
        // An image, then a song, then an image: auto-play is expected to stop when it reaches the
        // song.
        nowPlaying(new ArrayList<String>(Arrays.asList(card + "/DCIM/old.jpg", card + "/Music/second.mp3",
                card + "/DCIM/new.jpg")), 0);
        activity.findViewById(R.id.btn_autoplay).performClick();
        assertTrue(Host.await(() -> text(R.id.file_name).equals("second.mp3")));
        // On the song, the volume control is shown and next is clickable again, meaning auto-play
        // has ended.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volume).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_next).isClickable());
        // 1200 ms is more than two 500 ms intervals, yet the renderer must still be on the song.
        Thread.sleep(1200);
        Host.idle();
        assertTrue(renderer.uri.endsWith("second.mp3"));

        // Goes back to the image and restarts auto-play, then leaves the screen.
        activity.findViewById(R.id.btn_prev).performClick();
        assertTrue(Host.await(() -> renderer.uri.endsWith("old.jpg")));
        activity.findViewById(R.id.btn_autoplay).performClick();
        controller.pause().stop().destroy();
        PlaylistProcessor playlist = StaticValue.UPNP_PROCESSOR.getPlaylistProcessor();
        // Read after destroy; the index must stay the same after more than two intervals, so
        // auto-play stops together with the activity.
        int left = playlist.getCurrentItemIndex();
        Thread.sleep(1200);
        Host.idle();
        assertEquals(left, playlist.getCurrentItemIndex());
    }
}
