/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.teleal.cling.model.XMLUtil;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Posts an action to its service's control URL as SOAP, and hands the answer to success, or an
 * HTTP error or SOAP fault to failure.
 */
public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    /**
     * @param operation the HTTP status of the answer, null when none came
     * @param defaultMsg what went wrong, with the UPnP error's description when the service gave one
     */
    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        Service service = actionInvocation.getAction().getService();
        String name = actionInvocation.getAction().getName();
        String type = service.getServiceType().toString();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + name + " xmlns:u=\"" + type + "\">");
        for (Map.Entry<String, String> in : actionInvocation.getInput().entrySet()) {
            body.append('<').append(in.getKey()).append('>').append(XMLUtil.escape(in.getValue()))
                    .append("</").append(in.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        UpnpResponse response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + name + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            response = new UpnpResponse(connection.getResponseCode(), connection.getResponseMessage());
            InputStream in = response.getStatusCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            String error = readAnswer(actionInvocation, response, in == null ? "" : XMLUtil.read(in));
            if (error == null) {
                success(actionInvocation);
            } else {
                failure(actionInvocation, response, error);
            }
        } catch (IOException e) {
            failure(actionInvocation, response, "Error: " + e);
        }
    }

    /**
     * Reads a SOAP answer: the outputs of a successful one go to the invocation.
     * 
     * @return null on success, or what went wrong
     */
    private static String readAnswer(ActionInvocation invocation, UpnpResponse response, String body) {
        Element envelope = null;
        try {
            envelope = body.isEmpty() ? null : XMLUtil.parse(body).getDocumentElement();
        } catch (IOException e) {
            // no SOAP in the answer
        }
        if (envelope != null && XMLUtil.elements(envelope, "Fault").getLength() > 0) {
            String code = XMLUtil.text(envelope, "errorCode");
            String description = XMLUtil.text(envelope, "errorDescription");
            return "Error: " + (description != null ? description : XMLUtil.text(envelope, "faultstring"))
                    + (code != null ? " (" + code + ")" : "");
        }
        if (response.getStatusCode() >= 300 || envelope == null) {
            return "Error: " + response;
        }
        NodeList answers = XMLUtil.elements(envelope, invocation.getAction().getName() + "Response");
        if (answers.getLength() == 0) {
            return "Error: no " + invocation.getAction().getName() + "Response in the answer";
        }
        for (Node out = answers.item(0).getFirstChild(); out != null; out = out.getNextSibling()) {
            if (out instanceof Element) {
                invocation.setOutput(out.getLocalName(), out.getTextContent());
            }
        }
        return null;
    }
}
