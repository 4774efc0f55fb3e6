/*
 * Tests the round trip between MainActivity and the category screen. The menu item starts
 * CategoryActivity, and the test builds that activity from the started intent and taps a row. The
 * returned intent goes back into the same MainActivity through newIntent. The tests then check
 * OttClub's selection, the channel list and the highlight. A second test checks that categories
 * loaded while the channel data fails are not kept.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.models.Category;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CategoryActivityTest extends AppTest {

    private RecyclerView pick(ActivityController<MainActivity> main, int position) {
        shadowOf(main.get()).clickMenuItem(R.id.action_categories);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, open).setup().get();
        RecyclerView list = categories.findViewById(R.id.fragment_categories);
        // Layout is needed before getChildAt, because the RecyclerView creates no row views until
        // it is measured and laid out.
        layout(categories.getWindow().getDecorView());
        list.getChildAt(position).performClick();
        Intent back = shadowOf(categories).getNextStartedActivity();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // newIntent hands the result to the existing MainActivity, matching the CLEAR_TOP flag
        // checked above.
        main.newIntent(back);
        layout(main.get().getWindow().getDecorView());
        return list;
    }

    private String firstChannel(ActivityController<MainActivity> main) {
        RecyclerView channels = main.get().findViewById(R.id.fragment_channels);
        return ((TextView) channels.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void pickedCategoryIsHighlightedAndItsChannelsShowOnTheMainScreen() {
        logIn();
        Intent start = new Intent().putExtra("selectedCategory", new Category(1, "Общие"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();

        // Row 3 is category id 2, because Фавориты and Все come before the server's categories.
        // Category.equals compares only ids, so the empty name in the expected value still
        // matches.
        RecyclerView list = pick(main, 3);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Фавориты", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Все", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(new Category(2, ""), OttClub.getInstance(context).getSelectedCategory());
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.fragment_channels)).getAdapter().getItemCount());
        assertEquals("1. Новости 24", firstChannel(main));

        list = pick(main, 4);
        assertEquals("1. Спорт", firstChannel(main));
        // Each pick came back through onNewIntent; the swipe helper and its drawing stay single.
        assertEquals(2, ((RecyclerView) main.get().findViewById(R.id.fragment_channels)).getItemDecorationCount());

        shadowOf(main.get()).clickMenuItem(R.id.action_categories);
        CategoryActivity again = Robolectric.buildActivity(CategoryActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        list = again.findViewById(R.id.fragment_categories);
        layout(again.getWindow().getDecorView());
        // OttClub still holds the pick from row 4, and the new CategoryActivity turns it back into
        // the selected row.
        assertTrue(list.getChildAt(4).isSelected());
    }

    @Test
    public void categoriesFromAFailedChannelLoadAreNotKept() throws Throwable {
        // With channels.csv moved aside, only two categories come back. A fresh call afterwards
        // returns seven, which shows the short list was not cached.
        withoutServerData("channels.csv", () -> assertEquals(2, OttClub.getInstance(context).getCategories().size()));
        assertEquals(7, OttClub.getInstance(context).getCategories().size());
    }
}
