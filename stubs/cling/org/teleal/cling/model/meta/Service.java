/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.meta;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.XMLUtil;
import org.teleal.cling.model.types.ServiceType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A service of a device: its type, its URLs, and the actions and value ranges of its description
 * (SCPD).
 */
public class Service {
    private final ServiceType serviceType;
    private final URL descriptorURL;
    private final URL controlURL;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, Long> maximums = new HashMap<String, Long>();

    public Service(ServiceType serviceType, URL descriptorURL, URL controlURL) {
        this.serviceType = serviceType;
        this.descriptorURL = descriptorURL;
        this.controlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    public URL getControlURL() {
        return controlURL;
    }

    /** @return the action of that name in the description, or null */
    public Action getAction(String name) {
        return actions.get(name);
    }

    /** @return the allowed maximum of a state variable, or null when the description gives none */
    public Long getAllowedMaximum(String stateVariable) {
        return maximums.get(stateVariable);
    }

    /** Reads the actions and the state variables' allowed maximums from the SCPD. */
    public void readDescription(String scpd) throws IOException {
        Element root = XMLUtil.parse(scpd).getDocumentElement();
        NodeList list = XMLUtil.elements(root, "action");
        for (int i = 0; i < list.getLength(); i++) {
            String name = XMLUtil.text((Element) list.item(i), "name");
            actions.put(name, new Action(name, this));
        }
        list = XMLUtil.elements(root, "stateVariable");
        for (int i = 0; i < list.getLength(); i++) {
            Element variable = (Element) list.item(i);
            String maximum = XMLUtil.text(variable, "maximum");
            if (maximum != null) {
                maximums.put(XMLUtil.text(variable, "name"), Long.valueOf(maximum));
            }
        }
    }
}
