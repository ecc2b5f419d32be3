/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.types;

/** A device's unique name, equal by its identifier ("uuid:" aside). */
public class UDN {
    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public static UDN valueOf(String udn) {
        return new UDN(udn.startsWith("uuid:") ? udn.substring(5) : udn);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN) o).identifierString.equals(identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }
}
