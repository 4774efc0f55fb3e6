/*
 * Robolectric test of MainActivity's two-pane layout under the large-land qualifiers. The
 * programme pane starts on channel 1, and after a click on the third channel row it must switch to
 * channel 3. D-pad right from that pane swaps it for a description of the selected programme. Back
 * then hides the description without finishing the activity. D-pad left from the channel list
 * leaves the description hidden, with focus on the programme list.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "large-land")
public class TwoPaneTest extends AppTest {

    private static int channelOf(RecyclerView programs) {
        return ((MyProgramRecyclerViewAdapter) programs.getAdapter()).getProgramAtPosition(0).getChannel().getId();
    }

    @Test
    public void programmePaneFollowsTheChannelAndRightShowsTheDescriptionUntilBack() throws Exception {
        logIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The root's tag shows that the large-land layout was inflated, so the panes below are the
        // two-pane variant.
        assertEquals("layout-large-land", activity.findViewById(R.id.main_activity).getTag());
        RecyclerView channels = activity.findViewById(R.id.fragment_channels);
        RecyclerView programs = activity.findViewById(R.id.fragment_program);
        View description = activity.findViewById(R.id.tv_description);
        assertEquals(1, channelOf(programs));
        assertEquals(View.GONE, description.getVisibility());

        // RecyclerView adds row views only on layout, so without this pass getChildAt(2) would
        // find no row.
        layout(activity.getWindow().getDecorView());
        channels.getChildAt(2).performClick();
        waitFor(() -> channelOf(programs) == 3);

        // Key events go to the focused view, so the programme list must hold focus for D-pad right
        // to open the description.
        programs.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_program_list).getVisibility());
        String name = ((MyProgramRecyclerViewAdapter) programs.getAdapter()).getSelectedProgram().getName();
        assertEquals(name, ((TextView) activity.findViewById(R.id.tv_description_name)).getText().toString());

        activity.onBackPressed();
        assertEquals(View.GONE, description.getVisibility());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        channels.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.GONE, description.getVisibility());
        assertTrue(activity.findViewById(R.id.tv_program_list).hasFocus());
    }
}
