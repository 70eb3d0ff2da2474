/*
 * Lets tests step a Robolectric app as a device would, feeding recorded intents into one
 * AttractiveService and new activities while time advances.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import br.com.solronor.AttractiveService;
import br.com.solronor.MainActivity;
import br.com.solronor.PlayerActivity;

/**
 * Stand-in for the Android host under Robolectric, which runs no service by itself: it creates
 * AttractiveService for the recorded start intents (one instance, as Android keeps) and hands its
 * binder to bindService, opens each recorded activity intent and closes the finished ones, and
 * idles the main looper as time passes, so that timers and HTTP callbacks run.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Activity, List<BroadcastReceiver>> receivers = new HashMap<>();
    public ServiceController<AttractiveService> service;
    public int startId = 0;
    public volatile long busySince = 0;

    /**
     * On a device time passes while the main thread waits. Robolectric's clock moves only when
     * the looper is idled, so a wait on it (ExoPlayer's release) would never end: while a step
     * has been busy for over 200 ms, this moves the clock on with real time.
     */
    public final Thread clock = new Thread(() -> {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            long since = busySince;
            if (since != 0 && System.currentTimeMillis() - since > 200) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            }
        }
    }, "host-clock");

    /**
     * Points the app at a service, as the setting that AppLog.defaultServerUrl reads.
     */
    public AndroidHost(String serverUrl) {
        System.setProperty("signage.server", serverUrl);
        clock.setDaemon(true);
        clock.start();
    }

    /**
     * Opens MainActivity as the launcher does.
     */
    public void launch() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName()));
    }

    public AttractiveService service() {
        if (service == null) {
            Intent intent = new Intent(app, AttractiveService.class);
            service = Robolectric.buildService(AttractiveService.class, intent).create();
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AttractiveService.class), service.get().onBind(intent));
        }
        return service.get();
    }

    public void open(Intent intent) {
        try {
            // Every intent opens a new activity instance, ignoring its flags and the target's
            // launch mode, unlike Android, which may reuse or clear existing activities.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (type == PlayerActivity.class) {
                service();
            }
            List<BroadcastReceiver> before = registeredReceivers();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
            List<BroadcastReceiver> own = registeredReceivers();
            own.removeAll(before);
            receivers.put(controller.get(), own);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<BroadcastReceiver> registeredReceivers() {
        List<BroadcastReceiver> list = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            list.add(wrapper.broadcastReceiver);
        }
        return list;
    }

    /**
     * The newest activity that is not finishing, or null.
     */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Lets millis of app time pass, then delivers what was started until nothing is left.
     */
    public void step(long millis) {
        busySince = System.currentTimeMillis();
        try {
            deliver(millis);
        } finally {
            busySince = 0;
        }
    }

    public void deliver(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // onStartCommand always gets flags 0 and its return value is dropped, unlike
                // Android, which uses that value to decide whether to restart the service.
                service().onStartCommand(intent, 0, ++startId);
                more = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                open(intent);
                more = true;
            }
            List<Activity> destroyed = new ArrayList<>();
            for (ActivityController<? extends Activity> controller : activities) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    destroyed.add(controller.get());
                    more = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // As Android does after a destroyed activity's own posts: its leaked receivers go.
            for (Activity activity : destroyed) {
                List<BroadcastReceiver> leaked = receivers.remove(activity);
                leaked.retainAll(registeredReceivers());
                for (BroadcastReceiver receiver : leaked) {
                    app.unregisterReceiver(receiver);
                }
            }
        }
    }

    /**
     * Steps as real time passes, speed times faster, until done holds or realMillis are over.
     * Returns whether done holds.
     */
    public boolean runUntil(BooleanSupplier done, long realMillis, double speed) {
        long end = System.currentTimeMillis() + realMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            step((long) (20 * speed));
        }
        return true;
    }
}
