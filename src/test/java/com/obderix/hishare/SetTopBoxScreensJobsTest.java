/*
 * Drives the search, type-select, file-browser and play-control activities through explicit
 * intents, with a SetTopBox and an UpdateServer running for each test. Each screen is built with
 * Robolectric, and the following screen is reached by reading the intent its shadow recorded as
 * started, so the steps run in the order a user would take them. Conditions that only come true
 * later, such as discovery results, list contents and received pushes, are checked through
 * Host.await.
 */
package com.obderix.hishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.MediaStoreProvider;
import standin.SetTopBox;
import standin.UpdateServer;

/** The other version's screens, started by explicit intents, against the set-top-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetTopBoxScreensJobsTest {
    /**
     * Set to null when a test closes the box itself, so that stop does not close it a second time.
     */
    private SetTopBox box;
    private UpdateServer updates;
    /**
     * Card root from Host.prepare; the play-control test builds its expected file paths and URLs
     * under it.
     */
    private File card;

    @Before
    public void start() throws Exception {
        card = Host.prepare();
        box = new SetTopBox();
        updates = new UpdateServer(1);
    }

    @After
    public void stop() {
        if (box != null) {
            box.close();
        }
        updates.close();
    }

    /**
     * Builds and sets up the search screen; with result true the intent carries the result extra,
     * and the tests expect the screen then to list the boxes and return the pick instead of going
     * straight on.
     */
    private static ActivityController<HiShareActivity> search(boolean result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiShareActivity.class);
        if (result) {
            intent.putExtra("result", true);
        }
        return Robolectric.buildActivity(HiShareActivity.class, intent).setup();
    }

    @Test
    public void searchGoesStraightOnWithTheOnlyBoxAndRemembersIt() throws Exception {
        // With exactly one box found, the search must finish by itself and start
        // SelectTypeActivity with that box's IP. It must also save the IP under ip in the
        // deviceinfo preferences, set HiShareActivity.center and request its ver.json from the
        // update server.
        HiShareActivity search = search(false).get();
        assertTrue(Host.await(() -> search.isFinishing()));
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SelectTypeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", next.getStringExtra("deviceip"));
        assertEquals("127.0.0.1", search.getSharedPreferences("deviceinfo", 0).getString("ip", null));
        assertNotNull(HiShareActivity.center);
        assertTrue(updates.requests.contains("null /index/update/c/Q5_HiShare/ver.json"));
    }

    @Test
    public void changingTheBoxListsItAndReturnsThePick() throws Exception {
        ActivityController<HiShareActivity> controller = search(true);
        HiShareActivity search = controller.get();
        ListView list = (ListView) search.findViewById(R.id.ipList);
        // The list fills in later, so a count of one is awaited rather than checked at once.
        assertTrue(Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(search.getString(R.string.search_device) + "(127.0.0.1)", row.getText().toString());
        row.performClick();
        // Picking a row answers with result code 0 and the picked IP in the result intent.
        assertEquals(0, shadowOf(search).getResultCode());
        assertEquals("127.0.0.1", shadowOf(search).getResultIntent().getStringExtra("deviceip"));

        // A second search in result mode is left with Back, which must answer with result code 1
        // and finish, unlike the 0 that a pick returns.
        HiShareActivity back = search(true).get();
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void withNoBoxTheHintShowsAndTheLogoSearchesAgain() throws Exception {
        // The box is closed before the search so that discovery finds nothing; a new box is opened
        // before the logo tap so that the repeated search can find it and finish.
        box.close();
        box = null;
        HiShareActivity search = search(false).get();
        assertTrue(Host.await(() -> search.findViewById(R.id.notfindhint).getVisibility() == View.VISIBLE));
        box = new SetTopBox();
        search.findViewById(R.id.searchlogo).performClick();
        // The progress view must show right after the tap, before the new search finishes.
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchProgress).getVisibility());
        assertTrue(Host.await(() -> search.isFinishing()));
    }

    @Test
    public void typeChoiceOpensTheBrowserAndChangesTheBox() throws Exception {
        // The header shows the search_device text with the IP in brackets, and it must change when
        // another box is picked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTypeActivity.class).putExtra("deviceip",
                "127.0.0.1");
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();
        assertEquals(select.getString(R.string.search_device) + "(127.0.0.1)",
                ((TextView) select.findViewById(R.id.select_device)).getText().toString());
        // Each button must open the browser with its type code, audio 1, picture 2 and video 0,
        // which are the codes the media-type rule maps.
        int[][] types = { { R.id.select_audio, 1 }, { R.id.select_picture, 2 }, { R.id.select_video, 0 } };
        for (int[] type : types) {
            select.findViewById(type[0]).performClick();
            Intent browse = shadowOf(select).getNextStartedActivity();
            assertEquals(BrowserFileActivity.class.getName(), browse.getComponent().getClassName());
            assertEquals(type[1], browse.getIntExtra("type", -1));
            assertEquals("127.0.0.1", browse.getStringExtra("deviceip"));
        }
        select.findViewById(R.id.select_change).performClick();
        Intent change = shadowOf(select).getNextStartedActivity();
        assertTrue(change.getBooleanExtra("result", false));
        // The change screen's answer is fed back with result code 0, the code a pick returns, and
        // the header must then show the new IP.
        shadowOf(select).receiveResult(change, 0, new Intent().putExtra("deviceip", "127.0.0.9"));
        assertEquals(select.getString(R.string.search_device) + "(127.0.0.9)",
                ((TextView) select.findViewById(R.id.select_device)).getText().toString());
    }

    /**
     * Builds and sets up the browser for one media type against a fixed device IP.
     */
    private static BrowserFileActivity browse(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserFileActivity.class).putExtra("type", type)
                .putExtra("deviceip", "127.0.0.1");
        return Robolectric.buildActivity(BrowserFileActivity.class, intent).setup().get();
    }

    /** The media store of a phone with no media. */
    public static class EmptyMediaStore extends MediaStoreProvider {
        /**
         * Answers every query with no rows but with the requested columns, so column lookups on
         * the cursor still find them.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new android.database.MatrixCursor(projection);
        }
    }

    @Test
    public void browserListsTheMediaStoresFilesOfTheType() throws Exception {
        BrowserFileActivity browser = browse(1);
        ListView list = (ListView) browser.findViewById(R.id.filelist);
        // The adapter is set only after the media query completes, so it is awaited.
        assertTrue(Host.await(() -> list.getAdapter() != null));
        assertEquals(browser.getString(R.string.audio) + "(127.0.0.1)",
                ((TextView) browser.findViewById(R.id.typehint)).getText().toString());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        // The list must hold exactly as many rows as MediaStoreProvider reports audio files.
        assertEquals(MediaStoreProvider.files("audio").size(), names.size());
        assertTrue(names.contains("second.mp3"));

        // Registering EmptyMediaStore under the media authority makes the browser opened after it
        // see no files; that browser must toast Notfindfile and show searchResult.
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");
        BrowserFileActivity empty = browse(2);
        assertTrue(Host.await(() -> browser.getString(R.string.Notfindfile).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.searchResult).getVisibility());
    }

    @Test
    public void playControlPushesThePhonesLinkAndSendsKey158OnLeaving() throws Exception {
        // The search, select and browse screens are passed through first so the play screen starts
        // from the same state as on a phone.
        HiShareActivity search = search(false).get();
        assertTrue(Host.await(() -> search.isFinishing()));
        Robolectric.buildActivity(SelectTypeActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        BrowserFileActivity browser = browse(2);
        ListView list = (ListView) browser.findViewById(R.id.filelist);
        assertTrue(Host.await(() -> list.getAdapter() != null));
        List<File> pictures = MediaStoreProvider.files("images");
        // The last picture is the one whose name holds a CJK character and a space, which the
        // pushed URL must carry percent-encoded.
        int last = pictures.size() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        Intent play = shadowOf(browser).getNextStartedActivity();
        ActivityController<PlayControlActivity> controller = Robolectric.buildActivity(PlayControlActivity.class, play).setup();
        // Expected URL: the phone's HTTP base, the card path, then the file name with that
        // character as %E5%85%89 and the space as %20.
        String url = "http://198.51.100.2:8077" + card + "/Pictures/%E5%85%89%20light.jpg";
        assertEquals(pictures.get(last), new File(card, "Pictures/\u5149 light.jpg"));
        // The box records each push as a line that starts with media 3, then the URL, then the
        // file's length in bytes.
        assertTrue(Host.await(() -> box.received.contains("media 3 " + url + " "
                + pictures.get(last).length() + " bytes")));
        // Next from the last picture wraps round to the first, and Pre then goes back to the last,
        // which is why the first URL must appear twice in all.
        controller.get().findViewById(R.id.next_btn).performClick();
        String first = "http://198.51.100.2:8077" + pictures.get(0).getPath();
        assertTrue(Host.await(() -> box.received.stream().anyMatch(r -> r.startsWith("media 3 " + first + " "))));
        controller.get().findViewById(R.id.pre_btn).performClick();
        assertTrue(Host.await(() -> box.received.stream().filter(r -> r.startsWith("media 3 " + url)).count() == 2));
        // The received pushes are cleared so that the wait below sees only what leaving the play
        // screen sends.
        box.received.clear();
        controller.pause().stop().destroy();
        // Destroying the play screen must send exactly a down and then an up of key 158, awaited
        // as two messages within 3000 ms.
        assertEquals(List.of("key 158 down", "key 158 up"), box.await(2, 3000));
    }
}
