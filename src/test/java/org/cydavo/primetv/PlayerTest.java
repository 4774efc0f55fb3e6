/*
 * Tests VideoPlayerActivity's live playback: the stream URI built from the TV token, switching
 * channels from the overlay list, refusal of a stream without a token, the adult-password gate,
 * and how the buttons and Back move through the controller, the channel and category overlays and
 * finally back to MainActivity. The private fields player and uri are read by reflection, and
 * events attaches a dynamic-proxy listener so tests can wait on player states or an error.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.models.Channel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTest {

    /** What the activity's player reports: its states, and "error" for a refused stream. */
    static List<Object> events(VideoPlayerActivity activity) {
        List<Object> events = new ArrayList<>();
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        // A dynamic proxy answers every Player.EventListener method, so only the two cases of
        // interest need code; returning null suits the interface's void callbacks.
        player.addListener((Player.EventListener) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.EventListener.class}, (proxy, method, args) -> {
            // In onPlayerStateChanged args[0] is playWhenReady and args[1] the playback state, an
            // Integer such as Player.STATE_READY.
            if (method.getName().equals("onPlayerStateChanged")) {
                events.add(args[1]);
            } else if (args != null && args[0] instanceof ExoPlaybackException) {
                // A callback whose first argument is an ExoPlaybackException, such as
                // onPlayerError, is recorded as error; the null check covers callbacks without
                // arguments.
                events.add("error");
            }
            return null;
        }));
        // Only states reported after this call are recorded, so callers attach before the changes
        // they want to observe.
        return events;
    }

    static String uri(VideoPlayerActivity activity) {
        return ReflectionHelpers.<Uri>getField(activity, "uri").toString();
    }

    private VideoPlayerActivity play(Channel channel) {
        return Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("channel", channel)).setup().get();
    }

    private View channelRow(VideoPlayerActivity activity, int position) {
        // Layout first so that the overlay's RecyclerView has its row views.
        layout(activity.getWindow().getDecorView());
        return ((RecyclerView) activity.findViewById(R.id.fragment_channels)).getChildAt(position);
    }

    @Test
    public void liveStreamCarriesTheTvTokenAndAnotherChannelPlaysOnItsSecondTap() throws Exception {
        PrimeTV api = PrimeTV.getInstance(context);
        logIn();
        // login is called explicitly so getTvToken has a value before the player builds its URI.
        api.login();
        ArrayList<Channel> channels = OttClub.getInstance(context).getChannels();
        VideoPlayerActivity activity = play(channels.get(0));
        List<Object> events = events(activity);
        // The URI holds the server, the token and the channel id as path parts; channel 1 here.
        assertEquals("http://tv.example/stream/" + api.getTvToken() + "/1.m3u8", uri(activity));
        assertEquals("Первый - " + channels.get(0).getCurrentProgram().getName(), ((TextView) activity.findViewById(R.id.channel_title)).getText().toString());

        activity.findViewById(R.id.channels).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_channel_context).getVisibility());
        // The first tap on a row only selects it, so the URI still ends in 1.m3u8; the second tap
        // on the same row plays channel 2 and closes the overlay.
        channelRow(activity, 1).performClick();
        assertTrue(uri(activity).endsWith("/1.m3u8"));
        channelRow(activity, 1).performClick();
        assertTrue(uri(activity).endsWith("/2.m3u8"));
        assertEquals(View.GONE, activity.findViewById(R.id.player_channel_context).getVisibility());
        // READY is reached only because the token is valid, unlike in the next test.
        waitFor(() -> events.contains(Player.STATE_READY));
    }

    @Test
    public void streamIsRefusedWithoutAValidTvToken() throws Exception {
        // No logIn here, so the player has no valid token.
        VideoPlayerActivity activity = play(OttClub.getInstance(context).getChannels().get(0));
        List<Object> events = events(activity);
        activity.onListFragmentInteraction(OttClub.getInstance(context).getChannels().get(0));
        waitFor(() -> events.contains("error"));
        // The player must report the error and never reach READY.
        assertFalse(events.contains(Player.STATE_READY));
    }

    @Test
    public void adultChannelInThePlayerPlaysOnlyAfterThePassword() {
        ArrayList<Channel> channels = OttClub.getInstance(context).getChannels();
        VideoPlayerActivity activity = play(channels.get(0));
        activity.findViewById(R.id.channels).performClick();
        // Row 5 is the sixth channel; its second tap asks for the adult password instead of
        // playing.
        channelRow(activity, 5).performClick();
        channelRow(activity, 5).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.adult_pass)).setText("0000");
        // 0000 is the default adult password, the same default SettingsTest reads.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs queued main-looper work before the checks.
        idle();
        assertTrue(DeviceHelper.adultPasswordCorrect);
        // The right password only unlocks; the stream stays on channel 1 until the row is tapped
        // again, which then plays 6.m3u8 without another prompt.
        assertTrue(uri(activity).endsWith("/1.m3u8"));
        channelRow(activity, 5).performClick();
        assertTrue(uri(activity).endsWith("/6.m3u8"));
    }

    @Test
    public void buttonsPauseAndPlayCategoriesOverlayAndBackUnwindsControllerThenOverlayThenLeaves() {
        VideoPlayerActivity activity = play(OttClub.getInstance(context).getChannels().get(0));
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        // exo_pause and exo_play are the controller's buttons; they toggle playWhenReady rather
        // than releasing the player.
        activity.findViewById(R.id.exo_pause).performClick();
        assertFalse(player.getPlayWhenReady());
        activity.findViewById(R.id.exo_play).performClick();
        assertTrue(player.getPlayWhenReady());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_top).getVisibility());
        // The first Back hides the controller, whose top bar is player_top, without leaving the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.player_top).getVisibility());
        activity.findViewById(R.id.channels).performClick();
        // The category overlay opens over the channel overlay opened by the click before.
        activity.showCategories(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_category_context).getVisibility());
        layout(activity.getWindow().getDecorView());
        ((RecyclerView) activity.findViewById(R.id.fragment_categories)).getChildAt(3).performClick();
        // Category row 3 narrows the channel list to a single channel and returns to the channel
        // overlay.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.fragment_channels)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_channel_context).getVisibility());

        // No favourites yet: centre on the empty list is left to the activity.
        activity.showCategories(null);
        layout(activity.getWindow().getDecorView());
        ((RecyclerView) activity.findViewById(R.id.fragment_categories)).getChildAt(0).performClick();
        RecyclerView channels = activity.findViewById(R.id.fragment_channels);
        assertEquals(0, channels.getAdapter().getItemCount());
        layout(activity.getWindow().getDecorView());
        channels.requestFocus();
        // False means no view consumed DPAD_CENTER, as there is no row to act on.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        // Back then unwinds in order: the channel overlay closes but the activity stays, and a
        // further Back finishes it and starts MainActivity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.player_channel_context).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
