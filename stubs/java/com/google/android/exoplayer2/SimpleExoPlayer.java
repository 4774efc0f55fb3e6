/* Stand-in for ExoPlayer 2.5, which no registry serves: only what VideoPlayerActivity uses. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays an HLS playlist without decoding any media. prepare loads the playlist over HTTP and
 * reports STATE_READY, or onPlayerError when it cannot be had. A playlist that ends
 * (#EXT-X-ENDLIST) reports STATE_ENDED once its total duration has played while playWhenReady is
 * true; a live one never ends.
 */
public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private boolean ready;
    private long durationMs = -1;
    private long positionMs;
    private long playingSinceMs = -1;
    private int generation;
    private final Runnable ended = () -> {
        positionMs = durationMs;
        playingSinceMs = -1;
        ready = false;
        notifyState(Player.STATE_ENDED);
    };

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener is ignored, so no video renderer event is ever sent, unlike in the library.
     */
    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    /**
     * Likewise ignored, so no audio renderer event is ever sent.
     */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    /**
     * Unlike the library, this stub reports no STATE_BUFFERING before STATE_READY, and it ignores
     * resetPosition and resetState: the stop call always resets the position to 0.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        stop();
        final int load = generation;
        final String url = ((HlsMediaSource) mediaSource).uri.toString();
        new Thread(() -> {
            long duration = -1;
            IOException error = null;
            try {
                duration = loadPlaylist(url);
            } catch (IOException e) {
                error = e;
            }
            final long loaded = duration;
            final IOException failure = error;
            handler.post(() -> {
                if (load != generation) {
                    return;
                }
                if (failure != null) {
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(failure));
                    }
                    return;
                }
                durationMs = loaded;
                ready = true;
                setPlayWhenReady(playWhenReady);
                notifyState(Player.STATE_READY);
            });
        }).start();
    }

    /**
     * Returns the total of the segment durations in ms for a playlist that ends, else -1.
     */
    private static long loadPlaylist(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            double seconds = 0;
            boolean ends = false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ends = true;
                }
            }
            return ends ? Math.round(seconds * 1000) : -1;
        } finally {
            connection.disconnect();
        }
    }

    private void notifyState(int state) {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /**
     * Unlike the library, a change of playWhenReady sends listeners no onPlayerStateChanged here.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        playingSinceMs = ready && playWhenReady ? SystemClock.uptimeMillis() : -1;
        handler.removeCallbacks(ended);
        if (playingSinceMs >= 0 && durationMs >= 0) {
            handler.postDelayed(ended, Math.max(0, durationMs - positionMs));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        playingSinceMs = -1;
        setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return positionMs + (playingSinceMs >= 0 ? SystemClock.uptimeMillis() - playingSinceMs : 0);
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    /**
     * Unlike the library, stop notifies no listener, so no STATE_IDLE is reported.
     */
    public void stop() {
        generation++;
        handler.removeCallbacks(ended);
        ready = false;
        durationMs = -1;
        positionMs = 0;
        playingSinceMs = -1;
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
