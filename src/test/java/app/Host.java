package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import app.config.SongActivity;
import app.receiver.PlayerState;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import v.aWiFi;

/**
 * The host's part of starting the app under Robolectric, as Android would: media info for
 * Robolectric's MediaPlayer, the player service behind bindService, the launcher activity, and
 * the main looper run until start-up (splash delays included) is over. The content stand-in
 * (stubs/server) is started with the first launch; ContentServer.stop() ends it.
 */
public final class Host {
    public static ServiceController<PlayerState> service;

    private Host() {
    }

    public static aWiFi start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static aWiFi start(Intent intent) {
        return launch(intent).get();
    }

    public static ActivityController<aWiFi> launch(Intent intent) {
        try {
            server.ContentServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        freshProcess();
        service = Robolectric.buildService(PlayerState.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayerState.class),
                service.get().onBind(null));
        ActivityController<aWiFi> controller = Robolectric.buildActivity(aWiFi.class, intent).setup();
        settle(5000);
        long end = System.currentTimeMillis() + 20_000;
        while (SongActivity.songs.isEmpty() && System.currentTimeMillis() < end) settle(100);
        settle(5000);
        awaitThreads();
        return controller;
    }

    /**
     * Robolectric keeps one class loader for all tests, so the app's statics would outlive a test;
     * a new process of the app starts without them.
     */
    static void freshProcess() {
        // The last test's app threads (loaders, downloads) end first, and what they posted runs.
        awaitThreads();
        for (java.lang.reflect.Field field : SongActivity.class.getDeclaredFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && java.util.Collection.class.isAssignableFrom(field.getType()))
                    ((java.util.Collection<?>) field.get(null)).clear();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        app.config.BaseActivity2.settings = new app.config.BaseActivity2.Settings();
        PlayerState.currentSong = null;
        PlayerState.mediaPlayer = null;
        PlayerState.chantPlayer = null;
        PlayerState.listener = null;
        app.config.StickerPackActivity.selectedPack = -1;
    }

    /** Runs the main looper until the app's own threads (loaders, downloads) have ended, for at most 30 s. */
    static void awaitThreads() {
        long end = System.currentTimeMillis() + 30_000;
        do settle(100);
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().matches("Thread-\\d+") && thread.isAlive()));
    }

    /** Runs the main looper until the background work has made the file, for at most 60 s of real time. */
    public static boolean awaitFile(java.io.File file) {
        return waitFor(file::exists, 60_000);
    }

    /**
     * Runs the main looper, giving the app's threads real time too, until done, for at most millis of
     * real time. done is asked once a round and not again once it holds (it may consume what it reads).
     */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() >= end) return false;
            settle(100);
            android.os.SystemClock.sleep(20);
        }
        return true;
    }

    /** Runs the main looper for the given app time, and lets background threads post their results. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
