/*
 * The constructor creates AudioService and AudioCacheService and registers their binders, so any
 * later bindService with one of the listed actions connects at once. service() keeps one instance
 * per class, shared by binding and starting. run() alternates idling the main looper with
 * delivering the next recorded startService intent until none remain. runUntil repeats run() for
 * work on real background threads.
 */
package com.mivorio.dev341420.app413745;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Android system's part for the tests and the start example: creates each service that
 * the app starts or binds, hands it its start intents, connects bound clients and runs the loopers.
 */
final class AndroidHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a bound client and a started intent reach the same service object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared across all services and incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    AndroidHost()
    {
        bind(AudioService.class, "com.mivorio.dev341420.app413745.audio.action.START",
                "com.mivorio.dev341420.app413745.audio.action.PLAY");
        bind(AudioCacheService.class, "com.mivorio.dev341420.app413745.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            // create() calls onCreate once, before the instance is stored.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Delivers the started services' intents and idles the loopers until nothing is left to do. */
    void run() throws Exception
    {
        for (Intent intent; ; )
        {
            // Idled before each check, so a startService posted by the last step's callbacks is
            // recorded first.
            shadowOf(Looper.getMainLooper()).idle();
            // Each intent is taken off the recorded list, so it is delivered once; null means no
            // start is pending.
            intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            // The class comes from the intent's component, so only explicit intents can be
            // delivered.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService)
            {
                // onStartCommand queues the intent on the IntentService's own looper, which idling
                // the main looper does not run. The looper is read from the private field by
                // reflection so onHandleIntent runs now.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }

    /** Runs the host until the condition holds, for work on background threads; fails after ten seconds. */
    void runUntil(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        // run() executes before the first check and again after each pause; if the condition
        // already holds after the first run, there is no sleep.
        for (run(); !condition.call(); run())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for the app");
            }
            // The pause lets background threads progress between runs; the deadline is checked
            // before each one.
            Thread.sleep(20);
        }
    }

    private void bind(Class<? extends Service> type, String... actions)
    {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, type);
            // Maps the action's intent to the binder from onBind of the shared instance. Because
            // this happens in the constructor, bindService calls made during an activity's setup
            // connect to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
    }
}
