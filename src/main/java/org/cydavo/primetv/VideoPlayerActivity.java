/*
 * Plays a channel's live HLS stream or a program's archive recording full screen. It starts from
 * an intent carrying either a "channel" or a "program" extra, and overlay lists of channels,
 * categories and programs can switch the stream in place. initializePlayer is the shared start
 * path: the list callbacks, onResume and the end-of-archive handler set modePlaying,
 * playingChannel and currentProgram, then call it to swap the progress widgets, build or reuse the
 * SimpleExoPlayer and prepare the stream. Two Handler chains run on the main thread: updateSeekBar
 * refreshes live progress every two seconds while the controller shows, and progressUpdater
 * refreshes the channel list every minute. The player is released in onPause up to API 23 and in
 * onStop above it, and rebuilt in onResume.
 */
package org.cydavo.primetv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.fragments.CategoryFragment;
import org.cydavo.primetv.fragments.ChannelFragment;
import org.cydavo.primetv.fragments.MyCategoryRecyclerViewAdapter;
import org.cydavo.primetv.fragments.MyChannelRecyclerViewAdapter;
import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.cydavo.primetv.fragments.ProgramFragment;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.helper.DownloadEpg;
import org.cydavo.primetv.models.Category;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

public class VideoPlayerActivity extends AppCompatActivity implements ChannelFragment.OnListFragmentInteractionListener, ProgramFragment.OnListFragmentInteractionListener, CategoryFragment.OnListFragmentInteractionListener {
    /**
     * Tags for modePlaying, compared only for equality, so the values just need to differ from
     * each other.
     */
    private final static int MODE_ARCHIVE = 523;
    private final static int MODE_LIVE = 383;
    /**
     * One bandwidth meter is shared by the adaptive track selection and the data source factory,
     * so bitrate choice uses the throughput measured while segments load.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * viewState mirrors the controller's visibility; VIEW_STATE_* and VIDEO_SIZE_* are plain tags
     * compared by equality.
     */
    private static final int VIEW_STATE_VISIBLE = 1;
    private static final int VIEW_STATE_INVISIBLE = 2;
    private static final int VIDEO_SIZE_FULLSCREEN = 1;
    private static final int VIDEO_SIZE_ORIGINAL = 2;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView playerView;
    private ComponentListener componentListener;
    private MyChannelRecyclerViewAdapter adapter;
    /**
     * Saved by releasePlayer and applied by the next initializePlayer, so a player rebuilt in
     * onResume comes back playing or paused as it was.
     */
    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition;
    private DefaultTimeBar bar;
    private TextView startText;
    private TextView stopText;
    private LinearLayout playerTop;
    private LinearLayout playerBottom;
    private SeekBar liveBar;
    private TextView liveBegin;
    private TextView liveEnd;
    private Handler handler = new Handler();
    private TextView title;
    private ImageView image;
    private Uri uri;
    /**
     * Last live progress in percent, written by updateStatus.
     */
    private int programProgress = 0;
    /**
     * Set before every initializePlayer call; it picks the progress widgets shown and gates the
     * archive-only rules (pre-play seek, auto-advance).
     */
    private int modePlaying;
    /**
     * playingChannel and currentProgram describe what is on screen. selectedChannel and
     * selectedProgram hold the list item picked once; picking the same item again plays it.
     */
    private Channel playingChannel;
    private Program currentProgram;
    /**
     * Milliseconds between live status refreshes while the controller is visible.
     */
    private int updateSeekBarInterval = 2000;
    private int viewState = VIEW_STATE_VISIBLE;
    private int videoSize = VIDEO_SIZE_FULLSCREEN;
    private Channel selectedChannel = null;
    private Program selectedProgram = null;
    /**
     * Tag on the layout root that names the inflated resource variant, e.g. "layout-portrait" or
     * "layout-large-land"; only the large-land variant has the program list and description panes.
     */
    private String tag;
    /**
     * Self-rescheduling tick: updateStatus posts this again through updateProgressBar, so the
     * chain repeats every updateSeekBarInterval until a tick finds the controller hidden.
     */
    private Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            updateStatus();
        }
    };
    /**
     * Minute tick that redraws the channel list and reschedules itself through updateDataSet;
     * onPause and onStop remove it and onPostResume restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Prepares a Looper only on a thread that has none; on the main handler this step is
            // skipped.
            if(Looper.myLooper() == null)
                Looper.prepare();

            if(adapter != null)
                adapter.notifyDataSetChanged();

            updateDataSet();
        }
    };
    /**
     * Reset by every initializePlayer, so the archive pre-play seek in handlePlayerStateReady runs
     * once per newly prepared stream and not on later READY states after buffering.
     */
    boolean firstStart = true;

    /**
     * Pending EPG download for the large landscape layout, kept so a newer channel selection can
     * cancel it before starting its own.
     */
    DownloadEpg task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // The layout tag is read first because the resize mode below and several callbacks branch
        // on it.
        this.tag = findViewById(R.id.videoPlayer).getTag().toString();
        this.uri = null;
        this.componentListener = new ComponentListener();
        this.playerView = findViewById(R.id.videoView);
        // The controller hides after 10 seconds without input; PlayerVisibilityListener keeps
        // viewState in step.
        this.playerView.setControllerShowTimeoutMs(10000);
        this.playerView.setControllerVisibilityListener(new PlayerVisibilityListener());

        // In the portrait-capable layout the frame is fitted when the device is upright and zoomed
        // to fill when it is sideways; every other layout starts zoomed, matching
        // VIDEO_SIZE_FULLSCREEN.
        if(this.tag.equals("layout-portrait")) {
            int orientation = this.getResources().getConfiguration().orientation;

            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            else
                this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } else {
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }

        // Focus goes to the player view so remote key presses reach it at once.
        this.playerView.requestFocus();

        hideSystemUi();

        this.playerTop = findViewById(R.id.player_top);
        this.playerBottom = findViewById(R.id.player_bottom);
        this.bar = findViewById(R.id.exo_progress);
        // Each DPAD step on the archive time bar seeks 30 seconds.
        this.bar.setKeyTimeIncrement(30000L);
        // While the time bar has focus it gets a translucent white background, so remote users can
        // see which control is selected.
        this.bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    v.setBackgroundColor(Color.parseColor("#1bffffff"));
                else
                    v.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        this.startText = findViewById(R.id.exo_position);
        this.stopText = findViewById(R.id.exo_duration);
        this.title = findViewById(R.id.channel_title);
        this.image = findViewById(R.id.channel_image);
        this.liveBar = findViewById(R.id.progress);

        // The live bar only shows progress. It cannot take focus, and in live mode its touch
        // listener returns true, consuming touches so the bar cannot be dragged.
        this.liveBar.setFocusable(false);
        this.liveBar.getProgressDrawable().setColorFilter(Color.parseColor("#33B5E5"), PorterDuff.Mode.SRC_IN);
        this.liveBar.getThumb().setColorFilter(Color.parseColor("#33B5E5"), PorterDuff.Mode.SRC_IN);
        this.liveBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (modePlaying == MODE_LIVE);
            }
        });
        this.liveBegin = findViewById(R.id.begin);
        this.liveEnd = findViewById(R.id.end);

        // A channel extra is checked before a program extra, so a channel wins if both are
        // present; without either, or with no extras at all, the activity finishes.
        Bundle bundle = getIntent().getExtras();
        OttClub client = OttClub.getInstance(this);

        if(bundle != null) {
            if(bundle.getSerializable("channel") != null) {
                this.modePlaying = MODE_LIVE;

                Channel channel = (Channel) bundle.getSerializable("channel");

                // The stream URL and the program on air both come from the channel the caller
                // passed.
                this.uri = Uri.parse(client.getStreamUrlForChannel(channel));
                this.currentProgram = channel.getCurrentProgram();
                this.playingChannel = channel;
            } else if(bundle.getSerializable("program") != null) {
                this.modePlaying = MODE_ARCHIVE;

                Program program = (Program) bundle.getSerializable("program");
                // Archive playback takes the program's own channel, which onPostCreate then
                // preselects in the channel list.
                Channel channel = program.getChannel();

                this.uri = Uri.parse(client.getArchiveUrlForProgram(channel, program));
                this.currentProgram = program;
                this.playingChannel = channel;
            } else
                finish();

            handlePlayerButtons();
            initializePlayer(this.uri);
        } else
            finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Fetches the program list on demand when the channel arrived without one;
        // handlePlayerStateEnded walks this list to find the next archive entry.
        if(playingChannel.getProgramList().size() < 1) {
            OttClub client = OttClub.getInstance(this);
            playingChannel.setProgramList(client.getProgramForChannel(playingChannel));
        }

        OttClub client = OttClub.getInstance(this);
        RecyclerView recyclerView = findViewById(R.id.fragment_channels);

        // The adapter is built only once. A category chosen earlier on the client filters the
        // channels, otherwise all channels are listed, and the playing channel is preselected.
        if(adapter == null) {
            Category category = client.getSelectedCategory();
            ArrayList<Channel> channels = (category != null) ? client.getChannelsByCategory(category) : client.getChannels();
            adapter = new MyChannelRecyclerViewAdapter(channels,this);

            adapter.setSelectedItem(adapter.getSelectedItem(playingChannel));
            recyclerView.setAdapter(adapter);
        }

        // Only the large landscape layout has a program pane, filled with the EPG of the
        // preselected channel; other layouts just get the mobile background on the channel list.
        if(this.tag.equals("layout-large-land")) {
            RecyclerView epgRecyclerView = findViewById(R.id.fragment_program);
            epgRecyclerView.setBackground(ContextCompat.getDrawable(this,R.drawable.player_fragment_background));
            recyclerView.setBackground(ContextCompat.getDrawable(this,R.drawable.player_fragment_background));

            epgRecyclerView.setAdapter(new MyProgramRecyclerViewAdapter(client.getProgramForChannel(adapter.getSelectedChannel()), epgRecyclerView.getLayoutManager(), adapter.getSelectedChannel(), this));
        } else
            recyclerView.setBackground(ContextCompat.getDrawable(this,R.drawable.player_fragment_background_mobile));

        // Seeding selectedChannel means the next selection of the playing channel counts as the
        // second pick and restarts it live.
        this.selectedChannel = adapter.getSelectedChannel();

        // Starts the one-minute channel list refresh.
        updateDataSet();
    }

    /**
     * Each playback control gets a click listener for touch and a key listener that acts on ENTER,
     * DPAD_CENTER or NUMPAD_ENTER for remotes. The channels button instead hides the controller,
     * opens the channel overlay and sets channelsShown, so back and key handling treat the overlay
     * as open.
     */
    private void handlePlayerButtons() {
        Button stopButton = findViewById(R.id.stop);
        Button playButton = findViewById(R.id.exo_play);
        Button pauseButton = findViewById(R.id.exo_pause);
        Button sizeButton = findViewById(R.id.size);

        stopButton.setOnKeyListener(new StopButtonOnKeyDown());
        stopButton.setOnClickListener(new StopButtonOnClickListener());
        stopButton.setFocusable(true);
        sizeButton.setFocusable(true);
        sizeButton.setOnKeyListener(new SizeButtonOnKeyListener());
        sizeButton.setOnClickListener(new SizeButtonOnClickListener());

        pauseButton.setOnKeyListener(new PauseButtonOnKeyDown());
        pauseButton.setOnClickListener(new PauseButtonOnClickListener());
        pauseButton.setFocusable(true);

        playButton.setOnKeyListener(new PlayButtonOnKeyDown());
        playButton.setOnClickListener(new PlayButtonOnClickListener());
        playButton.setFocusable(true);

        Button channelsButton = findViewById(R.id.channels);

        channelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView.hideController();
                channelsShown = true;
                findViewById(R.id.player_channel_context).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_channels).requestFocus();
            }
        });
    }

    /**
     * Refreshes the live widgets, then keeps its own two-second chain going only while the
     * controller is visible. In archive mode nothing is recomputed; only the chain continues.
     */
    private void updateStatus() {
        if(modePlaying == MODE_LIVE) {
            // A different program name means the broadcast has moved on, so progress restarts
            // against the channel's new current program.
            if(!currentProgram.getName().equals(playingChannel.getCurrentProgram().getName())) {
                programProgress = 0;
                currentProgram = playingChannel.getCurrentProgram();
            }

            final Calendar starting = Calendar.getInstance(TimeZone.getDefault());
            final Calendar ending = Calendar.getInstance(TimeZone.getDefault());
            Calendar current = Calendar.getInstance(TimeZone.getDefault());

            // Begin and end are in seconds.
            starting.setTimeInMillis(currentProgram.getBegin() * 1000);
            ending.setTimeInMillis(currentProgram.getEnd() * 1000);

            // Progress is elapsed time over program length, in percent. Example: begin 3600 s and
            // end 7200 s give 3,600,000 ms; at 4500 s the elapsed time is 900,000 ms, so progress
            // is 25.
            long programTime = ending.getTimeInMillis() - starting.getTimeInMillis();
            // elapsedTime is a double, so the division below is not truncated to zero before it is
            // scaled to percent.
            double elapsedTime = current.getTimeInMillis() - starting.getTimeInMillis();
            final double progress = (elapsedTime / programTime) * 100;

            programProgress = (int)progress;

            // Widget writes go through runOnUiThread; on the main thread they run at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    liveBegin.setText(DateFormat.format("HH:mm", starting).toString());
                    liveEnd.setText(DateFormat.format("HH:mm", ending).toString());
                    title.setText(playingChannel.getName() + " - " + playingChannel.getCurrentProgram().getName());
                    liveBar.setProgress((int)progress);
                }
            });
        }

        if(viewState == VIEW_STATE_VISIBLE)
            updateProgressBar();
    }

    /**
     * Removing the pending tick before posting keeps at most one queued, so repeated calls never
     * start parallel chains.
     */
    public void updateProgressBar() {
        handler.removeCallbacks(updateSeekBar);
        handler.postDelayed(updateSeekBar, updateSeekBarInterval);
    }

    /**
     * Same single-pending pattern for the channel list refresh, with a 60,000 ms period.
     */
    private void updateDataSet() {
        if(handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 60000);
        }
    }

    /**
     * Callers must set modePlaying, playingChannel and currentProgram first, because the widgets,
     * title and logo come from them here. An existing player is reused and re-prepared; a new one
     * is built only after releasePlayer has cleared the field.
     */
    private void initializePlayer(Uri uri) {
        this.firstStart = true;

        // Live mode shows the wall-clock bar with program start and end times. Archive mode shows
        // the seekable time bar with position and duration, and only then can the bar take focus.
        if(this.modePlaying == MODE_LIVE) {
            this.bar.setFocusable(false);
            this.bar.setVisibility(View.GONE);
            this.startText.setVisibility(View.GONE);
            this.stopText.setVisibility(View.GONE);
            this.liveBar.setVisibility(View.VISIBLE);
            this.liveBegin.setVisibility(View.VISIBLE);
            this.liveEnd.setVisibility(View.VISIBLE);
        } else {
            this.bar.setFocusable(true);
            this.bar.setVisibility(View.VISIBLE);
            this.startText.setVisibility(View.VISIBLE);
            this.stopText.setVisibility(View.VISIBLE);
            this.liveBar.setVisibility(View.GONE);
            this.liveBegin.setVisibility(View.GONE);
            this.liveEnd.setVisibility(View.GONE);
        }

        OttClub client = OttClub.getInstance(this);
        String image = client.getImageUrlForChannel(playingChannel);
        String title = playingChannel.getName() + " - " + currentProgram.getName();

        Glide.with(this).load(image).into(this.image);
        this.title.setText(title);

        if(player == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();

            // componentListener receives player state changes (READY and ENDED are acted on) plus
            // video and audio renderer events.
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);

            player.addListener(componentListener);
            player.setVideoDebugListener(componentListener);
            player.setAudioDebugListener(componentListener);
            playerView.setPlayer(player);
        }

        // Keeps the screen on during playback; onPause and stopVideo clear the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MediaSource mediaSource = buildMediaSource(uri);

        // Passing true for resetPosition starts the new source at its default position instead of
        // the previous stream's position.
        player.prepare(mediaSource, true, false);
        this.uri = uri;
        // Restores the play or pause state saved by releasePlayer; it is true on first start.
        player.setPlayWhenReady(playWhenReady);
        // Draws the live status at once and starts the two-second chain if the controller is
        // showing.
        updateStatus();
    }

    /**
     * Every source is built as HLS, for live and archive URLs alike. The user agent names the
     * player, and load events go to componentListener through a handler on this thread.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory mediaDataSourceFactory;
        MediaSource mediaSource;

        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "PrimeTV Video Player"), BANDWIDTH_METER);
        mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, new Handler(), componentListener);

        return mediaSource;
    }

    @Override
    public void onListFragmentInteraction(Channel item) {
        OttClub client = OttClub.getInstance(this);
        client.setSelectedChannel(item);

        if(this.selectedChannel == null || this.selectedChannel.getId() != item.getId()) {
            this.selectedChannel = item;

            if(this.tag.equals("layout-large-land")) {
                RecyclerView recyclerView = findViewById(R.id.fragment_program);

                // Any earlier download is cancelled without interrupting it, and a new one starts
                // for this channel.
                if(this.task != null) {
                    this.task.cancel(false);
                    this.task = null;
                }

                this.task = new DownloadEpg(this, recyclerView);
                this.task.execute(item);
            }
        } else {
            // adultPasswordCorrect is a static flag on DeviceHelper, so once the pass is accepted
            // it is not asked again for other gated channels during the process.
            if(!DeviceHelper.adultPasswordCorrect && item.getCategory().getId() == 7) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final VideoPlayerActivity context = this;
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_adult_pass, null);

                builder.setView(dialogView);
                builder.setMessage(R.string.dialog_adult_pass_hint);
                builder.setPositiveButton(R.string.dialog_adult_pass_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText text = dialogView.findViewById(R.id.adult_pass);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // The stored pass comes from the default shared preferences, with a
                        // built-in fallback when none is set; a wrong entry also clears an earlier
                        // success.
                        String adultPass = prefs.getString("adult_pass", "0000");

                        if(adultPass.equals(text.getText().toString()))
                            DeviceHelper.adultPasswordCorrect = true;
                        else {
                            DeviceHelper.adultPasswordCorrect = false;
                            Toast.makeText(context, R.string.pref_settings_adultpass_wrong, Toast.LENGTH_SHORT).show();
                        }

                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(R.string.dialog_adult_pass_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // The state fields are set before stop and initializePlayer because
                // initializePlayer reads them to build the title and widgets.
                this.modePlaying = MODE_LIVE;
                this.currentProgram = item.getCurrentProgram();
                this.playingChannel = item;

                this.player.stop();
                this.initializePlayer(Uri.parse(client.getStreamUrlForChannel(item)));

                // Closing the overlay matters because onKeyDown and onBackPressed branch on
                // channelsShown.
                channelsShown = false;
                findViewById(R.id.player_channel_context).setVisibility(View.GONE);
            }
        }

        // Any channel selection also switches the large layout from a program description back to
        // the program list.
        hideTvDescription();
    }

    @Override
    public void onListFragmentInteraction(Program item) {
        if(this.selectedProgram == null || item == null || !this.selectedProgram.getName().equals(item.getName())
                || this.selectedProgram.getBegin() != item.getBegin()) {
            this.selectedProgram = item;
        } else {
            // Begin times are in seconds, so the clock is converted first. Example: a program
            // beginning 30 s from now has a begin greater than timestamp and is refused with a
            // message.
            long timestamp = (System.currentTimeMillis() / 1000);

            if(item.getBegin() < timestamp) {
                this.modePlaying = MODE_ARCHIVE;
                this.currentProgram = item;
                // The archive stream belongs to the channel picked in the list, which the program
                // list was loaded for.
                this.playingChannel = selectedChannel;

                this.player.stop();

                OttClub client = OttClub.getInstance(this);
                this.initializePlayer(Uri.parse(client.getArchiveUrlForProgram(this.playingChannel, item)));

                channelsShown = false;
                findViewById(R.id.player_channel_context).setVisibility(View.GONE);
            } else
                DeviceHelper.showMessage(this, "Архив " + this.selectedChannel.getName() + " - " + item.getName() + " не доступен.");
        }
    }

    @Override
    public void onTvProgramList(Program program) {
        if(this.tag.equals("layout-large-land")) {
            View tvProgramList = findViewById(R.id.tv_program_list);
            View tvProgramDescription = findViewById(R.id.tv_description);
            TextView name = findViewById(R.id.tv_description_name);
            TextView text = findViewById(R.id.tv_description_text);
            TextView time = findViewById(R.id.tv_description_time);
            ProgressBar progressBar = findViewById(R.id.tv_description_progress);
            Calendar start = Calendar.getInstance(TimeZone.getDefault());
            Calendar stop = Calendar.getInstance(TimeZone.getDefault());

            // The 1000L factor makes the seconds-to-milliseconds product a long.
            start.setTimeInMillis(program.getBegin() * 1000L);
            stop.setTimeInMillis(program.getEnd() * 1000L);

            final String formattedDate = DateFormat.format("dd. MMMM", start).toString();
            final String formattedStart = DateFormat.format("HH:mm", start).toString();
            final String formattedStop = DateFormat.format("HH:mm", stop).toString();

            progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ff5959"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgress(program.getProgress());
            name.setText(program.getName());
            // An empty description shows fixed placeholder text instead of a blank field.
            text.setText(!"".equals(program.getDescription()) ? program.getDescription() : "Описание не доступно");
            time.setText(formattedDate + " " + formattedStart + " - " + formattedStop);

            tvProgramList.setVisibility(View.GONE);
            tvProgramDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes playWhenReady only when it differs from the target, and does nothing while no player
     * exists; playVideo below mirrors this.
     */
    private void pauseVideo() {
        if(this.player != null) {
            if(this.player.getPlayWhenReady())
                this.player.setPlayWhenReady(false);
        } else
            return;
    }

    private void playVideo() {
        if(this.player != null) {
            if(!this.player.getPlayWhenReady())
                this.player.setPlayWhenReady(true);
        } else
            return;
    }

    /**
     * Toggles between zoom-to-fill and fit-whole-frame and shows a toast naming the new mode; it
     * does nothing while no player exists.
     */
    private void changeVideoSize() {
        if(this.player == null)
            return;

        if(videoSize == VIDEO_SIZE_FULLSCREEN) {
            videoSize = VIDEO_SIZE_ORIGINAL;
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            Toast.makeText(this, "Original", Toast.LENGTH_SHORT).show();
        } else if(videoSize == VIDEO_SIZE_ORIGINAL) {
            videoSize = VIDEO_SIZE_FULLSCREEN;
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            Toast.makeText(this, "Fullscreen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves playback for the main screen. The refresh chain is removed and the player released,
     * then MainActivity starts on a cleared task and this activity finishes.
     */
    private void stopVideo() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacks(updateSeekBar);
        player.stop();
        releasePlayer();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * Remote counterpart of the stop button's click: ENTER-like keys on key down stop playback and
     * consume the event, while other keys and key-up events fall through.
     */
    public class StopButtonOnKeyDown implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        stopVideo();
                        return true;
                }
            }

            return false;
        }
    }

    public class StopButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            stopVideo();
        }
    }

    /**
     * viewState mirrors controller visibility for the back and key handling. The pending refresh
     * is removed before updateStatus so showing the controller never starts a second chain.
     */
    public class PlayerVisibilityListener implements PlaybackControlView.VisibilityListener {
        @Override
        public void onVisibilityChange(int visibility) {
            if(visibility == View.VISIBLE) {
                viewState = VIEW_STATE_VISIBLE;
                handler.removeCallbacks(updateSeekBar);
                updateStatus();
            } else
                viewState = VIEW_STATE_INVISIBLE;
        }

    }

    /**
     * Same ENTER-key handling as the stop button, pausing instead.
     */
    public class PauseButtonOnKeyDown implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        pauseVideo();
                        return true;
                }
            }

            return false;
        }
    }

    public class PauseButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pauseVideo();
        }
    }

    /**
     * Same ENTER-key handling, resuming playback.
     */
    public class PlayButtonOnKeyDown implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        playVideo();
                        return true;
                }
            }

            return false;
        }
    }

    public class SizeButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            changeVideoSize();
        }
    }

    /**
     * Same ENTER-key handling, toggling the video size.
     */
    public class SizeButtonOnKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        changeVideoSize();
                        return true;
                }
            }

            return false;
        }
    }

    public class PlayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playVideo();
        }
    }

    @Override
    protected void onStart() {
        // The screen stays on from start; onPause clears the flag.
        super.onStart();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        // Up to API 23 the player was released in onPause, so it is always rebuilt here. Above
        // that it is released only in onStop, so a player that still exists keeps running.
        // initializePlayer uses the stored uri, which holds the last prepared stream.
        super.onResume();
        hideSystemUi();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(Util.SDK_INT <= 23 || player == null) {
            initializePlayer(uri);
        }
    }

    private long videoPausedAt = 0;
    /**
     * True while the channel or category overlay is open; onKeyDown and onBackPressed route keys
     * by it.
     */
    private boolean channelsShown = false;

    /**
     * Returns true only when it actually closed an open description, so onBackPressed stops there.
     */
    private boolean hideTvDescription() {
        if(this.tag.equals("layout-large-land")) {
            View tvProgramList = findViewById(R.id.tv_program_list);
            View tvProgramDescription = findViewById(R.id.tv_description);

            if(tvProgramDescription.getVisibility() == View.VISIBLE) {
                tvProgramDescription.setVisibility(View.GONE);
                tvProgramList.setVisibility(View.VISIBLE);
                tvProgramList.requestFocus();

                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if(hideTvDescription()) {
            return;
        } else if(viewState == VIEW_STATE_VISIBLE) {
            this.playerView.hideController();

            return;
        } else if(this.channelsShown) {
            this.channelsShown = false;

            findViewById(R.id.player_channel_context).setVisibility(View.GONE);
            findViewById(R.id.player_category_context).setVisibility(View.GONE);

            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // With the overlay open, Enter on anything but the program list opens the
                    // popup menu; on the program list the key is left to the list so a program can
                    // be chosen.
                    if(channelsShown) {
                        View v = getCurrentFocus();

                        if(v != null && v.getId() != R.id.fragment_program) {
                            showContextMenu();

                            return true;
                        }
                    } else if(viewState == VIEW_STATE_INVISIBLE) {
                        this.playerView.showController();

                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // RIGHT and UP only wake the controller, and only when no overlay is open.
                    if(!channelsShown && viewState == VIEW_STATE_INVISIBLE) {
                        this.playerView.showController();

                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    View focus = getCurrentFocus();

                    // DOWN on the archive time bar returns false and skips both this method's
                    // handling and super's.
                    if(focus != null && focus.getId() == R.id.exo_progress) {
                        return false;
                    } else if(!channelsShown && viewState == VIEW_STATE_INVISIBLE) {
                        this.playerView.showController();

                        return true;
                    } else if(!channelsShown && viewState == VIEW_STATE_VISIBLE) {
                        channelsShown = true;

                        this.playerView.hideController();

                        findViewById(R.id.player_channel_context).setVisibility(View.VISIBLE);
                        findViewById(R.id.fragment_channels).requestFocus();

                        return true;
                    }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showContextMenu() {
        // The popup needs an anchor, so a 1x1 transparent view is added to the root at x 0, y 100.
        // It is removed when the menu is dismissed or a closing item is chosen.
        final ViewGroup root = findViewById(R.id.videoPlayer);
        final VideoPlayerActivity activity = this;
        final View view = new View(this);

        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setBackgroundColor(Color.TRANSPARENT);

        root.addView(view);

        view.setX(0);
        view.setY(100);

        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenuInflater().inflate(R.menu.player_popup, menu.getMenu());

        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                root.removeView(view);
            }
        });

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.categories:
                        root.removeView(view);

                        showCategories();
                        break;
                    case R.id.exit:
                        root.removeView(view);
                        break;
                    case R.id.favorites:
                        // The popup refers to the list's selected channel, which can differ from
                        // the one playing. An empty list has none.
                        if (adapter.getItemCount() > 0)
                            adapter.markAsFavorite(adapter.getSelectedChannel(), activity);
                        break;
                }

                return true;
            }
        });

        menu.show();
    }

    /**
     * Replaces the channel overlay with the category overlay and builds a new category adapter
     * from the client's list each time it opens.
     */
    private void showCategories() {
        findViewById(R.id.player_channel_context).setVisibility(View.GONE);

        View categories = findViewById(R.id.player_category_context);

        categories.setBackground(ContextCompat.getDrawable(this, R.drawable.player_fragment_background));

        OttClub client = OttClub.getInstance(this);
        ArrayList<Category> list = client.getCategories();

        MyCategoryRecyclerViewAdapter adapter = new MyCategoryRecyclerViewAdapter(list, this);
        RecyclerView view = findViewById(R.id.fragment_categories);

        view.setAdapter(adapter);

        categories.setVisibility(View.VISIBLE);
        categories.requestFocus();
    }

    /**
     * Same as showCategories(), with the single View parameter that a layout onClick handler
     * needs.
     */
    public void showCategories(View v) {
        this.showCategories();
    }

    @Override
    public void onListFragmentInteraction(Category item) {
        OttClub client = OttClub.getInstance(this);
        client.setSelectedCategory(item);

        ArrayList<Channel> list = client.getChannelsByCategory(item);
        this.adapter = new MyChannelRecyclerViewAdapter(list, this);

        RecyclerView view = findViewById(R.id.fragment_channels);

        view.setAdapter(this.adapter);

        findViewById(R.id.player_channel_context).setVisibility(View.VISIBLE);
        findViewById(R.id.player_category_context).setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Hides the system bars again whenever focus returns, e.g. after a dialog or popup closes.
        super.onWindowFocusChanged(hasFocus);

        hideSystemUi();
    }

    /**
     * Sticky immersive full screen: the bars stay hidden and reappear only briefly after an edge
     * swipe, and the layout flags keep the player's size fixed while they show.
     */
    private void hideSystemUi() {
        this.playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Saves the position, window and play state, and detaches the listeners before release.
     * Setting player to null makes the next initializePlayer build a new one.
     */
    private void releasePlayer() {
        if(this.player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(componentListener);
            player.setVideoDebugListener(null);
            player.setAudioDebugListener(null);
            player.release();
            player = null;
        }
    }

    @Override
    public void onPause() {
        // Up to API 23 the player is released here and above that in onStop, because later
        // versions can keep a paused activity visible in multi-window mode.
        super.onPause();

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(Util.SDK_INT <= 23)
            releasePlayer();

        if(this.handler != null)
            this.handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(Util.SDK_INT > 23)
            releasePlayer();

        if(this.handler != null)
            this.handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onPostResume() {
        // Restarts the minute refresh that onPause and onStop removed.
        super.onPostResume();

        updateDataSet();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Passes player and HLS source events to this activity. Only playback state changes are acted
     * on; every other callback is empty.
     */
    private class ComponentListener implements Player.EventListener, VideoRendererEventListener, AudioRendererEventListener, AdaptiveMediaSourceEventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // READY and ENDED are dispatched; other states such as buffering and idle are ignored.
            switch(playbackState) {
                case Player.STATE_READY:
                    handlePlayerStateReady();

                    break;
                case Player.STATE_ENDED:
                    handlePlayerStateEnded();

                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {

        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {

        }

        @Override
        public void onAudioEnabled(DecoderCounters counters) {

        }

        @Override
        public void onAudioSessionId(int audioSessionId) {

        }

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onAudioInputFormatChanged(Format format) {

        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        }

        @Override
        public void onAudioDisabled(DecoderCounters counters) {

        }

        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

        }

        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

        }

        @Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

        }
    }

    /**
     * Runs on every STATE_READY. The conditions limit the skip to the first ready state of an
     * archive stream whose program is not on air, and only when the archive_preplay setting is on.
     */
    public void handlePlayerStateReady() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean archivePrePlay = sharedPrefs.getBoolean("archive_preplay", false);

        // On the first start of an archived recording, jump two minutes in
        if(this.firstStart &&  archivePrePlay && !this.currentProgram.isCurrent() && this.modePlaying == MODE_ARCHIVE) {
            // 120000 ms is an absolute position measured from the start of the recording.
            this.player.seekTo(120000);
            this.firstStart = false;
        }
    }

    /**
     * With archivekeepplaying on, a finished archive program is followed by the next entry of the
     * channel's program list. Otherwise, including a live stream that ends, the activity finishes.
     */
    protected void handlePlayerStateEnded() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keep_playing = sharedPrefs.getBoolean("archivekeepplaying", false);

        if(this.modePlaying == MODE_ARCHIVE && keep_playing) {
            Channel channel = this.playingChannel;
            Program currentProgram = this.currentProgram;
            ArrayList<Program> programs = channel.getProgramList();
            Program targetProgram = null;

            // Find the program following the one that just ended
            for(int i = 0; i < programs.size(); i++) {
                Program p = programs.get(i);

                // Programs are matched by name and begin time, the same identity used for program
                // selection. If the program is last or not found, targetProgram stays null,
                // nothing more happens and the player stays ended.
                if(p.getName().equals(currentProgram.getName()) && p.getBegin() == currentProgram.getBegin()) {
                    if(programs.size() > i + 1)
                        targetProgram = programs.get(i + 1);

                    break;
                }
            }

            if(targetProgram != null) {
                // The player is released first, so initializePlayer builds a new one. A next
                // program that is on air or still upcoming is not played from the archive; the
                // activity finishes instead.
                this.releasePlayer();

                if(targetProgram.isFuture() || targetProgram.isCurrent())
                    this.finish();
                else {
                    this.currentProgram = targetProgram;

                    OttClub client = OttClub.getInstance(this);
                    this.initializePlayer(Uri.parse(client.getArchiveUrlForProgram(this.playingChannel, this.currentProgram)));
                }
            }
        } else
            this.finish();
    }
}
