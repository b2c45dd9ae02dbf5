/*
 * Pins two pure helpers: ShoutcastStatsTask.parse turns a 7.html body into a DownloadResult (or
 * null), and TimeFormat.format turns milliseconds into a clock label.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the track info and time labels rest on: 7.html parsing, time format. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {

    @Test
    public void sevenHtmlGivesListenersStatusBitrateAndTitle() {
        // The six numbers come in a fixed order, and everything after the sixth comma is the
        // title, commas included, with the html wrapper removed.
        DownloadResult result = ShoutcastStatsTask.parse("<html><body>3,1,5,32,2,128,Band - Song, live</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getDescription());

        // A bare line with an empty seventh field still parses and gives an empty description.
        assertEquals("", ShoutcastStatsTask.parse("0,0,0,32,0,64,").getDescription());
        // Text that is not numbers, or fewer than seven fields as in the next line, gives null.
        assertNull(ShoutcastStatsTask.parse("<html><body>Not a SHOUTcast server</body></html>"));
        assertNull(ShoutcastStatsTask.parse("<html><body>1,1,1</body></html>"));
    }

    @Test
    public void timeFormatShowsMinutesAndSecondsAndHoursFromOneHour() {
        // Seconds are always two digits and minutes aren't padded. 3599999 ms is 59 min 59.999 s
        // and is cut to 59:59, not rounded. From one hour on, minutes get two digits too: 3723000
        // ms is 1 h 2 min 3 s.
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
