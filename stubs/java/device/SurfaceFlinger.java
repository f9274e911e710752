/*
 * Stands in for the device's SurfaceFlinger service: a binder that answers transaction 10000
 * (interface token, then an activity name) with the count and the present times that a run has
 * fed to it for that activity.
 */
package device;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurfaceFlinger extends Binder {
    public static final SurfaceFlinger INSTANCE = new SurfaceFlinger();
    private static final Map<String, List<Long>> presentTimes = new HashMap<>();

    /** Adds frames that the named activity presented, in nanoseconds on System.nanoTime's clock. */
    public static synchronized void feed(String activity, long... times) {
        List<Long> list = presentTimes.computeIfAbsent(activity, k -> new ArrayList<>());
        for (long time : times) {
            list.add(time);
        }
    }

    public static synchronized void clear() {
        presentTimes.clear();
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 10000) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("android.ui.ISurfaceComposer");
        List<Long> times = presentTimes.getOrDefault(data.readString(), new ArrayList<>());
        reply.writeInt(times.size());
        for (long time : times) {
            reply.writeLong(time);
        }
        return true;
    }
}
