/*
 * Stand-in for the phone's media player output (Robolectric's MediaPlayer plays nothing it is not told about):
 * every sound the app opens is ready at once and plays for two seconds.
 */
package com.velrito.host;

import org.robolectric.shadows.ShadowMediaPlayer;

public final class Speaker {
    private Speaker() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }
}
