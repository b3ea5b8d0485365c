/*
 * Stands in for the part of the Android system that Robolectric lacks: startService bringing
 * MonitorService up, bindService reaching it, and BroadcastReceiver.peekService handing its binder
 * to a receiver (Robolectric's peekService returns null). start() does just that and returns the
 * service; as a shadow of BroadcastReceiver this class answers peekService with that binder.
 */
package ru.talmelia.MiragePrivate.Monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class AndroidSystem extends ShadowBroadcastReceiver {
    static IBinder binder;
    static Application app;

    /** Creates MonitorService as startService would and makes it reachable by bindService and peekService. */
    public static MonitorService start() {
        MonitorService s = Robolectric.buildService(MonitorService.class).create().get();
        app = RuntimeEnvironment.getApplication();
        binder = s.onBind(new Intent(app, MonitorService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class), binder);
        return s;
    }

    @Implementation
    protected IBinder peekService(Context c, Intent i) {
        // Robolectric calls no @Resetter of a shadow that its annotation processor has not seen:
        // a binder of an earlier test's application counts as gone.
        boolean ours = i.getComponent() != null && i.getComponent().getClassName().equals(MonitorService.class.getName());
        return ours && app == RuntimeEnvironment.getApplication() ? binder : null;
    }

    @Resetter
    public static void reset() { binder = null; app = null; }
}
