/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;

public class MusicTrack extends DIDLObject {
    private final String album;
    private final String artist;

    public MusicTrack(String id, String parentID, String title, String creator, String album, String artist,
            Res... resources) {
        super(id, parentID, title, creator, resources);
        this.album = album;
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }
}
