/* Stand-in for ExoPlayer 2.5, which no registry serves: only what VideoPlayerActivity uses. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** An HLS playlist at a URI; SimpleExoPlayer loads it on prepare. */
public class HlsMediaSource implements MediaSource {
    public final Uri uri;

    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
    }
}
