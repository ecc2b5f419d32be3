/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * The UPnP stack as an Android service: it opens its SSDP sockets when created and closes them
 * when destroyed; a bound client gets an AndroidUpnpService.
 */
public class AndroidUpnpServiceImpl extends Service {
    protected Registry registry;
    protected ControlPoint controlPoint;

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new Registry();
        try {
            controlPoint = new ControlPoint(registry);
        } catch (IOException e) {
            Log.e("AndroidUpnpServiceImpl", "cannot open the network", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        if (controlPoint != null) {
            controlPoint.shutdown();
        }
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public Registry getRegistry() {
            return registry;
        }

        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
