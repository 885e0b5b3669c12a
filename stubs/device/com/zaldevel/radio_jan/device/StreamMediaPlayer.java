/*
 * Device stand-in, not project code: Robolectric's MediaPlayer, taught that any URL the app hands
 * it is a live stream. It prepares after PREPARE_MS and then "plays" without end; no audio is
 * fetched or decoded. It remembers the latest player, so the runner and the tests can see whether
 * the stream plays.
 */
package com.zaldevel.radio_jan.device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class StreamMediaPlayer extends ShadowMediaPlayer {
    public static final int PREPARE_MS = 300;

    public static MediaPlayer latest;

    @RealObject
    private MediaPlayer player;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        // A live stream has no end: its length is the longest a MediaInfo can hold.
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(Integer.MAX_VALUE, PREPARE_MS));
        super.setDataSource(path);
        latest = player;
    }

    @Resetter
    public static void reset() {
        latest = null;
        ShadowMediaPlayer.resetStaticState();
    }
}
