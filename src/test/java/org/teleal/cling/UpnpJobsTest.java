package org.teleal.cling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

import standin.Renderer;

/** The replacement's jobs against the renderer stand-in, with the service bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class UpnpJobsTest {
    private ServiceController<AndroidUpnpServiceImpl> controller;
    private AndroidUpnpService upnp;
    private Renderer renderer;
    private final BlockingQueue<String> events = new ArrayBlockingQueue<String>(16);

    @Before
    public void bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        ComponentName name = new ComponentName(app, AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        app.bindService(new Intent(app, AndroidUpnpServiceImpl.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder service) {
                upnp = (AndroidUpnpService) service;
            }

            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        upnp.getRegistry().addListener(new RegistryListener() {
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                events.add("added " + device.getIdentity().getUdn());
            }

            public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
                events.add("removed " + device.getIdentity().getUdn());
            }
        });
        renderer = new Renderer("Living room TV");
    }

    @After
    public void unbind() {
        renderer.close();
        controller.destroy();
    }

    private Device find() throws InterruptedException {
        upnp.getControlPoint().search();
        assertEquals("added " + renderer.udn, events.poll(5, TimeUnit.SECONDS));
        return upnp.getRegistry().getDevice(UDN.valueOf(renderer.udn), true);
    }

    @Test
    public void searchFindsTheRendererAndByebyeRemovesIt() throws Exception {
        Device device = find();
        assertEquals("Living room TV", device.getDetails().getFriendlyName());
        assertEquals("MediaRenderer", device.getType().getType());
        assertTrue(device instanceof RemoteDevice);
        assertEquals(1, upnp.getRegistry().getDevices().size());
        renderer.close();
        assertEquals("removed " + renderer.udn, events.poll(5, TimeUnit.SECONDS));
        assertTrue(upnp.getRegistry().getDevices().isEmpty());
    }

    /** Runs an action through the control point; null on success, else the failure's message. */
    private String execute(ActionInvocation invocation) throws InterruptedException {
        final BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
        upnp.getControlPoint().execute(new ActionCallback(invocation) {
            public void success(ActionInvocation invocation) {
                result.add("ok");
            }

            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                result.add(operation.getStatusCode() + " " + defaultMsg);
            }
        });
        String r = result.poll(10, TimeUnit.SECONDS);
        return "ok".equals(r) ? null : r;
    }

    @Test
    public void actionsReachTheRendererAndFaultsComeBackAsFailures() throws Exception {
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[] { 1, 2, 3 });
            ex.close();
        });
        media.start();
        try {
            Service av = find().findService(new UDAServiceType("AVTransport"));
            ActionInvocation set = new ActionInvocation(av.getAction("SetAVTransportURI"));
            set.setInput("InstanceID", 0);
            set.setInput("CurrentURI", "http://127.0.0.1:" + media.getAddress().getPort() + "/song.mp3");
            set.setInput("CurrentURIMetaData", "");
            assertNull(execute(set));
            ActionInvocation play = new ActionInvocation(av.getAction("Play"));
            play.setInput("InstanceID", 0);
            play.setInput("Speed", "1");
            assertNull(execute(play));
            for (int i = 0; i < 50 && renderer.fetched == null; i++) {
                Thread.sleep(100);
            }
            assertEquals("200 audio/mpeg null 3 bytes", renderer.fetched);

            ActionInvocation position = new ActionInvocation(av.getAction("GetPositionInfo"));
            position.setInput("InstanceID", 0);
            assertNull(execute(position));
            assertEquals("00:03:00", position.getOutput("TrackDuration"));
            assertNotNull(position.getOutput("RelTime"));

            ActionInvocation unknown = new ActionInvocation(new Action("Record", av));
            assertEquals("500 Error: Invalid Action (401)", execute(unknown));
        } finally {
            media.stop(0);
        }
    }
}
