/*
 * Exercises the DLNA core from end to end: the media scan, the HTTP file server, discovery of a
 * Renderer, and playback through the DMR and playlist processors. Scan callbacks from the
 * Observer, and system and device callbacks from bindProcessor, are all turned into strings in one
 * blocking queue, so each test reads a single ordered stream from the other threads. The playback
 * test chains the parts together: scan fills ScanService's folder maps, the bound processor finds
 * the renderer, and a playlist listener plays each item change. The observer is unregistered after
 * each test because StaticValue holds registrations across tests.
 */
package com.obderix.hishare.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.http.HTTPServer;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.impl.PlaylistProcessorImpl;
import com.obderix.hishare.processor.impl.UpnpProcessorImpl;
import com.obderix.hishare.processor.interfaces.DMRProcessor;
import com.obderix.hishare.processor.interfaces.PlaylistProcessor;
import com.obderix.hishare.processor.interfaces.UpnpProcessor;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.processor.upnp.ScanService;
import com.obderix.hishare.utility.Utility;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Device;

import standin.Renderer;
import standin.Host;

/** The DLNA core's jobs: the scan, the file server, discovery and playback through the processors. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCoreJobsTest {
    private File card;
    /**
     * Filled from the scan, UPnP and player threads and read by the test thread with timeouts,
     * which is why a LinkedBlockingQueue is used.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Records one string per callback; the key is the folder name the media was grouped under.
     */
    private final Observer observer = new Observer() {
        public void updateVedio(String key, ArrayList<String> list) {
            events.add("video " + key);
        }

        public void updatePicture(String key, ArrayList<String> list) {
            events.add("picture " + key);
        }

        public void updateMusic(String key) {
            events.add("music " + key);
        }

        public void updateStartScan() {
            events.add("start");
        }

        public void updateScanResult() {
            events.add("end");
        }
    };

    @Before
    public void setUp() throws Exception {
        card = Host.prepare();
        // AppPreference.PREF is a static field that the app's code reads; it is pointed at this
        // run application's default preferences before any scan or playback.
        AppPreference.PREF = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Registrations live in StaticValue, so without this, observers from earlier tests would
        // go on receiving calls.
        StaticValue.removeObserver(observer);
    }

    /** Creates the scan service as Android would, and waits for its scan to end. */
    private List<String> scan() throws InterruptedException {
        // Registered before the service is created, so the "start" event cannot be missed.
        StaticValue.registerObserver(observer);
        Robolectric.buildService(ScanService.class).create();
        List<String> heard = new ArrayList<String>();
        String event;
        do {
            // Each poll waits up to 10 s. A timeout adds null and ends the loop, so a scan that
            // never ends returns a list whose last entry is null and fails the "end" check.
            event = events.poll(10, TimeUnit.SECONDS);
            heard.add(event);
        } while (event != null && !event.equals("end"));
        return heard;
    }

    @Test
    public void scanGroupsTheCardsMediaByFolder() throws Exception {
        List<String> heard = scan();
        assertEquals("start", heard.get(0));
        assertEquals("end", heard.get(heard.size() - 1));
        assertTrue(heard.containsAll(Arrays.asList("music Music", "music sdcard", "picture DCIM", "picture Pictures",
                "video Movies")));
        // start, five folder events and end make 7; the exact count shows that no other folder,
        // such as Documents, was reported.
        assertEquals(7, heard.size());
        assertEquals(3, ScanService.audio_pathStr_map.get("Music").size());
        // A file lying directly on the card is grouped under the key "sdcard".
        assertEquals(Arrays.asList(card + "/loose.mp3"), ScanService.audio_pathStr_map.get("sdcard"));
        // This is the order the scan yields. The playback test relies on it by playing new.jpg
        // first and expecting mid.png after next.
        assertEquals(Arrays.asList(card + "/DCIM/new.jpg", card + "/DCIM/mid.png", card + "/DCIM/old.jpg"),
                ScanService.photo_pathStr_map.get("DCIM"));
        assertEquals(2, ScanService.video_pathStr_map.get("Movies").size());
        assertEquals(null, ScanService.audio_pathStr_map.get("Documents"));
    }

    @Test
    public void fileServerServesTheLinkOfAScannedFile() throws Exception {
        scan();
        HTTPServer.start();
        File song = new File(card, "Music/first song.mp3");
        // The link comes from the first resource of the DIDL object, with the space in the file
        // name encoded as %20.
        String link = ScanService.getDIDLObjectInstanceFromPath(song.getPath()).getFirstResource().getValue();
        assertEquals("http://198.51.100.2:8077" + card + "/Music/first%20song.mp3", link);
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(song.toPath()), in.readAllBytes()));
        }
        assertEquals("audio/mpeg", c.getContentType());
        // The server must send the DLNA content-features header for an MP3 along with the
        // audio/mpeg type.
        assertEquals("DLNA.ORG_PN=MP3;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01100000000000000000000000000000",
                c.getHeaderField("contentFeatures.dlna.org"));
        // The same link pointing at a file that is not on the card must give 404.
        c = (HttpURLConnection) new URL(link.replace("first", "third")).openConnection();
        assertEquals(404, c.getResponseCode());
    }

    /** The app's processor, bound with Robolectric doing the host's part. */
    static UpnpProcessor bindProcessor(final BlockingQueue<String> events) throws Exception {
        // A plain activity that only serves as the processor's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpnpProcessor processor = new UpnpProcessorImpl(activity);
        processor.addSystemListener(new UpnpProcessor.SystemListener() {
            public void onStartComplete() {
                events.add("started");
            }

            public void onStartFailed() {
                events.add("start failed");
            }

            public void onNetworkChanged() {
            }

            public void onRouterError(String cause) {
                events.add("router error");
            }

            public void onRouterEnabledEvent() {
            }

            public void onRouterDisabledEvent() {
            }
        });
        processor.addDevicesListener(new UpnpProcessor.DevicesListener() {
            public void onDeviceAdded(Device device) {
                events.add("added " + device.getDetails().getFriendlyName());
            }

            public void onDeviceRemoved(Device device) {
                events.add("removed " + device.getDetails().getFriendlyName());
            }

            public void onDMSChanged() {
            }

            public void onDMRChanged() {
            }
        });
        processor.bindUpnpService();
        // Idling lets the queued service connection run, after which the processor starts and can
        // report onStartComplete.
        Host.idle();
        return processor;
    }

    /** onStartComplete and the renderer's arrival, in either order: the service may know it first. */
    private void awaitStartedAndAdded(String name) throws InterruptedException {
        // Two polls of up to 5 s each, accepted in either order; the failure message shows what
        // actually arrived.
        List<String> first = Arrays.asList(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS));
        assertTrue(first.toString(), first.contains("started") && first.contains("added " + name));
    }

    @Test
    public void processorFindsTheRendererAndFindsItAgainOnRefresh() throws Exception {
        try (Renderer renderer = new Renderer("Bedroom TV")) {
            UpnpProcessor processor = bindProcessor(events);
            awaitStartedAndAdded("Bedroom TV");
            assertEquals(1, processor.getDMRList().size());
            // A refresh must report the renderer as removed and then added again, and the list
            // must still hold it afterwards.
            processor.refreshDevicesList();
            assertEquals("removed Bedroom TV", events.poll(5, TimeUnit.SECONDS));
            assertEquals("added Bedroom TV", events.poll(5, TimeUnit.SECONDS));
            assertEquals("Bedroom TV", processor.getDMRList().iterator().next().getDetails().getFriendlyName());
            // Unbound inside the try, so the processor is released before the renderer closes.
            processor.unbindUpnpService();
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then checks once more in the assert, so a
     * condition that becomes true after the last sleep still passes.
     */
    private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void playbackThroughTheDmrProcessor() throws Exception {
        // Fills ScanService.photo_pathStr_map, which the playlist below is built from.
        scan();
        try (final Renderer renderer = new Renderer("Kitchen TV")) {
            final UpnpProcessor processor = bindProcessor(events);
            awaitStartedAndAdded("Kitchen TV");
            // Records the max of each position update and the name of each failed action as
            // strings in the same queue.
            processor.addDMRListener(new DMRProcessor.DMRProcessorListener() {
                public void onUpdatePosition(long current, long max) {
                    events.add("position " + max);
                }

                public void onActionFail(Action action, UpnpResponse response, String defaultMsg) {
                    events.add("fail " + action.getName());
                }

                public void onStoped() {
                    events.add("stopped");
                }

                public void onPlaying() {
                    events.add("playing");
                }

                public void onPaused() {
                    events.add("paused");
                }

                public void onErrorEvent(String error) {
                    events.add("error " + error);
                }

                public void onCheckURLStart() {
                }

                public void onCheckURLEnd() {
                }

                public void onCustom() {
                }
            });
            // The current renderer is set first, so that getDMRProcessor returns the processor for
            // it.
            processor.setCurrentDMR(processor.getDMRList().iterator().next().getIdentity().getUdn());
            final DMRProcessor dmr = processor.getDMRProcessor();
            PlaylistProcessor playlist = new PlaylistProcessorImpl();
            playlist.setList(ScanService.photo_pathStr_map.get("DCIM"));
            playlist.setCurrentItem(0);
            // As Now Playing joins them: an item change plays the new item.
            playlist.addListener(new PlaylistProcessor.PlaylistListener() {
                public void onItemChanged(PlaylistItem item, PlaylistProcessor.ChangeMode changeMode) {
                    dmr.setURIandPlay(item);
                }
            });
            dmr.setURIandPlay(playlist.getCurrentItem());
            await("fetched new.jpg", () -> renderer.fetched != null);
            // The renderer reports status, type, DLNA features and the byte count of what it
            // fetched; the count has to equal the file's length, so the whole file was served.
            assertEquals("200 image/jpeg DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=009"
                    + "00000000000000000000000000000 " + new File(card, "DCIM/new.jpg").length() + " bytes", renderer.fetched);
            assertTrue(renderer.uri.endsWith("/DCIM/new.jpg"));
            // The renderer has to report playing and a position update with a max of 180.
            await("playing and positions heard", () -> events.contains("playing") && events.contains("position 180"));

            dmr.pause();
            await("paused", () -> renderer.state.equals("PAUSED_PLAYBACK") && events.contains("paused"));
            dmr.play();
            await("playing again", () -> renderer.state.equals("PLAYING"));
            // getTimeString(75) gives 00:01:15, which must reach the renderer as a REL_TIME seek
            // on instance 0.
            dmr.seek(Utility.getTimeString(75));
            await("seek", () -> renderer.actions.contains("Seek InstanceID=0 Unit=REL_TIME Target=00:01:15"));
            dmr.setVolume(30);
            await("volume", () -> renderer.volume == 30);
            assertEquals(100, dmr.getMaxVolume());

            // next only changes the playlist; the listener added above turns that change into
            // setURIandPlay for mid.png.
            playlist.next();
            await("next file", () -> renderer.uri.endsWith("/DCIM/mid.png") && renderer.state.equals("PLAYING"));

            // Points at the file server but at a file that is not on the card, so the renderer
            // must report "Cannot open" followed by that URL.
            PlaylistItem gone = new PlaylistItem();
            gone.setUrl("http://198.51.100.2:8077" + card + "/DCIM/gone.jpg");
            dmr.setURIandPlay(gone);
            await("error", () -> events.contains("error Cannot open " + gone.getUrl()));
            processor.unbindUpnpService();
        }
    }
}
