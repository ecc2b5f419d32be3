/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.meta;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.teleal.cling.model.XMLUtil;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A device on the network, as its description gives it. */
public class RemoteDevice extends Device {

    public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services) {
        super(identity, type, details, services);
    }

    /**
     * Reads a device description fetched from location: service URLs are resolved against its
     * URLBase, or against location when it has none. The services' own descriptions aren't read.
     */
    public static RemoteDevice parse(URL location, String xml) throws IOException {
        Element root = XMLUtil.parse(xml).getDocumentElement();
        String urlBase = XMLUtil.text(root, "URLBase");
        URL base = urlBase == null || urlBase.isEmpty() ? location : new URL(urlBase);
        Element device = (Element) XMLUtil.elements(root, "device").item(0);
        if (device == null) {
            throw new IOException("no device in the description at " + location);
        }
        try {
            ArrayList<Service> services = new ArrayList<Service>();
            NodeList list = XMLUtil.elements(device, "service");
            for (int i = 0; i < list.getLength(); i++) {
                Element service = (Element) list.item(i);
                services.add(new Service(ServiceType.valueOf(XMLUtil.text(service, "serviceType")),
                        new URL(base, XMLUtil.text(service, "SCPDURL")),
                        new URL(base, XMLUtil.text(service, "controlURL"))));
            }
            return new RemoteDevice(new DeviceIdentity(UDN.valueOf(XMLUtil.text(device, "UDN"))),
                    DeviceType.valueOf(XMLUtil.text(device, "deviceType")),
                    new DeviceDetails(XMLUtil.text(device, "friendlyName")),
                    services.toArray(new Service[services.size()]));
        } catch (RuntimeException e) {
            throw new IOException("bad description at " + location + ": " + e);
        }
    }

    /** Fetches and reads the description at location and each service's description. */
    public static RemoteDevice describe(URL location) throws IOException {
        RemoteDevice device = parse(location, XMLUtil.read(location.openStream()));
        for (Service service : device.getServices()) {
            service.readDescription(XMLUtil.read(service.getDescriptorURL().openStream()));
        }
        return device;
    }
}
