/*
 * Stands in for the system under Robolectric. The services map keeps one created controller per
 * service class, startIds counts the start requests each instance has received, and bindIntents
 * lists the intents that bindable wired to a binder. waitFor is the pump: it drains queued start
 * requests into start, which calls onStartCommand on the live instance, and it idles the main
 * looper until a condition holds or ten seconds pass. All of this state is static and outlives any
 * one test, so reset must run between tests.
 */
package com.draderen.ioialbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part under Robolectric, where startService and bindService only record
 * intents: one instance of each service class gets the started intents (a new one once it has
 * stopped itself), bound services are handed their binder, and the main looper is run.
 */
final class AndroidHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id given to each class. A new instance restarts at 0, so its first start gets
     * id 1.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();
    /** Robolectric lists a bound intent among the started ones too. */
    private static final List<Intent> bindIntents = new ArrayList<>();

    private AndroidHost() {
    }

    /** The application; java.io.tmpdir points at its cache folder, as Android sets it. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The property is set on every call, so any code that runs after a helper sees the current
        // application's cache folder as java.io.tmpdir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        return app;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // An instance is replaced only when it stopped itself with the id of its latest start, as
        // stopSelf(startId) behaves. After starts 1 and 2, a stopSelf(1) leaves the instance
        // running.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()
                && shadowOf(controller.get()).getStopSelfId() == startIds.get(cls)) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            // create runs onCreate, and the start ids begin again at 0 for the new instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            startIds.put(cls, 0);
        }
        return (T) controller.get();
    }

    /** Makes bindService connect to the service's binder; call it before a screen binds. */
    static <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        Intent intent = new Intent(app(), cls);
        bindIntents.add(intent);
        // Robolectric then connects any bindService call with a matching intent to this binder, so
        // the screen reaches the same instance that is kept in services.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
                service.onBind(intent));
        return service;
    }

    static void start(Intent intent) throws ClassNotFoundException {
        // The component's class name picks the service, so the intent must name a component, and a
        // class that does not exist throws ClassNotFoundException.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Service service = service((Class<? extends Service>) cls);
        // Ids grow by one with each start of the current instance, so after three starts the next
        // one gets 4.
        int startId = startIds.get(cls) + 1;
        startIds.put(cls, startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The ten-second deadline is checked only between rounds, so a condition that never holds
        // ends in a "timed out" AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives background threads, such as downloads, time to advance between
            // rounds.
            Thread.sleep(5);
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                Intent started = intent;
                // Binding also records its intent as a started service, so any intent equal to a
                // bound one is skipped rather than handed to onStartCommand.
                if (!bindIntents.stream().anyMatch(bound -> bound.filterEquals(started))) {
                    start(intent);
                }
            }
            // Runs the main-thread messages queued so far, which include asynchronous local
            // broadcasts and work posted from background threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The DEFAULT category lets intents sent with that category still match. The receiver
        // stays registered until reset drops the LocalBroadcastManager instance.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are dispatched on the main looper, so callers poll it
        // inside waitFor.
        return intents;
    }

    /** Stops every service and forgets the singletons of Glide and LocalBroadcastManager, as the end of a process would. */
    static void reset() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Destroying each controller runs the service's onDestroy. startIds is kept, but
            // service() resets a class's entry when it creates the next instance.
            controller.destroy();
        }
        services.clear();
        bindIntents.clear();
        // Glide's tearDown and LocalBroadcastManager's mInstance are private, so reflection is
        // used to reach them. The next call to either library then builds a fresh singleton for
        // the current application.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
    }
}
