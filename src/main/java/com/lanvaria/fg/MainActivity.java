/*
 * Hosts the radio player screen. It binds to and starts RadioService and registers itself as the
 * service's listener, so the play button and now-playing labels follow the stream. Every button
 * click goes through onClick, which picks an action from the view's tag string. The same screen
 * holds overlay panels for the schedule, shows, events, a photo viewer and a privacy-policy page.
 * A looping background video runs in step with playback, and a seek bar sets the player's volume.
 * The service reference exists only after binding completes, so the click, volume and lifecycle
 * handlers check it for null first.
 */
package com.lanvaria.fg;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class MainActivity extends AppCompatActivity implements IRadioServiceCallbacks {

    /**
     * Set in onServiceConnected and null until then; set back to null only in
     * onServiceDisconnected.
     */
    RadioService radioService;
    /**
     * True while bound, so onStop unbinds at most once.
     */
    boolean mBounded;
    TextView songLabel;
    TextView djLabel;
    /**
     * Full-screen image overlay; the events list adapter opens it through this field.
     */
    PhotoViewer photoView;
    VideoView videoView;

    ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection to the service is lost; the listener is cleared before the
        // reference is dropped.
        public void onServiceDisconnected(ComponentName name) {
            radioService.setListener(null);
            radioService = null;
            mBounded = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast only holds for a service running in this process whose binder is its
            // LocalBinder.
            RadioService.LocalBinder mLocalBinder = (RadioService.LocalBinder) service;

            radioService = mLocalBinder.getServerInstance();
            radioService.setListener(MainActivity.this);
            mBounded = true;

        }
    };

    /**
     * This touches the play button directly, so the service must call it on the UI thread.
     */
    public void audioStart() {
        ImageButton playButton = findViewById(R.id.play_button);
        playButton.setImageResource(R.drawable.pause);
    }

    public void updateMusicInfo(final String artist, final String title) {

        // Posted to the UI thread because the labels may only be changed there, whatever thread
        // the service calls from.
        runOnUiThread(new Runnable() {
            public void run() {
                songLabel.setText(title);
                djLabel.setText(artist);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the listener before unbinding so the service stops calling into this activity
        // while it is not visible.
        if(mBounded) {
            if (radioService != null) {
                radioService.setListener(null);
            }
            unbindService(mConnection);
            mBounded = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        final Intent serviceIntent = new Intent(this, RadioService.class);

        // BIND_AUTO_CREATE creates the service if needed; the explicit start below keeps it
        // running once the activity unbinds.
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        // From Android 8.0 a start from the background must use startForegroundService, which
        // obliges the service to call startForeground; here that call is posted 500 ms after
        // binding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startForegroundService(serviceIntent);
                }
            }, 500 );
        }else{
            startService(serviceIntent);
        }

        final WebView privacyPolicy = findViewById(R.id.privacyPolicy);

        final ProgressBar progressBar = findViewById(R.id.privacy_preloader);
        privacyPolicy.setWebViewClient(new WebViewClient(){

            // Loading the link in the same WebView and returning true keeps navigation inside the
            // policy panel instead of handing it to a browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }

            // The preloader follows every page load, followed links included: shown here and
            // hidden in onPageFinished.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

        });

        photoView = findViewById(R.id.photo_viewer);

        SeekBar seekBar = findViewById(R.id.volume_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The cast applies to getProgress before the division, so it divides in floating
                // point: progress 50 gives 0.5 on both channels, where integer division would give
                // 0.
                Float volume = (float) seekBar.getProgress()/100;
                // Until binding completes there is no player, so volume changes before then are
                // ignored.
                if (radioService != null && radioService.getMediaPlayer() != null) {
                    radioService.getMediaPlayer().setVolume(volume,volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        videoView = findViewById(R.id.video);
        // A resource URI for the raw video packaged with the app.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.count;
        videoView.setVideoURI(Uri.parse(uriPath));
        videoView.start();

        // Looping is set once the player is prepared, since the MediaPlayer is only available from
        // that point.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });

        djLabel = findViewById(R.id.now_playing1);
        songLabel = findViewById(R.id.now_playing2);

    }

    @Override
    protected void onResume() {

        super.onResume();
        if (videoView != null) {
            // On resume the background video restarts only while the radio is actually playing,
            // matching the play/pause toggle in onClick.
            if(radioService != null && radioService.getMediaPlayer() != null && radioService.getMediaPlayer().isPlaying()) {
                videoView.start();
            }
        }

        if (radioService != null) {
            // Restores the listener that onStop cleared, provided a service reference is still
            // held.
            radioService.setListener(MainActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (radioService != null) {
            radioService.onDestroy();
        }
    }

    /**
     * Shared click handler: the view's tag string selects the action, and a tag with no case does
     * nothing.
     */
    public void onClick(View v) {

        WebView privacyPolicy = findViewById(R.id.privacyPolicy);
        RelativeLayout privacyPolicyHolder = findViewById(R.id.privacyPolicyHolder);
        ScheduleView schedule = findViewById(R.id.schedule);
        ShowsView shows = findViewById(R.id.shows);
        Events events = findViewById(R.id.events);
        ImageButton playButton = findViewById(R.id.play_button);
        String tag = v.getTag().toString();
        Intent intent;

        switch (tag) {
            case "1":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.station"));
                startActivity(intent);
                break;
            case "2":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.station/"));
                startActivity(intent);
                break;
            case "3":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplestation"));
                startActivity(intent);
                break;
            case "5":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/examplestation/playlist/PLAYLIST_ID?play=true&utm_source=open.spotify.com&utm_medium=open&play=true"));
                startActivity(intent);
                break;
            // Opens the schedule panel and asks it to fetch its data.
            case "4":
                schedule.setVisibility(View.VISIBLE);
                schedule.getData();
                break;
            case "6":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://dj-site.example/artistler"));
                startActivity(intent);
                break;
            case "8":
                // The transparent background lets the holder's own background show behind the
                // page.
                privacyPolicyHolder.setVisibility(View.VISIBLE);
                privacyPolicy.setBackgroundColor(Color.TRANSPARENT);
                privacyPolicy.loadUrl("http://www.radio-station.example/privacy_policy.html");
                break;
            case "9":
                privacyPolicyHolder.setVisibility(View.GONE);
                break;
            // Closes all three content panels at once.
            case "10":
                schedule.setVisibility(View.GONE);
                shows.setVisibility(View.GONE);
                events.setVisibility(View.GONE);
                break;
            // Tags 21 to 23 load event categories 10, 11 and 12; the tag and category numbers
            // differ.
            case "21":
                events.loadData("10");
                break;
            case "22":
                events.loadData("11");
                break;
            case "23":
                events.loadData("12");
                break;
            case "31":
                // Nothing happens until the service is bound and has a player.
                if (radioService != null && radioService.getMediaPlayer() != null) {
                    if (radioService.getMediaPlayer().isPlaying()) {
                        radioService.getMediaPlayer().pause();
                        playButton.setImageResource(R.drawable.play);
                        // The user-paused flag is set on the service along with each state change,
                        // and the background video pauses and resumes with the audio.
                        radioService.setUserPaused(true);

                        videoView.pause();

                    } else {
                        radioService.getMediaPlayer().start();
                        playButton.setImageResource(R.drawable.pause);
                        radioService.setUserPaused(false);

                        videoView.start();
                    }
                }
                break;
            // Closes the photo viewer opened from the events list.
            case "41":
                photoView.setVisibility(View.GONE);
                break;
        }
    }

}
