/*
 * Drives MainActivity under Robolectric against the test server's six channels. The launcher start
 * shows numbered rows with the programme on air, a missing network leaves the list without an
 * adapter and shows a toast, the category shown is chosen from several sources in a fixed
 * precedence, and login either yields a TV token or opens settings. Each start goes through start,
 * and channelList lays out the decor view so that the RecyclerView's row views exist before they
 * are read.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.models.Category;
import org.cydavo.primetv.models.Channel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private MainActivity start(Intent intent) {
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private RecyclerView channelList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_channels);
        // Without a layout pass the RecyclerView has no child views, and getChildAt would return
        // null.
        layout(activity.getWindow().getDecorView());
        return list;
    }

    @Test
    public void startShowsNumberedChannelRowsWithTheProgrammeOnAir() {
        // Uses the manifest's launcher entry, so the test also checks that it points at
        // MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        RecyclerView list = channelList(start(launch));

        // Six is the whole channel list when no category narrows it.
        assertEquals(6, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        TextView program = list.getChildAt(0).findViewById(R.id.currentProgram);
        assertEquals("1. Первый", name.getText().toString());
        assertTrue(program.getText().toString().startsWith("Первый: передача "));
        Channel first = OttClub.getInstance(context).getChannels().get(0);
        assertTrue(first.getCurrentProgram().isCurrent());
    }

    @Test
    public void withoutConnectionNothingLoadsAndAMessageShows() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        // A null active network is how the activity is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start(new Intent());
        RecyclerView list = channelList(activity);

        assertNull(list.getAdapter());
        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Both handlers get a null view; with nothing loaded, neither may start an activity.
        activity.playChannel(null);
        activity.showProgram(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void categoryComesFromExtraThenOttClubThenStartPreferenceThenAll() {
        // Precedence is checked from the weakest source up: the start preference alone gives
        // category 2's single channel, a category set on OttClub overrides it, and an intent extra
        // overrides both.
        setPreference("startCategory", "2");
        assertEquals(1, channelList(start(new Intent())).getAdapter().getItemCount());

        OttClub.getInstance(context).setSelectedCategory(new Category(1, "Общие"));
        assertEquals(2, channelList(start(new Intent())).getAdapter().getItemCount());

        Intent intent = new Intent().putExtra("selectedCategory", new Category(4, "Детские"));
        RecyclerView list = channelList(start(intent));
        assertEquals(1, list.getAdapter().getItemCount());
        // Numbering restarts at 1 within the filtered list.
        assertEquals("1. Мульт", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        OttClub.getInstance(context).setSelectedCategory(null);
        // A value that is not a category id, with no OttClub choice left, falls back to all six
        // channels.
        setPreference("startCategory", "x");
        assertEquals(6, channelList(start(new Intent())).getAdapter().getItemCount());
    }

    @Test
    public void loginGetsTheTvTokenOrOpensSettings() {
        MainActivity activity = start(new Intent());
        // With no credentials stored, starting opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrimeTV.getInstance(context).isLoggedIn());

        setPreference("login", "demo");
        setPreference("password", "wrong");
        start(new Intent());
        // login is called again directly so its result and error message can be read.
        assertFalse(PrimeTV.getInstance(context).login());
        assertTrue(PrimeTV.getInstance(context).getLastErrMsg().contains("Неверный логин или пароль"));

        logIn();
        activity = start(new Intent());
        PrimeTV api = PrimeTV.getInstance(context);
        assertTrue(api.isLoggedIn());
        assertTrue(api.login());
        assertEquals("tv.example", api.getServer());
        assertFalse(api.getTvToken().isEmpty());
        // A blank Channel is enough to show that the stream URL carries the token as its own path
        // segment.
        assertTrue(OttClub.getInstance(context).getStreamUrlForChannel(new Channel()).contains("/" + api.getTvToken() + "/"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Once logged in, the activity may start nothing or something else, but not settings.
        assertTrue(next == null || !SettingsActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
