/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.support.model;

/** A resource of an item: where to get it (value, a URL), its protocol info and size. */
public class Res {
    private final ProtocolInfo protocolInfo;
    private final Long size;
    private final String value;

    public Res(ProtocolInfo protocolInfo, Long size, String value) {
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.value = value;
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public Long getSize() {
        return size;
    }

    public String getValue() {
        return value;
    }
}
