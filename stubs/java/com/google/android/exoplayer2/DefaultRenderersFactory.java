/* Stand-in for ExoPlayer 2.5, which no registry serves: only what VideoPlayerActivity uses. */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
