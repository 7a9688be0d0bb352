/*
 * Robolectric tests that drive the whole app through Start.app(), which serves a fresh copy of the
 * sample data over local HTTP, binds the real RadioService and sets up MainActivity. Views are
 * found by tag anywhere in the window and clicked. Server answers arrive on real OkHttp threads,
 * so tests wait with Start.runUntil, which alternates real sleeps with main-looper time, and then
 * assert. Tests change server answers by rewriting files under Start.data, and reach failure paths
 * by stopping Start.server. Each test builds its own app and server.
 */
package com.lanvaria.fg;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Searches the whole decor view, so views inside any overlay can be clicked; a missing tag
     * throws NullPointerException.
     */
    static void click(MainActivity activity, String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    static int shownImage(ImageView view) {
        // Returns the drawable's resource id as recorded by Robolectric's shadow, for comparison
        // with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void putOnAir(String artist, String title) throws Exception {
        // The server reads this file anew on every request, so the next poll sees the new pair.
        // The JSON is built by concatenation, so the arguments must not contain quotes.
        Files.write(Start.data.resolve("Api/NowPlaying"),
                ("{\"Artist\": \"" + artist + "\", \"Title\": \"" + title + "\"}").getBytes());
    }

    /**
     * The text Start.onAir is expected to return, "artist - title", for the sample data's
     * NowPlaying file.
     */
    static final String SAMPLE = "The Placeholders - Sample Song";
    /**
     * What Start.onAir returns after putOnAir("Next Artist", "Next Song").
     */
    static final String NEXT = "Next Artist - Next Song";

    @Test
    public void startPlaysTheStreamInTheForeground() throws Exception {
        MainActivity activity = Start.app().get();

        // A recorded foreground notification shows that onStartCommand was delivered.
        assertNotNull(shadowOf(Start.service.get()).getLastForegroundNotification());
        // Start idles one second after the start, matching the one-second prepare delay it
        // registered, so playback has begun by now.
        assertTrue(activity.radioService.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.pause, shownImage((ImageButton) activity.findViewById(R.id.play_button)));
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void playButtonPausesAndResumesTheStreamAndVideo() throws Exception {
        MainActivity activity = Start.app().get();
        MediaPlayer player = activity.radioService.getMediaPlayer();
        ImageButton playButton = activity.findViewById(R.id.play_button);

        click(activity, "31");
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, shownImage(playButton));
        assertFalse(activity.videoView.isPlaying());
        // A minute of looper time covers six poll cycles; the player must stay paused through
        // them.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(player.isPlaying());

        click(activity, "31");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, shownImage(playButton));
        assertTrue(activity.videoView.isPlaying());

        // Without a player a click does nothing.
        Start.service.destroy();
        click(activity, "31");
        // The icon keeps the pause image left by the previous click.
        assertEquals(R.drawable.pause, shownImage(playButton));
    }

    @Test
    public void volumeBarSetsThePlayersVolume() throws Exception {
        MainActivity activity = Start.app().get();
        SeekBar volume = activity.findViewById(R.id.volume_bar);
        ShadowMediaPlayer player = shadowOf(activity.radioService.getMediaPlayer());

        // The expected mapping is progress divided by 100 on both channels: 50 gives 0.5 and 100
        // gives 1.0.
        volume.setProgress(50);
        assertEquals(0.5f, player.getLeftVolume(), 0);
        assertEquals(0.5f, player.getRightVolume(), 0);
        volume.setProgress(100);
        assertEquals(1f, player.getLeftVolume(), 0);
    }

    @Test
    public void nowPlayingFollowsTheServer() throws Exception {
        MainActivity activity = Start.app().get();

        // The answer arrives on an OkHttp thread. runUntil gives up after about ten seconds
        // without failing, so the assertion after it is what fails the test.
        Start.runUntil(() -> Start.onAir(activity).equals(SAMPLE));
        assertEquals(SAMPLE, Start.onAir(activity));
        putOnAir("Next Artist", "Next Song");
        // The next poll fires up to 10 seconds of looper time later; each runUntil step advances
        // 200 milliseconds.
        Start.runUntil(() -> Start.onAir(activity).equals(NEXT));
        assertEquals(NEXT, Start.onAir(activity));
    }

    @Test
    public void linksOpenTheStationsPages() throws Exception {
        MainActivity activity = Start.app().get();
        // Pairs of tag and expected URL prefix; startsWith lets the opened address carry a longer
        // path.
        String[][] links = {{"1", "https://www.facebook.com/"}, {"2", "https://www.instagram.com/"},
                {"3", "https://twitter.com/"}, {"5", "https://open.spotify.com/"}, {"6", "http://dj-site.example/"}};

        for (String[] link : links) {
            click(activity, link[0]);
            // getNextStartedActivity consumes intents in order, so each pass checks the intent
            // from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith(link[1]));
        }
    }

    @Test
    public void scheduleListsTheServersProgramme() throws Exception {
        MainActivity activity = Start.app().get();
        ScheduleView schedule = activity.findViewById(R.id.schedule);
        View preloader = schedule.findViewById(R.id.schedule_preloader);

        click(activity, "4");
        assertEquals(VISIBLE, schedule.getVisibility());
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        // The sample schedule holds three entries; the first shows ScheduleView's "Day Time
        // Title" format.
        assertEquals(3, schedule.listView.getAdapter().getCount());
        assertEquals("Monday 08:00  Morning Show", schedule.listView.getAdapter().getItem(0));
        click(activity, "10");
        assertEquals(GONE, schedule.getVisibility());

        // A zero delay closes the server at once, so the next request cannot connect and takes the
        // failure path.
        Start.server.stop(0);
        click(activity, "4");
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        // Even on failure the preloader must end hidden.
        assertEquals(GONE, preloader.getVisibility());
    }

    @Test
    public void postsLoadEveryPageOfTheirCategory() throws Exception {
        MainActivity activity = Start.app().get();
        Events events = activity.findViewById(R.id.events);
        View preloader = events.findViewById(R.id.events_preloader);
        Set<String> captions = new HashSet<>();
        StringBuilder posts = new StringBuilder();
        // With the server's 12 posts per page, 30 posts span pages 0, 1 and 2 with 12, 12 and 6
        // posts, so every page must be requested to collect all 30 captions.
        for (int i = 0; i < 30; i++) {
            captions.add("Post " + i);
            posts.append("{\"ThumbPath\": \"/img/thumb.png\", \"Image\": \"/img/photo.png\", \"Caption\": \"Post ")
                    .append(i).append("\"}\n");
        }
        // Replaces the sample file for category 10 before any click, so the server answers from
        // these 30 lines.
        Files.write(Start.data.resolve("posts/10"), posts.toString().getBytes());

        click(activity, "21");
        assertEquals(VISIBLE, events.getVisibility());
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        // Set comparison ignores order, so pages may arrive in any sequence.
        assertEquals(captions, titles(events.listView.getAdapter()));

        // Chosen while the first still loads, the second category shows its own posts alone.
        click(activity, "21");
        click(activity, "22");
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        // The real sleep lets late answers for the first category arrive, and idle then runs the
        // UI work they post; any stale post would show up in the set.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("News 1", "News 2", "News 3")),
                titles(events.listView.getAdapter()));

        Start.server.stop(0);
        click(activity, "23");
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        assertEquals(GONE, preloader.getVisibility());
    }

    /**
     * Reads the Title field of each Events.EventVO item; the set ignores the order of the items.
     */
    static Set<String> titles(Adapter adapter) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Events.EventVO) adapter.getItem(i)).Title);
        }
        return titles;
    }

    @Test
    public void thumbnailOpensItsPhotoWithCaption() throws Exception {
        MainActivity activity = Start.app().get();
        Events events = activity.findViewById(R.id.events);
        click(activity, "23");
        // The sample data for this category holds two posts.
        Start.runUntil(() -> events.listView.getAdapter().getCount() == 2);
        // A null convertView builds a fresh row for position 1, the second post.
        View row = events.listView.getAdapter().getView(1, null, events.listView);
        ImageView thumbnail = row.findViewById(R.id.imageView);
        assertEquals("Photo 2", ((TextView) row.findViewById(R.id.label)).getText().toString());
        Start.runUntil(() -> thumbnail.getDrawable() != null);
        // The thumbnail file's width: 24 here, against 96 for the full photo below, shows that the
        // smaller image was loaded.
        assertEquals(24, thumbnail.getDrawable().getIntrinsicWidth());

        thumbnail.performClick();
        PhotoViewer viewer = activity.photoView;
        assertEquals(VISIBLE, viewer.getVisibility());
        View preloader = viewer.findViewById(R.id.photo_preloader);
        Start.runUntil(() -> preloader.getVisibility() == GONE);
        assertEquals(96, viewer.photoView.getDrawable().getIntrinsicWidth());
        assertEquals("Photo 2", ((TextView) viewer.findViewById(R.id.photo_label)).getText().toString());
        click(activity, "41");
        assertEquals(GONE, viewer.getVisibility());
    }

    @Test
    public void privacyPolicyLoadsInsideItsHolder() throws Exception {
        MainActivity activity = Start.app().get();
        WebView policy = activity.findViewById(R.id.privacyPolicy);
        View holder = activity.findViewById(R.id.privacyPolicyHolder);
        View preloader = activity.findViewById(R.id.privacy_preloader);

        click(activity, "8");
        assertEquals(VISIBLE, holder.getVisibility());
        assertEquals("http://www.radio-station.example/privacy_policy.html", shadowOf(policy).getLastLoadedUrl());
        WebViewClient client = shadowOf(policy).getWebViewClient();
        // Robolectric's WebView only records URLs, so the page events are fired by hand.
        client.onPageFinished(policy, shadowOf(policy).getLastLoadedUrl());
        assertEquals(GONE, preloader.getVisibility());
        String link = "http://www.radio-station.example/terms.html";
        // Returning true means the client handles the link itself by loading it into the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(policy, link));
        assertEquals(link, shadowOf(policy).getLastLoadedUrl());
        // A new page start must show the preloader again.
        client.onPageStarted(policy, link, null);
        assertEquals(VISIBLE, preloader.getVisibility());
        click(activity, "9");
        assertEquals(GONE, holder.getVisibility());
    }

    @Test
    public void stopDetachesResumeReattachesDestroyReleases() throws Exception {
        ActivityController<MainActivity> app = Start.app();
        MainActivity activity = app.get();
        Start.runUntil(() -> Start.onAir(activity).equals(SAMPLE));

        app.pause().stop();
        // One unbound connection shows that stopping the activity detached it from the service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        putOnAir("Next Artist", "Next Song");
        // Ten seconds of looper time covers one poll interval; the real second lets the answer
        // arrive, and the final idle runs any posted UI work. The labels must keep the old text
        // while detached.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertEquals(SAMPLE, Start.onAir(activity));

        // Pausing the video by hand makes the next assertion prove that resuming restarts it.
        activity.videoView.pause();
        app.restart().start().resume();
        assertTrue(activity.videoView.isPlaying());
        Start.runUntil(() -> Start.onAir(activity).equals(NEXT));
        assertEquals(NEXT, Start.onAir(activity));

        MediaPlayer player = activity.radioService.getMediaPlayer();
        // Destroying the activity also destroys the service, so the player is released and the
        // field is cleared.
        app.pause().stop().destroy();
        assertNull(activity.radioService.getMediaPlayer());
        // END is the state MediaPlayer enters after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
