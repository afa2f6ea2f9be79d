package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android under Robolectric, which only records what the app asks for: it
 * creates the app's services, hands their binders to bindService, runs the intents the app starts
 * services with, and registers the tracks as media the player can play.
 */
final class AppHost {
    /**
     * The length of every track the player is given.
     */
    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Intent cacheIntent = new Intent(app, AudioCacheService.class);
    private int startId;

    AppHost() {
        // Each test is a new run of the app, so the statics a new process starts without are cleared.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Starts the audio screen as the launcher does and waits until it lists the playlist's tracks.
     */
    Audio456524 startAudioScreen() {
        Audio456524 activity = Robolectric.buildActivity(Audio456524.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (!runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 4))) {
            throw new AssertionError("The audio screen lists no tracks");
        }
        return activity;
    }

    /**
     * @return The one instance of the service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.setupService(serviceClass);
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Hands every intent the app has started a service with to that service.
     *
     * @return True if there was one.
     */
    boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(cacheIntent)) {
                continue; // Robolectric records the bind intent as a start; a bind starts nothing
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ran = true;
        }
        return ran;
    }

    /**
     * Runs the started services and the main looper until the condition holds, for at most ten
     * seconds, as the services' own threads work meanwhile.
     *
     * @return True if the condition held.
     */
    boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
