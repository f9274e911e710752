/*
 * Stands in for the device's service manager: Robolectric's, with the SurfaceFlinger stand-in
 * registered under its name.
 */
package device;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class DeviceServiceManager extends ShadowServiceManager {

    @Implementation
    protected static IBinder getService(String name) {
        return checkService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        if ("SurfaceFlinger".equals(name)) {
            return SurfaceFlinger.INSTANCE;
        }
        return ShadowServiceManager.checkService(name);
    }

    @Resetter
    public static void reset() {
        ShadowServiceManager.reset();
    }
}
