/*
 * Tests ProgramActivity's programme guide and the archive rules in DeviceHelper.playArchive. The
 * guide loads behind a progress dialog, selects the programme on air, shows a date header at the
 * first programme of each day, shows the archive mark on the first row but not on tomorrow's, and
 * a tap on the selected row starts VideoPlayerActivity with that programme. Further tests check
 * the toasts for refused archive playback and for a failed guide download.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProgramGuideTest extends AppTest {

    /**
     * Returns the first index from `from` on whose local calendar date differs from that of
     * programs[from]; begin times are epoch seconds, hence the 1000. If programmes 0 to 11 begin
     * yesterday and 12 today, it returns 12. There is no upper bound, so the list must reach a
     * later day or get throws IndexOutOfBoundsException.
     */
    private int firstOfNextDay(ArrayList<Program> programs, int from) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(programs.get(from).getBegin() * 1000L);
        int date = day.get(java.util.Calendar.DATE);
        for (int i = from; ; i++) {
            day.setTimeInMillis(programs.get(i).getBegin() * 1000L);
            if (day.get(java.util.Calendar.DATE) != date) {
                return i;
            }
        }
    }

    @Test
    public void guideLoadsUnderADialogWithDayHeadersAndPlaysTheSelectedProgrammeOnASecondTap() throws Exception {
        logIn();
        Channel channel = OttClub.getInstance(context).getChannels().get(0);
        Intent intent = new Intent(context, ProgramActivity.class).putExtra("channel", channel);
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
        // Right after setup the latest dialog is the progress dialog shown while the guide loads.
        Dialog progress = ShadowDialog.getLatestDialog();
        RecyclerView list = activity.findViewById(R.id.fragment_program);
        waitFor(() -> list.getAdapter() != null && !progress.isShowing());
        assertEquals(channel.getName(), activity.getSupportActionBar().getTitle());

        MyProgramRecyclerViewAdapter adapter = (MyProgramRecyclerViewAdapter) list.getAdapter();
        ArrayList<Program> programs = channel.getProgramList();
        int current = indexOfCurrent(programs);
        assertEquals(programs.get(current), adapter.getSelectedProgram());
        // The guide is expected to begin a day earlier, so the first date change lands on today's
        // first row and the second on tomorrow's.
        int today = firstOfNextDay(programs, 0);
        int tomorrow = firstOfNextDay(programs, today);
        // One holder is created and rebound to several positions, so each check reads what the
        // last bind set.
        MyProgramRecyclerViewAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.date.getVisibility());
        assertEquals(View.VISIBLE, row.archiveView.getVisibility());
        adapter.bindViewHolder(row, today);
        assertTrue(row.date.getText().toString().startsWith(" Сегодня,"));
        // Rows after the first of a day hide the header.
        adapter.bindViewHolder(row, today + 1);
        assertEquals(View.GONE, row.date.getVisibility());
        adapter.bindViewHolder(row, tomorrow);
        assertEquals(View.VISIBLE, row.date.getVisibility());
        // Tomorrow's programmes have no archive yet; the mark is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.archiveView.getVisibility());

        layout(activity.getWindow().getDecorView());
        // The current row is already selected, so this single tap plays it; the programme travels
        // as a Serializable extra and is compared by begin time.
        list.findViewHolderForAdapterPosition(current).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(programs.get(current).getBegin(), ((Program) play.getSerializableExtra("program")).getBegin());

        // The action bar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void archiveIsRefusedForAChannelWithoutOneAndForAProgrammeNotBegun() {
        OttClub club = OttClub.getInstance(context);
        // Channel index 2 has no archive, so any of its programmes is refused.
        Channel news = club.getChannels().get(2);
        Channel first = club.getChannels().get(0);
        ArrayList<Program> programs = club.getProgramForChannel(first);
        // The programme after the one on air has not begun, so it cannot be in the archive.
        Program future = programs.get(indexOfCurrent(programs) + 1);

        DeviceHelper.playArchive(context, news, club.getProgramForChannel(news).get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Архив Новости 24 - "));
        DeviceHelper.playArchive(context, first, future);
        assertEquals("Архив Первый - " + future.getName() + " не доступен.", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts an activity.
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedEpgDownloadLeavesAnEmptyListAndSaysSo() {
        Channel missing = new Channel();
        // An id the test server has no guide for makes the download fail.
        missing.setId(99);
        assertTrue(OttClub.getInstance(context).getProgramForChannel(missing).isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка при загрузке епг"));
    }
}
