/*
 * Lets the radio service report playback start and the artist and title now playing.
 */
package com.lanvaria.fg;

public interface IRadioServiceCallbacks {

    void audioStart();
    void updateMusicInfo(String artist, String title);

}
