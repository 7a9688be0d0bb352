/*
 * Plays a network audio stream through a MediaPlayer and, while the service lives, polls an HTTP
 * JSON endpoint every NOW_PLAYING_INTERVAL milliseconds, passing its artist and title to the
 * registered listener. onCreate prepares the player asynchronously and starts the poll on a
 * main-thread Handler. When preparation ends, playback starts only if setUserPaused(true) has not
 * been called. onStartCommand promotes the service to the foreground. onDestroy stops the poll and
 * releases the player. Clients reach the instance through LocalBinder.getServerInstance and then
 * call setListener; poll answers arrive on OkHttp threads.
 */
package com.lanvaria.fg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the station's stream in the foreground and reads what is on air again and again while it
 * runs, telling the listener that MainActivity registers with setListener.
 */
public class RadioService extends Service {

    /**
     * Package-visible because the tests register playback info for this exact URL, so the two must
     * stay identical.
     */
    static final String STREAM_URL = "http://www.radio-station.example/stream";
    /**
     * How often, in milliseconds, what is on air is read again.
     */
    static final long NOW_PLAYING_INTERVAL = 10000;
    /**
     * The channel created on API 26 and up and the notification builder must use the same id, or
     * on those versions the notification has no channel.
     */
    private static final String CHANNEL_ID = "radio";

    /**
     * Returned by every onBind call, so every same-process client gets this same service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Only scheduling runs on the main thread here; each request is enqueued to OkHttp and runs
     * off it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private MediaPlayer mediaPlayer;
    // Read on OkHttp's threads too.
    private volatile IRadioServiceCallbacks listener;
    /**
     * Checked only when preparation finishes; setting it later does not pause a player that is
     * already running.
     */
    private boolean userPaused;

    public class LocalBinder extends Binder {
        public RadioService getServerInstance() {
            return RadioService.this;
        }
    }

    /**
     * Each run enqueues one request and reschedules itself at once, without waiting for the
     * answer, so slow answers can overlap with the next request.
     */
    private final Runnable nowPlaying = new Runnable() {
        @Override
        public void run() {
            Request request = new Request.Builder()
                    .url("http://www.radio-station.example/Api/NowPlaying").build();

            // enqueue returns immediately; onFailure and onResponse run on OkHttp's dispatcher
            // threads.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject onAir = new JSONObject(response.body().string());
                        // Copied to a local so the null check and the call use the same reference
                        // even if setListener changes the field in between.
                        IRadioServiceCallbacks callbacks = listener;
                        if (callbacks != null) {
                            // A body such as {"Artist":"A","Title":"T"} gives updateMusicInfo("A",
                            // "T"); a missing key throws JSONException and nothing is reported.
                            // The listener is called on a background thread.
                            callbacks.updateMusicInfo(onAir.getString("Artist"), onAir.getString("Title"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // removeCallbacks in onDestroy breaks this chain, but a request already enqueued can
            // still reach the listener afterwards.
            handler.postDelayed(this, NOW_PLAYING_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        // Created on the main thread, the player calls onPrepared there too.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A pause requested before buffering completes leaves the prepared player idle and
                // sends no audioStart.
                if (!userPaused) {
                    mp.start();
                    if (listener != null) {
                        listener.audioStart();
                    }
                }
            }
        });
        try {
            mediaPlayer.setDataSource(STREAM_URL);
            // prepareAsync returns at once; onPrepared fires later on the main thread. If
            // setDataSource throws, the player is never prepared, but the poll below still starts.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Polling begins immediately and runs whether or not audio ever plays.
        handler.post(nowPlaying);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; creating an existing channel id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .build();
        // The id must be non-zero. START_STICKY asks the system to recreate the service if its
        // process is killed.
        startForeground(1, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Passing null detaches the listener; the field is volatile, so OkHttp threads see the change.
     */
    public void setListener(IRadioServiceCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Returns null once onDestroy has run, so callers must check.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setUserPaused(boolean userPaused) {
        this.userPaused = userPaused;
    }

    /**
     * MainActivity calls this before the system does, so it may run twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(nowPlaying);
        // Because the field is reset to null, a second onDestroy skips release instead of
        // releasing the same player twice.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
