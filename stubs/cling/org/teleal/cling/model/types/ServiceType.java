/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.types;

/** urn:NAMESPACE:service:TYPE:VERSION; a service implements a type of the same or a lower version. */
public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static ServiceType valueOf(String s) {
        String[] parts = s.split(":");
        if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("service")) {
            throw new IllegalArgumentException("not a service type: " + s);
        }
        return new ServiceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    /**
     * There is no equals here, unlike Cling's ServiceType, so two equal types are still different
     * objects.
     */
    public boolean implementsVersion(ServiceType that) {
        return namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
