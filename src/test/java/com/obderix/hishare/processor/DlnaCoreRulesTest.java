/*
 * Checks rules of the DLNA core that need no network. It covers how PlaylistProcessorImpl indexes,
 * wraps and resets its items, which DIDL class, MIME type, id and size ScanService gives a path
 * according to its extension, and how Utility converts between seconds and time strings.
 */
package com.obderix.hishare.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obderix.hishare.artisan.AppPreference;
import com.obderix.hishare.processor.impl.PlaylistProcessorImpl;
import com.obderix.hishare.processor.model.PlaylistItem;
import com.obderix.hishare.processor.upnp.ScanService;
import com.obderix.hishare.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.VideoItem;

import standin.SdCard;

@RunWith(RobolectricTestRunner.class)
public class DlnaCoreRulesTest {

    @Test
    public void playlistWrapsAroundAndKeepsItsBounds() throws Exception {
        // The card is mounted and AppPreference.PREF is set before the playlist is built, as in
        // the other tests.
        SdCard.mount();
        AppPreference.PREF = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PlaylistProcessorImpl playlist = new PlaylistProcessorImpl();
        assertNull(playlist.getCurrentItem());
        playlist.setList(new ArrayList<String>(Arrays.asList("/a/b/1.mp3", "/a/b/2.mp3", "/a/b/3.mp3")));
        // Index 3 is out of range for three items, so -1 is returned and the index stays at -1.
        assertEquals(-1, playlist.setCurrentItem(3));
        assertEquals(-1, playlist.getCurrentItemIndex());
        assertEquals(2, playlist.setCurrentItem(2));
        // next from the last item, index 2, wraps to 0, and previous from 0 wraps back to 2.
        playlist.next();
        assertEquals(0, playlist.getCurrentItemIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentItemIndex());
        // Setting a new list clears the current item; with one item, next wraps onto itself and
        // the index stays 0.
        playlist.setList(new ArrayList<String>(Arrays.asList("/a/b/1.mp3")));
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentItem(0);
        playlist.next();
        assertEquals(0, playlist.getCurrentItemIndex());
    }

    @Test
    public void didlObjectsFollowTheFileType() throws Exception {
        File card = SdCard.mount();
        AppPreference.PREF = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Creating the service first prepares ScanService before getDMRProcessor's DIDL objects
        // are asked for.
        Robolectric.buildService(ScanService.class).create();
        DIDLObject track = ScanService.getDIDLObjectInstanceFromPath(card + "/Music/Mixed.Case.MP3");
        assertTrue(track instanceof MusicTrack);
        assertEquals("0/1/Mixed.Case.MP3", track.getId());
        assertEquals("audio/mpeg", track.getFirstResource().getProtocolInfo().getContentFormat());
        assertEquals(PlaylistItem.Type.AUDIO_LOCAL, PlaylistItem.createFromDLDIObject(track).getType());
        DIDLObject video = ScanService.getDIDLObjectInstanceFromPath(card + "/Movies/clip.mp4");
        assertTrue(video instanceof VideoItem);
        assertEquals("0/2", video.getParentID());
        DIDLObject image = ScanService.getDIDLObjectInstanceFromPath(card + "/DCIM/mid.png");
        assertTrue(image instanceof ImageItem);
        // The resource size has to equal the file's length on the card.
        assertEquals(Long.valueOf(new File(card, "DCIM/mid.png").length()), image.getFirstResource().getSize());
        // Only the extension matters: these paths do not exist, yet flv, wmv and rmvb still give
        // video.
        assertEquals("video/x-flv", ScanService.getDIDLObjectInstanceFromPath("/x/y/z.flv").getFirstResource()
                .getProtocolInfo().getContentFormat());
        assertTrue(ScanService.getDIDLObjectInstanceFromPath("/x/y/z.wmv") instanceof VideoItem);
        assertTrue(ScanService.getDIDLObjectInstanceFromPath("/x/y/z.rmvb") instanceof VideoItem);
        // An unknown extension, or none at all, gives null rather than an object.
        assertNull(ScanService.getDIDLObjectInstanceFromPath(card + "/Documents/readme.xyz"));
        assertNull(ScanService.getDIDLObjectInstanceFromPath(card + "/Documents/NOEXTENSION"));
    }

    @Test
    public void timeStringsBothWays() {
        assertEquals("00:00:00", Utility.getTimeString(0));
        // 3723 s is 1 h, 2 min and 3 s, giving 01:02:03. The reverse parse accepts a one-digit
        // hour and drops the .500 fraction, while text that does not parse, or null, gives 0.
        assertEquals("01:02:03", Utility.getTimeString(3723));
        assertEquals(3723, Utility.getTimeSeconds("1:02:03.500"));
        assertEquals(75, Utility.getTimeSeconds("00:01:15"));
        assertEquals(0, Utility.getTimeSeconds("NOT_IMPLEMENTED"));
        assertEquals(0, Utility.getTimeSeconds(null));
    }
}
