/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.support.model;

import java.util.Arrays;
import java.util.List;

/** A content item: its id, its container's id, title, creator and resources. */
public abstract class DIDLObject {
    private final String id;
    private final String parentID;
    private final String title;
    private final String creator;
    private final List<Res> resources;

    protected DIDLObject(String id, String parentID, String title, String creator, Res... resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.creator = creator;
        // This list has a fixed size, whereas Cling's resource list can grow.
        this.resources = Arrays.asList(resources);
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public List<Res> getResources() {
        return resources;
    }

    /** @return the first resource, or null */
    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }
}
