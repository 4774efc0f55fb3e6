/*
 * Exercises the programme-guide cache on Channel and OttClub by moving Robolectric's system clock.
 * A guide is reused for under ten minutes, reloaded as a new list of the same size after that, and
 * also treated as stale once local midnight passes. A third test checks that a channel's ended
 * current programme is replaced from its guide, and kept when the guide is empty.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class EpgCacheTest extends AppTest {

    @Test
    public void guidesSyncAfterTheListLoadsAndStayCachedForTenMinutes() throws Exception {
        OttClub club = OttClub.getInstance(context);
        ArrayList<Channel> channels = club.getChannels();
        // Guides are filled in after getChannels returns, so the test waits until every channel
        // has a non-empty programme list.
        waitFor(() -> channels.stream().noneMatch(channel -> channel.getProgramList().isEmpty()));
        Channel channel = channels.get(0);
        ArrayList<Program> cached = channel.getProgramList();
        // Nine minutes is inside the ten-minute window, so the very same list object must come
        // back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        assertSame(cached, club.getProgramForChannel(channel));

        // Nine plus two is eleven minutes, past the window.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(channel.isCacheExpired());
        ArrayList<Program> loaded = club.getProgramForChannel(channel);
        assertNotSame(cached, loaded);
        assertEquals(cached.size(), loaded.size());
        assertFalse(channel.isCacheExpired());
    }

    @Test
    public void cacheAlsoExpiresWhenTheDayChanges() {
        ZoneId zone = ZoneId.systemDefault();
        // Epoch milliseconds of the next local midnight; the clock is then moved to four minutes
        // before it.
        long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toEpochSecond() * 1000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(midnight - System.currentTimeMillis() - 4 * 60000));
        Channel channel = new Channel();
        channel.setProgramList(new ArrayList<>());
        // With the list set at 23:56, three minutes give 23:59, still the same day; two more give
        // 00:01, only five minutes old, so the expiry can come only from the date change.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        assertFalse(channel.isCacheExpired());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(channel.isCacheExpired());
    }

    @Test
    public void programmeOnAirIsTakenFromTheGuideOnceTheCachedOneHasEnded() {
        OttClub club = OttClub.getInstance(context);
        Channel channel = club.getChannels().get(0);
        ArrayList<Program> programs = club.getProgramForChannel(channel);
        int current = indexOfCurrent(programs);
        // current - 1 requires the guide to hold a programme before the one on air.
        Program ended = programs.get(current - 1);
        channel.setCurrentProgram(ended);
        // Reading the current programme swaps the ended one for the guide's entry on air.
        assertSame(programs.get(current), channel.getCurrentProgram());

        channel.setCurrentProgram(ended);
        // With an empty guide there is nothing to replace it with, so the ended programme stays.
        channel.setProgramList(new ArrayList<>());
        assertSame(ended, channel.getCurrentProgram());
    }
}
