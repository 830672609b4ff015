/*
 * Test harness that stands in for the Android system around one Robolectric test. The constructor
 * clears the LocalBroadcastManager singleton, makes ShadowMediaPlayer report every source as
 * 120-second media, and creates AudioService ahead of time so bindService gets its binder. launch
 * resolves the screen through the manifest, builds it, and then calls run. run idles the main
 * looper and delivers each queued startService intent to one cached instance per service class.
 * await repeats run until a condition holds, so work posted from other threads gets a chance to
 * land.
 */
package net.mivorio.dev524178.app498884;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The system's part of running a screen under Robolectric: starts the screen from its launcher
 * entry in the manifest, creates the services it binds or starts and hands them its intents, and
 * lets the media player shadow accept any data source (the device's decoder).
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every start and bind for a service reaches the same instance, as the
     * system keeps one per service.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented for each delivered intent, so each onStartCommand gets a distinct, rising start
     * id beginning at 1.
     */
    private int startId;

    AndroidHost() {
        newProcess();
        // MediaInfo takes a 120000 ms duration and a 0 ms preparation delay for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The screens bind the playback service; binding creates it, as BIND_AUTO_CREATE does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName(), new Intent(app, AudioService.class)).onBind(null));
    }

    /**
     * As in a new process, the screens that earlier tests left started hear none of this test's broadcasts.
     */
    static void newProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulling the static field makes the next getInstance build a fresh manager, so
            // receivers registered by earlier tests stay attached to the old one.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The launcher intent for the screen, as the home screen builds it from the manifest.
     */
    Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matched on the simple class name after a dot, so "Audio72774" finds the activity
            // whatever package it is declared in.
            if (info.activityInfo.name.endsWith("." + screen)) {
                return Intent.makeMainActivity(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch(String screen) throws ClassNotFoundException {
        Intent intent = launcherIntent(screen);
        // The unchecked cast is only as sound as the caller's type argument; the class itself
        // comes from the manifest entry.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        // Delivers any services the screen started while coming up.
        run();
        return controller;
    }

    private Service service(String className, Intent intent) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create runs the service's onCreate once; later intents reuse this cached
                // instance.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    <S extends Service> S service(Class<S> type) {
        return type.cast(service(type.getName(), new Intent(app, type)));
    }

    /**
     * Hands each service intent the app sent to its service and runs the main thread until idle.
     */
    void run() {
        // A few milliseconds let the choreographer draw the frame that lays the views out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Drains the queue; a service started while another intent is being handled is picked up
        // within the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Runs the app until the condition holds (work on other threads included), for at most ten seconds.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Sleeps 20 ms between attempts so threads outside the looper can progress. The deadline
        // is checked only after a failed condition, so a condition that already holds returns at
        // once.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            run();
        }
    }
}
