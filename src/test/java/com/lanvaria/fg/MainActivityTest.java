package com.lanvaria.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startPlaysTheStreamInTheForeground() throws Exception {
        MainActivity activity = Start.app().get();

        assertNotNull(shadowOf(Start.service.get()).getLastForegroundNotification());
        assertTrue(activity.radioService.getMediaPlayer().isPlaying());
        ImageButton playButton = activity.findViewById(R.id.play_button);
        assertEquals(R.drawable.pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertTrue(activity.videoView.isPlaying());
    }
}
