/*
 * Checks that ServerClock reads the server time saved in LocalDatabase, exposes its static bases,
 * and formats times by kind.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {
    @Before
    public void forget() {
        ServerClock.serverBase = 0;
        ServerClock.localBase = 0;
    }

    @Test
    public void theSavedServerTimeDrivesTheClock() {
        // With no saved server time, currentTime gives null.
        assertNull(new ServerClock(RuntimeEnvironment.getApplication()).currentTime());
        // The value is in seconds and an hour ahead of the device clock, and the clock must report
        // it in milliseconds.
        long server = System.currentTimeMillis() / 1000 + 3600;
        new LocalDatabase(RuntimeEnvironment.getApplication()).saveServerTime(server);
        ServerClock clock = new ServerClock(RuntimeEnvironment.getApplication());
        // The 5 s margin allows for time passing between the save and the read.
        assertTrue(Math.abs(Long.parseLong(clock.currentTime()) - server * 1000) < 5000);
        // The "data" kind ignores the time and returns both bases joined by a colon.
        assertEquals(ServerClock.serverBase + ":" + ServerClock.localBase, clock.formatDate("data", null));
        assertEquals(server * 1000, ServerClock.serverBase);
    }

    @Test
    public void formatsDates() {
        ServerClock clock = new ServerClock(RuntimeEnvironment.getApplication());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        long time = calendar.getTimeInMillis();
        assertEquals("4", clock.formatDate("week", time));
        assertEquals("2026-03-04", clock.formatDate("date", time));
        assertEquals("05:06:07", clock.formatDate("time", time));
        assertEquals("2026-03-04 05:06:07", clock.formatDate("datetime", time));
        // The "format" kind gives a long date in Portuguese.
        assertEquals("04 de março de 2026", clock.formatDate("format", time));
        assertNull(clock.formatDate("other", time));
        // For the date kind, a zero or null time gives null.
        assertNull(clock.formatDate("date", 0L));
        assertNull(clock.formatDate("date", null));
    }
}
