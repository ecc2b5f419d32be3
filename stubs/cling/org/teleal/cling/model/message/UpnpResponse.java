/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.message;

/** The HTTP status of an answer. */
public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "(HTTP " + statusCode + " " + statusMessage + ")";
    }
}
