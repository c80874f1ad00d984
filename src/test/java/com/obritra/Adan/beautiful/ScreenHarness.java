package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen as the app joins it under Robolectric: the screen's bindService calls reach the
 * real AudioService and AudioCacheService, every service it starts gets its intent in the running
 * instance of its class, as the system does, and every track plays for ten seconds on Robolectric's
 * MediaPlayer.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> started = new HashMap<>();
    /** Robolectric lists each bind among the started services; these binds are no starts. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();

    ScreenHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        for (Service service : new Service[] {audioService, cacheService}) {
            started.put(service.getClass().getName(), service);
        }
        // Robolectric keeps one default binder for every bind: the cache service's. AudioService's
        // binder answers the intents the screens bind it with (START in onStart, PLAY in playTrack).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
        // (playTrack binds with the PLAY intent it has just started, so that one stays a start)
        binds.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        binds.add(new Intent.FilterComparison(new Intent("com.obritra.Adan.beautiful.audio.action.START", null, app, AudioService.class)));
        for (String action : new String[] {"com.obritra.Adan.beautiful.audio.action.START", audioService.getPlayAction()}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audioService.onBind(bind));
        }
    }

    /** Starts the screen with the intent its manifest entry answers, and runs what it starts. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        idle();
        return controller;
    }

    /** Hands each started-service intent to its service, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void idle() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(next))) {
                continue;
            }
            String name = next.getComponent().getClassName();
            if (!started.containsKey(name)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                started.put(name, Robolectric.buildService(type, next).create().get());
            }
            started.get(name).onStartCommand(next, 0, started.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs services and the main looper until done holds (work on other threads included). */
    void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
