package com.lanvaria.fg;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/**
 * Starts the app as Android would, with Robolectric as its host: the station server stand-in
 * serves a copy of a data folder and the JVM's proxy setting points the app's URLs at it; the
 * real RadioService is created and handed to MainActivity's bindService; its stream is
 * registered with Robolectric's MediaPlayer, ready after one second as if buffered; MainActivity
 * is set up and the service's foreground start delivered. Run alone (README) it starts the app on
 * stubs/data and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Path data;
    static ServiceController<RadioService> service;
    static HttpServer server;

    static ActivityController<MainActivity> app() throws Exception {
        Path sample = Paths.get("stubs/data");
        data = Files.createTempDirectory("station");
        for (Iterator<Path> files = Files.walk(sample).iterator(); files.hasNext(); ) {
            Path file = files.next();
            Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = StationServer.start(data, 0);
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioService.STREAM_URL),
                new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 1000));
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RadioService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RadioService.class), service.get().onBind(null));
        // As on Android, where only a lost service process disconnects it.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records bindService as a start too; Android starts the service only when asked.
        shadowOf(application).clearStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent start = shadowOf(application).getNextStartedService();
        if (start != null) {
            service.withIntent(start).startCommand(0, 1);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return app;
    }

    /**
     * Runs the app, on Robolectric's clock and on real time, until done or ten seconds have passed.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * What the now-playing labels show, as "artist - title".
     */
    static String onAir(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.now_playing1)).getText() + " - "
                + ((TextView) activity.findViewById(R.id.now_playing2)).getText();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = app().get();
        for (int second = 0; second < 30; second++) {
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("playing: " + activity.radioService.getMediaPlayer().isPlaying()
                    + ", now playing: " + onAir(activity));
        }
    }
}
