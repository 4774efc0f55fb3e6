/*
 * Tests MainActivity's channel list against the replacement server's six channels: tap to select
 * and play, D-pad wrap and digit jumps, favourites stored in the database and applied again on a
 * fresh load, the adult password check, and the swipe button that opens a guide. Each test logs
 * in, starts MainActivity, lays out the window, focuses the list, and discards whatever was
 * started during setup. After that, nextStarted sees only what the test itself causes.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.database.DbHelper;
import org.cydavo.primetv.database.managers.CommonDbManager;
import org.cydavo.primetv.fragments.MyChannelRecyclerViewAdapter;
import org.cydavo.primetv.models.Category;
import org.cydavo.primetv.models.Channel;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChannelListTest extends AppTest {
    private MainActivity activity;
    private RecyclerView list;
    private MyChannelRecyclerViewAdapter adapter;

    @Before
    public void startMain() {
        logIn();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        list = activity.findViewById(R.id.fragment_channels);
        adapter = (MyChannelRecyclerViewAdapter) list.getAdapter();
        // Without an item animator, adapter changes show up in the very next layout instead of
        // after an animation.
        list.setItemAnimator(null);
        layout(activity.getWindow().getDecorView());
        list.requestFocus();
        shadowOf(activity).getNextStartedActivity();
    }

    private View row(int position) {
        // Laying out again before each lookup makes the child views reflect the latest binding.
        layout(activity.getWindow().getDecorView());
        return list.getChildAt(position);
    }

    private void key(int keyCode) {
        // The key goes through the activity so its own key handling runs; idle then runs anything
        // it posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstTapSelectsAndSecondTapPlays() {
        row(1).performClick();
        assertNull(nextStarted());
        assertEquals(1, adapter.getSelectedPosition());

        row(1).performClick();
        Intent play = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Row 1 holds channel id 2.
        assertEquals(2, ((Channel) play.getSerializableExtra("channel")).getId());
    }

    @Test
    public void dpadWrapsAroundDigitsJumpAndCentrePlays() {
        // Up from the first of six rows wraps to position 5, and down from there wraps back to 0.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(5, adapter.getSelectedPosition());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, adapter.getSelectedPosition());

        // Digits 0 and 4 make channel 4. The toast appears at once, but the jump waits, so idling
        // 800 ms lets it land on position 3. Jumping selects without playing.
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_4);
        assertEquals("Канал 4", ShadowToast.getTextOfLatestToast());
        idleFor(800);
        assertEquals(3, adapter.getSelectedPosition());
        assertNull(nextStarted());

        // There is no channel 9, so the selection stays at 3.
        key(KeyEvent.KEYCODE_9);
        idleFor(800);
        assertEquals("Канал 9 не доступен.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, adapter.getSelectedPosition());

        // Centre plays the selected row, position 3, which is channel id 4.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4, ((Channel) nextStarted().getSerializableExtra("channel")).getId());
    }

    @Test
    public void starAndPopupToggleFavouritesThatComeBackOnTheNextLoad() {
        // Row 2 is channel id 3. The star is looked up again after the click because the row may
        // be bound anew.
        ImageView star = row(2).findViewById(R.id.favorite);
        star.performClick();
        star = row(2).findViewById(R.id.favorite);
        assertEquals(R.drawable.favorite_yes, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(CommonDbManager.getInstance(context).getFavorites().contains(3));

        // Marking the selected channel adds it, so the stored favourites become 1 and 3.
        adapter.markAsFavorite(adapter.getSelectedChannel(), context);
        assertEquals(new ArrayList<>(java.util.Arrays.asList(1, 3)), CommonDbManager.getInstance(context).getFavorites());

        OttClub.getInstance(context);
        // Clearing the OttClub singleton forces a fresh load, which has to read the favourites
        // back from the database.
        org.robolectric.util.ReflectionHelpers.setStaticField(OttClub.class, "instance", null);
        OttClub club = OttClub.getInstance(context);
        // Category ids pick the lists: 0 gives the two favourites, -5 gives all six channels, and
        // 1 gives its two.
        ArrayList<Channel> favourites = club.getChannelsByCategory(new Category(0, "Фавориты"));
        assertEquals(2, favourites.size());
        assertTrue(favourites.get(0).isFavorite() && favourites.get(1).isFavorite());
        assertEquals(6, club.getChannelsByCategory(new Category(-5, "Все")).size());
        assertEquals(2, club.getChannelsByCategory(new Category(1, "Общие")).size());

        // Marking a favourite again removes it, which leaves only 3.
        adapter.markAsFavorite(adapter.channelList.get(0), context);
        assertEquals(java.util.Collections.singletonList(3), CommonDbManager.getInstance(context).getFavorites());
        // Every call shares one helper and its open database.
        assertSame(DbHelper.getInstance(context).getWritableDatabase(), DbHelper.getInstance(activity).getWritableDatabase());
    }

    @Test
    public void adultChannelAsksForThePasswordFirst() {
        // Row 5 is channel id 6 in category 7. The second tap would play it, but the password
        // dialog appears instead of the player.
        row(5).performClick();
        row(5).performClick();
        assertNull(nextStarted());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.adult_pass)).setText("1111");
        // "1111" does not match the default "0000", because no adult_pass is stored and AppTest
        // resets the flag before each test.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(context.getString(R.string.pref_settings_adultpass_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // The row is already selected, so one tap plays. The flag is still false, so the dialog
        // appears again.
        row(5).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.adult_pass)).setText("0000");
        // The matching password makes the OK handler call playChannel again, and this time the
        // player starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, ((Channel) nextStarted().getSerializableExtra("channel")).getId());
    }

    @Test
    public void swipingARowRightOpensItsProgrammeGuideFromTheButton() {
        View row = row(1);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        // The drag moves in 40 px steps up to x 600, laying out after each step so the swipe
        // helper draws the new offset.
        for (int x = 40; x <= 600; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
            layout(activity.getWindow().getDecorView());
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 600, y, 0));
        // Idling lets the release animation finish, yet the row keeps a positive translation
        // because clearView skips the open row.
        idleFor(1000);
        layout(activity.getWindow().getDecorView());
        assertTrue(row.getTranslationX() > 0);
        assertNull(nextStarted());

        // A touch-down at x 10 falls inside the button at the row's left edge. It reports a
        // right-side click for position 1, which opens the guide for channel id 2.
        list.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 10, y, 0));
        Intent guide = nextStarted();
        assertNotNull(guide);
        assertEquals(ProgramActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(2, ((Channel) guide.getSerializableExtra("channel")).getId());
    }
}
