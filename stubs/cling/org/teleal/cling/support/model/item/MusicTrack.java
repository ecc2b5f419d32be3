/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;

/** A music track; the app reads neither its album nor its artist, so they aren't kept. */
public class MusicTrack extends DIDLObject {

    public MusicTrack(String id, String parentID, String title, String creator, String album, String artist,
            Res... resources) {
        super(id, parentID, title, creator, resources);
    }
}
