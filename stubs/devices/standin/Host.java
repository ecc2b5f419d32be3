/*
 * Stand-in for what Android itself does for the app, which Robolectric leaves to its caller: not part
 * of the app. It mounts the SD card and the media store, hands the UPnP service's own binder to
 * bindService, creates the services the app started, and runs the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.observer.Observer;
import com.obderix.hishare.processor.upnp.ScanService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class Host {
    private static ServiceController<AndroidUpnpServiceImpl> upnp;

    /** Before the app starts: a new run of the app, the SD card, the media store, and the UPnP service to bind. */
    public static File prepare() throws IOException {
        if (StaticValue.UPNP_PROCESSOR != null) {
            StaticValue.UPNP_PROCESSOR.unbindUpnpService();
            StaticValue.UPNP_PROCESSOR = null;
        }
        File card = SdCard.mount();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (upnp != null) {
            upnp.destroy();
        }
        Application app = RuntimeEnvironment.getApplication();
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // onBind gets null here, while Android passes it the Intent given to bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                upnp.get().onBind(null));
        return card;
    }

    /** Creates the services the app started, waits for the media scan to end, and runs the main looper. */
    public static void runStartedServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ScanService.class.getName().equals(intent.getComponent().getClassName())) {
                final CountDownLatch scanned = new CountDownLatch(1);
                Observer end = new Observer() {
                    public void updateVedio(String ipAddress, ArrayList<String> list) {
                    }

                    public void updatePicture(String ipAddress, ArrayList<String> list) {
                    }

                    public void updateMusic(String ipAddress) {
                    }

                    public void updateStartScan() {
                    }

                    public void updateScanResult() {
                        scanned.countDown();
                    }
                };
                ScanService.observers.add(end);
                // The startId is always 1 here, whereas Android gives each start of a service its
                // own id.
                Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1);
                // left registered: the scan thread may still be going through the observers
                scanned.await(10, TimeUnit.SECONDS);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
