package com.privano.song.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the player screen opens and lists the tracks of the track arrays. It also
 * prints what the screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void screenOpensAndListsTheTracks() {
        Host host = Host.start();
        String screen = host.describe();
        System.out.println(screen);
        String[] titles = host.screen().getResources().getStringArray(R.array.Audio526316_track_titles);
        String[] lines = screen.split("\n");
        for (int i = 0; i < titles.length; ++i)
            assertTrue(lines[i + 1], lines[i + 1].startsWith(titles[i]));
        assertEquals("[Select a track to play] 0:00 / 0:00", lines[titles.length + 1]);
        assertTrue(screen.contains("(Play)"));
    }
}
