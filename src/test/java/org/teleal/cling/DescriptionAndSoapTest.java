package org.teleal.cling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;

public class DescriptionAndSoapTest {
    private static final String DEVICE = "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>TV</friendlyName><UDN>uuid:1234</UDN><serviceList>"
            + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:2</serviceType>"
            + "<SCPDURL>scpd/av.xml</SCPDURL><controlURL>/ctl/av</controlURL></service>"
            + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<SCPDURL>http://10.0.0.9:80/rc.xml</SCPDURL><controlURL>ctl/rc</controlURL></service>"
            + "</serviceList></device>";

    @Test
    public void serviceURLsResolveAgainstTheLocationOrTheURLBase() throws Exception {
        URL location = new URL("http://192.0.2.1:4000/dev/description.xml");
        RemoteDevice device = RemoteDevice.parse(location, "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" + DEVICE + "</root>");
        assertEquals(new UDN("1234"), device.getIdentity().getUdn());
        Service av = device.findService(new UDAServiceType("AVTransport"));
        assertEquals("http://192.0.2.1:4000/dev/scpd/av.xml", av.getDescriptorURL().toString());
        assertEquals("http://192.0.2.1:4000/ctl/av", av.getControlURL().toString());
        Service rc = device.findService(new UDAServiceType("RenderingControl"));
        assertEquals("http://10.0.0.9:80/rc.xml", rc.getDescriptorURL().toString());

        device = RemoteDevice.parse(location, "<root><URLBase>http://192.0.2.7:5000/base/</URLBase>" + DEVICE + "</root>");
        rc = device.findService(new UDAServiceType("RenderingControl"));
        assertEquals("http://192.0.2.7:5000/base/ctl/rc", rc.getControlURL().toString());
        assertNull(device.findService(new UDAServiceType("ConnectionManager")));
    }

    @Test
    public void scpdGivesActionsAndTheVolumeMaximum() throws Exception {
        Service rc = new Service(new UDAServiceType("RenderingControl"), null, null);
        rc.readDescription("<scpd><actionList><action><name>SetVolume</name></action></actionList><serviceStateTable>"
                + "<stateVariable><name>Mute</name><dataType>boolean</dataType></stateVariable>"
                + "<stateVariable><name>Volume</name><allowedValueRange><minimum>0</minimum><maximum>60</maximum>"
                + "</allowedValueRange></stateVariable></serviceStateTable></scpd>");
        assertEquals("SetVolume", rc.getAction("SetVolume").getName());
        assertNull(rc.getAction("GetVolume"));
        assertEquals(Long.valueOf(60), rc.getAllowedMaximum("Volume"));
        assertNull(rc.getAllowedMaximum("Mute"));
    }

    private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";

    @Test
    public void soapAnswersFillOutputsAndFaultsGiveTheirDescription() {
        ActionInvocation get = new ActionInvocation(new Action("GetVolume", null));
        assertNull(ActionCallback.readAnswer(get, new UpnpResponse(200, "OK"), String.format(ENVELOPE,
                "<u:GetVolumeResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">"
                        + "<CurrentVolume>35</CurrentVolume></u:GetVolumeResponse>")));
        assertEquals("35", get.getOutput("CurrentVolume"));

        assertEquals("Error: Transition not available (701)", ActionCallback.readAnswer(get, new UpnpResponse(500, "Internal"),
                String.format(ENVELOPE, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
                        + "<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>")));
        assertEquals("Error: (HTTP 404 Not Found)", ActionCallback.readAnswer(get, new UpnpResponse(404, "Not Found"), ""));
        assertEquals("Error: no GetVolumeResponse in the answer",
                ActionCallback.readAnswer(get, new UpnpResponse(200, "OK"), String.format(ENVELOPE, "")));
    }
}
