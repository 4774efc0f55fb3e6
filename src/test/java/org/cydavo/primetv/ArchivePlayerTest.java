/*
 * Tests archive playback against the replacement server. Each test logs in, takes the first
 * channel's guide, and finds the programme on air, so earlier programmes can be taken by offset
 * from it. The stream URL carries the token issued at login. The tests check URLs with and without
 * pre-play, the seek past the pre-play, chaining to the next programme, closing at the end, and
 * timeshift versus archive URLs.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ArchivePlayerTest extends AppTest {
    private OttClub club;
    private Channel channel;
    private ArrayList<Program> programs;
    private int current;
    private String token;

    @Before
    public void logInAndLoadTheGuide() {
        logIn();
        PrimeTV.getInstance(context).login();
        token = PrimeTV.getInstance(context).getTvToken();
        club = OttClub.getInstance(context);
        channel = club.getChannels().get(0);
        programs = club.getProgramForChannel(channel);
        // The offsets used below, down to current - 3, need at least three programmes before the
        // one on air.
        current = indexOfCurrent(programs);
    }

    private VideoPlayerActivity play(Program program) {
        // setup runs the activity through create, start and resume, so the player is built from
        // the intent.
        return Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("program", program)).setup().get();
    }

    @Test
    public void archiveStartsEarlySeeksPastThePrePlayOnceAndChainsToTheNextProgramme() throws Exception {
        setPreference("archive_preplay", true);
        setPreference("archivekeepplaying", true);
        Program past = programs.get(current - 3);
        Program next = programs.get(current - 2);
        VideoPlayerActivity activity = play(past);
        String stream = "http://tv.example/stream/" + token + "/1.m3u8?archive=";
        // With archive_preplay the stream starts 120 s early. A begin of 10000 gives archive=9880,
        // while archive_end stays at the real end.
        assertEquals(stream + (past.getBegin() - 120) + "&archive_end=" + past.getEnd(), PlayerTest.uri(activity));

        List<Object> events = PlayerTest.events(activity);
        activity.onListFragmentInteraction(past);
        activity.onListFragmentInteraction(past);
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        waitFor(() -> events.contains(Player.STATE_READY));
        // A position of at least 120000 ms shows the player skipped the pre-play, and the repeated
        // calls above did not undo that.
        assertTrue(player.getCurrentPosition() >= 120000);

        // The clock moves one second past the programme's length; a 1800 s programme gives 1801000
        // ms.
        idleFor((past.getEnd() - past.getBegin()) * 1000 + 1000);
        assertTrue(events.contains(Player.STATE_ENDED));
        // With archivekeepplaying the next programme's URL follows, again starting 120 s early,
        // and the activity stays open.
        assertEquals(stream + (next.getBegin() - 120) + "&archive_end=" + next.getEnd(), PlayerTest.uri(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutKeepPlayingThePlayerClosesAtTheEndOfTheProgramme() throws Exception {
        Program past = programs.get(current - 1);
        VideoPlayerActivity activity = play(past);
        List<Object> events = PlayerTest.events(activity);
        activity.onListFragmentInteraction(past);
        activity.onListFragmentInteraction(past);
        waitFor(() -> events.contains(Player.STATE_READY));
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        // Without pre-play there is nothing to skip, so the position stays under 120 s.
        assertTrue(player.getCurrentPosition() < 120000);

        idleFor((past.getEnd() - past.getBegin()) * 1000 + 1000);
        // Without archivekeepplaying, the end of the programme closes the player.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void programmeOnAirPlaysAsTimeshiftAndPastOnesAsArchive() {
        Program now = programs.get(current);
        Program past = programs.get(current - 1);
        String live = OttClub.getInstance(context).getArchiveUrlForProgram(channel, now);
        // The programme on air plays as timeshift from 60 s before its begin, with the current
        // time as timenow.
        assertTrue(live, live.matches(".*/1\\.m3u8\\?timeshift=" + (now.getBegin() - 60) + "&timenow=\\d+"));
        String archive = "?archive=" + past.getBegin() + "&archive_end=" + past.getEnd();
        // A past programme without pre-play uses its exact begin and end.
        assertTrue(OttClub.getInstance(context).getArchiveUrlForProgram(channel, past).endsWith(archive));
        // The preference is read on each call, so setting it between calls changes the next URL.
        setPreference("archive_preplay", true);
        archive = "?archive=" + (past.getBegin() - 120) + "&archive_end=" + past.getEnd();
        assertTrue(OttClub.getInstance(context).getArchiveUrlForProgram(channel, past).endsWith(archive));
    }
}
