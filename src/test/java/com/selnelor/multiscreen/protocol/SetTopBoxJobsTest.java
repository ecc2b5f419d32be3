/*
 * Runs the multiscreen library's public calls against a SetTopBox on loopback; a new box is
 * started before each test and closed after it, and box.await collects the lines it logs. post
 * sends a multicast request through DeviceDiscovery and blocks until the stop event, and discover
 * requires exactly one device from it. Each control test builds a RemoteControlCenter from that
 * device's services, and every test that closes the box starts a new one before ending, so stopBox
 * always has a box to close.
 */
package com.selnelor.multiscreen.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.multiscreen.protocol.message.MulticastMessage;
import com.selnelor.multiscreen.protocol.message.TouchRequest;
import com.selnelor.multiscreen.protocol.remote.RemoteAppList;
import com.selnelor.multiscreen.protocol.remote.RemoteControlCenter;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.SetTopBox;

/** The library's jobs, each from its public call, against the set-top-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetTopBoxJobsTest {
    private SetTopBox box;

    @Before
    public void startBox() throws Exception {
        box = new SetTopBox();
    }

    @After
    public void stopBox() {
        box.close();
    }

    /** Posts a discovery request as HiShareActivity does, and gives what was found once it stopped. */
    static ArrayList<DeviceInfo> post(String body, final List<Integer> events) throws Exception {
        DeviceDiscovery discovery = new DeviceDiscovery();
        // Only stop events go in here; the test thread waits up to 8 s for one.
        final BlockingQueue<Integer> stops = new ArrayBlockingQueue<Integer>(4);
        discovery.addListerner(new DeviceDiscoveryListener() {
            public void notify(int event) {
                // Called from the discovery's own thread, which is why callers pass a
                // CopyOnWriteArrayList.
                events.add(event);
                if (event == EVENT_STOP_DISCOVERY) {
                    stops.add(event);
                }
            }
        });
        MulticastMessage msg = new MulticastMessage();
        msg.mType = MulticastMessage.TYPE_REQUEST;
        msg.mBody = body.getBytes("UTF-8");
        discovery.postRequest(InetAddress.getByName(SetTopBox.GROUP), SetTopBox.DISCOVERY_PORT, msg);
        assertTrue("discovery stopped", stops.poll(8, TimeUnit.SECONDS) != null);
        // Read only after the stop event, so the list is complete for the round.
        return discovery.getDeviceList();
    }

    static DeviceInfo discover(List<Integer> events) throws Exception {
        ArrayList<DeviceInfo> devices = post("getServices", events);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    @Test
    public void discoveryFindsTheBoxAndItsServices() throws Exception {
        List<Integer> events = new CopyOnWriteArrayList<Integer>();
        DeviceInfo dev = discover(events);
        // The box answers from loopback, and each service port comes from its reply.
        assertEquals("127.0.0.1", dev.getDeviceIP());
        assertEquals(8800, dev.getService("heartbeat").getServicePort());
        assertEquals(8822, dev.getService("vinput").getServicePort());
        assertEquals(8867, dev.getService("pushserver").getServicePort());
        assertEquals(11021, dev.getService("gsensor").getServicePort());
        assertEquals(8821, dev.getService("checknetwork").getServicePort());
        assertTrue(events.containsAll(Arrays.asList(DeviceDiscoveryListener.EVENT_START_DISCOVERY,
                DeviceDiscoveryListener.EVENT_NEW_DEVICE, DeviceDiscoveryListener.EVENT_STOP_DISCOVERY)));
    }

    @Test
    public void discoveryServerAnswersOnlyGetServices() throws Exception {
        // The box answers only getServices, so any other request ends the round with an empty
        // list.
        assertTrue(post("getApps", new CopyOnWriteArrayList<Integer>()).isEmpty());
    }

    @Test
    public void aRoundWaitsItsWholeTimeForABoxThatAnswersLateAndClosesItsSocket() throws Exception {
        // With the box closed, only lateBox can answer, and it waits 1500 ms before replying.
        box.close();
        DeviceDiscovery lateBox = new DeviceDiscovery();
        lateBox.setMessageHandler(request -> {
            try {
                // Returning null sends no reply, so any message that is not a request goes
                // unanswered.
                if (MulticastMessage.fromByteArray(request.getData()).mType != MulticastMessage.TYPE_REQUEST) {
                    return null;
                }
                Thread.sleep(1500);
                MulticastMessage reply = new MulticastMessage();
                reply.mType = MulticastMessage.TYPE_RESPONSE;
                reply.mBody = "<Services><Service name=\"heartbeat\" port=\"8800\"/></Services>".getBytes("UTF-8");
                byte[] bytes = reply.getBytes();
                return new DatagramPacket(bytes, bytes.length, request.getAddress(), request.getPort());
            } catch (Exception e) {
                return null;
            }
        });
        lateBox.startDiscoveryServer(InetAddress.getByName(SetTopBox.GROUP), SetTopBox.DISCOVERY_PORT);
        // Gives the server time to start listening before the request goes out.
        Thread.sleep(300);
        try {
            // Counts the process's open file descriptors before and after the round. The late
            // reply still being counted shows that the round waited its whole time, and equal
            // counts show that it closed its socket.
            int open = new File("/proc/self/fd").list().length;
            assertEquals(1, post("getServices", new CopyOnWriteArrayList<Integer>()).size());
            assertEquals(open, new File("/proc/self/fd").list().length);
        } finally {
            lateBox.stopDiscoverServer();
            // A new box, so that stopBox has one to close.
            box = new SetTopBox();
        }
    }

    @Test
    public void keysReachTheBoxWrappedInShiftWhenShifted() throws Exception {
        RemoteControlCenter center = new RemoteControlCenter(discover(new CopyOnWriteArrayList<Integer>()));
        // The box must log 158 as down then up; 230 as 30 pressed between 42 down and 42 up; and
        // 28 with mode 0 as down and with mode 2 as up, which makes eight lines, awaited for up to
        // 3 s.
        center.getRemoteKeyboard().remoteSendDownAndUpKeyCode(158);
        center.getRemoteKeyboard().remoteSendDownAndUpKeyCode(230);
        center.getRemoteKeyboard().remoteSendDownOrUpKeyCode(28, 0);
        center.getRemoteKeyboard().remoteSendDownOrUpKeyCode(28, 2);
        assertEquals(Arrays.asList("key 158 down", "key 158 up", "key 42 down", "key 30 down", "key 30 up",
                "key 42 up", "key 28 down", "key 28 up"), box.await(8, 3000));
        center.destroy();
    }

    @Test
    public void touchReachesTheBox() throws Exception {
        RemoteControlCenter center = new RemoteControlCenter(discover(new CopyOnWriteArrayList<Integer>()));
        center.getRemoteTouch().sendMultiTouchEvent(
                new TouchRequest((short) 2, new int[] { 10, 30 }, new int[] { 20, 40 }));
        assertEquals(Arrays.asList("touch 2 (10,20) (30,40)"), box.await(1, 3000));
        center.destroy();
    }

    @Test
    public void mediaReachesThePushServerWhichFetchesIt() throws Exception {
        RemoteControlCenter center = new RemoteControlCenter(discover(new CopyOnWriteArrayList<Integer>()));
        // Nothing answers at this URL, so the box logs -1 bytes, which shows that it did try to
        // fetch the media.
        center.getRemoteMedia().playMedia(2, "http://127.0.0.1:1/none.mp3");
        assertEquals(Arrays.asList("media 2 http://127.0.0.1:1/none.mp3 -1 bytes"), box.await(1, 3000));
        center.destroy();
    }

    @Test
    public void appListAndLaunch() throws Exception {
        RemoteControlCenter center = new RemoteControlCenter(discover(new CopyOnWriteArrayList<Integer>()));
        RemoteAppList apps = center.getRemoteAppControl();
        // Fills mAppList before it returns, since the size is checked straight away.
        apps.updateAppList();
        assertEquals(3, apps.mAppList.size());
        assertEquals("com.box.browser", apps.mAppList.get(1).getPackageName());
        apps.launchApp("com.box.browser");
        assertEquals(Arrays.asList("app list test", "launch com.box.browser"), box.await(2, 3000));
        center.destroy();
        // destroy also empties the app list.
        assertTrue(apps.mAppList.isEmpty());
    }

    @Test
    public void keepAliveIsQuietWhileTheBoxEchoesAndFailsOnceItStops() throws Exception {
        RemoteControlCenter center = new RemoteControlCenter(discover(new CopyOnWriteArrayList<Integer>()));
        assertTrue(center.getCheckNetworkServiceStatus());
        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<Boolean>(4);
        // The callback is only expected on failure: no result while the box answers, then FALSE
        // within 12 s of it closing.
        center.remoteKeepAliveToHost(result -> results.add(result));
        assertEquals(null, results.poll(6, TimeUnit.SECONDS));
        box.close();
        assertEquals(Boolean.FALSE, results.poll(12, TimeUnit.SECONDS));
        box = new SetTopBox();
        center.remoteKeepAliveToHost(result -> results.add(result)); // asked again once the box is back
        assertEquals(null, results.poll(6, TimeUnit.SECONDS));
        box.close();
        assertEquals(Boolean.FALSE, results.poll(12, TimeUnit.SECONDS));
        center.destroy();
        // After destroy, no ConnectionStatusThread may still be running.
        assertTrue(Host.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("ConnectionStatusThread"))));
        // A new box, so that stopBox has one to close.
        box = new SetTopBox();
    }

    @Test
    public void checkNetworkStatusFollowsTheServices() {
        // A device without a checknetwork service reports false.
        assertFalse(new RemoteControlCenter(new DeviceInfo("127.0.0.1")).getCheckNetworkServiceStatus());
    }
}
