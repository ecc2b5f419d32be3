/*
 * Walks the DLNA screens as a user would: the launcher menu, the folder and file grids, the
 * renderer chooser and Now Playing, plus content shared from other apps. A Renderer named Living
 * room TV and an UpdateServer run for every test. Screens are built with open or follow, kept in
 * screens and torn down newest first by leave, which stop also calls so that no activity outlives
 * its test. Conditions that only come true later, such as discovery, dialogs and the renderer's
 * state, are checked through Host.await, and Host.idle runs between steps.
 */
package com.obderix.hishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderix.hishare.R;
import com.obderix.hishare.play.NowPlayActivity;
import com.obderix.hishare.processor.upnp.ScanService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.MediaStoreProvider;
import standin.Renderer;
import standin.UpdateServer;

/** The DLNA screens' jobs, from the launcher as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaScreensJobsTest {
    private Renderer renderer;
    private UpdateServer updates;
    private File card;
    /**
     * The launcher's controller is kept apart from screens so a test can destroy it, launch again
     * or hand it a new intent.
     */
    private ActivityController<HiShareActivity> main;

    @Before
    public void start() throws Exception {
        renderer = new Renderer("Living room TV");
        updates = new UpdateServer(1);
        card = Host.prepare();
    }

    @After
    public void stop() {
        // The open screens are torn down before the renderer and update server close.
        leave();
        renderer.close();
        updates.close();
    }

    /**
     * Builds the menu, then runs the services it started, so the media scan has run before a test
     * reads ScanService's maps.
     */
    private HiShareActivity launch() throws Exception {
        main = Robolectric.buildActivity(HiShareActivity.class).setup();
        Host.runStartedServices();
        return main.get();
    }

    /**
     * Every controller built through open, in opening order; leave walks it backwards and then
     * empties it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /** Starts the activity that from asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from) throws Exception {
        // Takes the next started intent the shadow has queued and builds its class by name, so
        // each follow must match exactly one start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Each screen is recorded so that leave destroys it, and Host.idle runs before the
        // activity is handed back.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        Host.idle();
        return screen.get();
    }

    /** The user leaves the screens opened so far, the last one first. */
    private void leave() {
        // Newest first, as repeated Back presses would, and each one passes through pause, stop
        // and destroy.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        Host.idle();
    }

    /** What the list's rows show, in order. */
    static List<String> labels(AdapterView<?> list) {
        // Each row is inflated with no parent and read through its name TextView, so the rows of
        // every list checked here must have R.id.name.
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, null).findViewById(R.id.name)).getText().toString());
        }
        return labels;
    }

    static void tap(AdapterView<?> list, String label) {
        // On a miss the failure message shows all labels; on a hit the row is clicked at its
        // index, with the index also used as the id.
        int i = labels(list).indexOf(label);
        assertTrue(label + " in " + labels(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, null), i, i);
    }

    /** Picks the renderer on the chooser, and follows to Now Playing. */
    private NowPlayActivity pickRenderer(Activity chooser) throws Exception {
        // Discovery takes time, so the renderer's label is awaited before it is tapped.
        AdapterView<?> list = (AdapterView<?>) chooser.findViewById(R.id.listView);
        assertTrue(Host.await(() -> labels(list).contains("Living room TV")));
        tap(list, "Living room TV");
        return follow(chooser);
    }

    private void awaitPlaying(String name, NowPlayActivity now) throws Exception {
        // The renderer must report a URI ending in the Uri-encoded file name, together with the
        // PLAYING state, and Now Playing must then show the plain name.
        assertTrue(Host.await(() -> renderer.uri != null && renderer.uri.endsWith(Uri.encode(name))
                && "PLAYING".equals(renderer.state)));
        assertTrue(Host.await(() -> ((TextView) now.findViewById(R.id.file_name)).getText().toString().equals(name)));
    }

    @Test
    public void startShowsTheMenuScansAndOffersANewerVersion() throws Exception {
        HiShareActivity menu = launch();
        for (int id : new int[] { R.id.btn_music_id, R.id.btn_picture_id, R.id.btn_vedio_id }) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        // The launcher's scan must have found exactly the three files under Music.
        assertEquals(3, ScanService.audio_pathStr_map.get("Music").size());
        assertTrue(Host.await(() -> updates.requests.contains("null /app/ver.json")));
        // The sleep and the idle give a late update dialog time to appear, so that no dialog at
        // server version 1 really means no offer.
        Thread.sleep(300);
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());

        // With the server now at version 2, a fresh launcher must offer the update; accepting it
        // must fetch the apk and open a package installer session.
        updates.versionCode = 2;
        main.destroy();
        menu = launch();
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.update_message, 2), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> updates.requests.contains("null /app/HiShare.apk")
                && !installer().getAllSessions().isEmpty()));
    }

    private static android.content.pm.PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    @Test
    public void musicFromFolderToRenderer() throws Exception {
        playSecondSong(launch());
    }

    /** Music, the Music folder, second.mp3, then the renderer. */
    private void playSecondSong(HiShareActivity menu) throws Exception {
        // Music, then the Music folder, then second.mp3, then the renderer.
        menu.findViewById(R.id.btn_music_id).performClick();
        MusicDirectoryActivity folders = follow(menu);
        AdapterView<?> grid = (AdapterView<?>) folders.findViewById(R.id.main_directory);
        // The folder grid must show both the Music tile and the sdcard tile.
        assertTrue(labels(grid).containsAll(List.of("Music", "sdcard")));
        tap(grid, "Music");
        MusicGridActivity tracks = follow(folders);
        AdapterView<?> list = (AdapterView<?>) tracks.findViewById(R.id.main_directory);
        // The folder holds three tracks, matching the scan count checked at launch.
        assertEquals(3, list.getAdapter().getCount());
        tap(list, "second.mp3");
        // The track screen starts the chooser, and picking the renderer there leads to Now
        // Playing.
        awaitPlaying("second.mp3", pickRenderer(follow(tracks)));
    }

    @Test
    public void photosFromTilesToNowPlaying() throws Exception {
        HiShareActivity menu = launch();
        menu.findViewById(R.id.btn_picture_id).performClick();
        PhotoDirectoryActivity folders = follow(menu);
        AdapterView<?> grid = (AdapterView<?>) folders.findViewById(R.id.main_directory);
        // Photo folder labels carry their picture count in brackets, as with three in DCIM and one
        // in Pictures, and they appear only after loading.
        assertTrue(Host.await(() -> labels(grid).contains("DCIM(3)") && labels(grid).contains("Pictures(1)")));
        assertTrue(((ImageView) grid.getAdapter().getView(0, null, null).findViewById(R.id.icon)).getDrawable()
                instanceof LayerDrawable);
        tap(grid, "DCIM(3)");
        Activity photos = follow(folders);
        AdapterView<?> thumbnails = (AdapterView<?>) photos.findViewById(R.id.main_directory);
        // Thumbnails load later, so the second row's layered icon is awaited.
        assertTrue(Host.await(() -> ((ImageView) thumbnails.getAdapter().getView(1, null, null).findViewById(R.id.icon))
                .getDrawable() instanceof LayerDrawable));
        tap(thumbnails, "mid.png");
        NowPlayActivity now = pickRenderer(follow(photos));
        awaitPlaying("mid.png", now);
        ImageView image = (ImageView) now.findViewById(R.id.image);
        // Now Playing must show the picture as a bitmap 240 pixels high.
        assertTrue(Host.await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 240));
    }

    @Test
    public void videosFromTilesToNowPlaying() throws Exception {
        HiShareActivity menu = launch();
        menu.findViewById(R.id.btn_vedio_id).performClick();
        VideoDirectoryActivity folders = follow(menu);
        AdapterView<?> grid = (AdapterView<?>) folders.findViewById(R.id.main_directory);
        assertTrue(Host.await(() -> labels(grid).contains("Movies")));
        tap(grid, "Movies");
        Activity videos = follow(folders);
        tap((AdapterView<?>) videos.findViewById(R.id.main_directory), "trailer.3gp");
        awaitPlaying("trailer.3gp", pickRenderer(follow(videos)));
    }

    @Test
    public void chooserRefreshesClosesAndLosesALeavingRenderer() throws Exception {
        // The chooser is opened straight from an intent carrying key Music, position 0 and type 1,
        // after the launcher is up.
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DMRChooseDialogActivity.class)
                .putExtra("key", "Music").putExtra("position", 0).putExtra("type", 1);
        DMRChooseDialogActivity chooser = open(DMRChooseDialogActivity.class, intent);
        AdapterView<?> list = (AdapterView<?>) chooser.findViewById(R.id.listView);
        assertTrue(Host.await(() -> labels(list).equals(List.of("Living room TV"))));
        // A refresh must list the same single renderer again, not twice.
        chooser.onRefreshClick(null);
        assertTrue(Host.await(() -> labels(list).equals(List.of("Living room TV"))));
        // Closing the renderer makes it leave the network, and the list must empty.
        renderer.close();
        assertTrue(Host.await(() -> labels(list).isEmpty()));
        chooser.onCloseClick(null);
        assertTrue(chooser.isFinishing());
        leave();
        // A fresh chooser opened after leave must see a renderer that appears later.
        AdapterView<?> next = (AdapterView<?>) open(DMRChooseDialogActivity.class, intent).findViewById(R.id.listView);
        try (Renderer kitchen = new Renderer("Kitchen speaker")) {
            assertTrue(Host.await(() -> labels(next).equals(List.of("Kitchen speaker"))));
            assertTrue(labels(list).isEmpty()); // the closed chooser hears of renderers no more
        }
    }

    /**
     * Closes every screen first, so each shared intent starts a new DMRListActivity with only the
     * launcher behind it.
     */
    private DMRListActivity playTo(Intent intent) {
        leave();
        return open(DMRListActivity.class, intent);
    }

    /**
     * Waits for any dialog, then requires the cannot-be-played message on the latest one.
     */
    private void assertCannotPlay(Activity activity) throws InterruptedException {
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(activity.getString(R.string.sorry_this_item_cannot_be_played_),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void playToFromAnotherApp() throws Exception {
        HiShareActivity menu = launch();
        File song = new File(card, "Music/second.mp3");
        DMRListActivity view = playTo(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg"));
        AdapterView<?> renderers = (AdapterView<?>) view.findViewById(R.id.listView);
        assertTrue(Host.await(() -> !labels(renderers).isEmpty()));
        assertEquals(List.of("Living room TV"), labels(renderers)); // once, with the menu open
        awaitPlaying("second.mp3", pickRenderer(view));

        File clip = new File(card, "Movies/clip.mp4");
        // A media store content URI must work as well as a file URI.
        view = playTo(new Intent(Intent.ACTION_VIEW).setDataAndType(MediaStoreProvider.uri("video", clip), "video/mp4"));
        awaitPlaying("clip.mp4", pickRenderer(view));

        File photo = new File(card, "DCIM/new.jpg");
        // ACTION_SEND with an image stream must play, while plain text with no link must be
        // refused.
        DMRListActivity send = playTo(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, MediaStoreProvider.uri("images", photo)));
        awaitPlaying("new.jpg", pickRenderer(send));

        send = playTo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at eight"));
        assertCannotPlay(send);

        // An unknown type still lists the renderers; only picking one shows the refusal.
        DMRListActivity unknown = playTo(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(card, "Documents/readme.xyz")), "video/x-unknown"));
        AdapterView<?> list = (AdapterView<?>) unknown.findViewById(R.id.listView);
        assertTrue(Host.await(() -> labels(list).contains("Living room TV")));
        tap(list, "Living room TV");
        assertCannotPlay(unknown);

        leave(); // back on the menu, its own screens still find and play to the renderer
        playSecondSong(menu);
    }

    @Test
    public void nowPlayingStaysWhenANetworkChangeClosesThePlayTo() throws Exception {
        // A connectivity broadcast must finish the play-to list but leave Now Playing on the file
        // it plays.
        DMRListActivity view = open(DMRListActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(card, "Music/second.mp3")), "audio/mpeg"));
        NowPlayActivity now = pickRenderer(view);
        awaitPlaying("second.mp3", now);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(view.isFinishing());
        // remove(0) takes the finished list out, which makes Now Playing index 0, and it is then
        // paused and resumed.
        screens.remove(0).pause().stop().destroy();
        screens.get(0).pause().resume();
        assertEquals("second.mp3", ((TextView) now.findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void linksInSharedTextGiveTheVideoId() {
        // Shared video links are parsed for the v parameter, whether it follows watch? directly or
        // comes after another parameter behind a fragment, and m_playToURI must hold only the
        // eleven-character id.
        String[][] links = { { "https://www.youtube.com/watch?v=abcdefghijk&t=1", "abcdefghijk" },
                { "https://m.youtube.com/#/watch?feature=x&v=ABCDEFGHIJK", "ABCDEFGHIJK" } };
        for (String[] link : links) {
            DMRListActivity send = playTo(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link[0]));
            assertEquals(link[1], ReflectionHelpers.getField(send, "m_playToURI"));
        }
    }

    @Test
    public void backTwiceAsksToExitAndExitClosesTheApp() throws Exception {
        // The first Back only toasts exit_message and shows no dialog, and the second opens the
        // exit dialog. Confirming starts the launcher again, and delivering that intent to it must
        // finish the menu.
        HiShareActivity menu = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(menu.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.are_you_sure_want_to_exit_), shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(HiShareActivity.class.getName(), intent.getComponent().getClassName());
        main.newIntent(intent);
        assertTrue(menu.isFinishing());
    }
}
