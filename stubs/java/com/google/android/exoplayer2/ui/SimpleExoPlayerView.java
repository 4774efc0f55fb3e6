/* Stand-in for ExoPlayer 2.5, which no registry serves: only what VideoPlayerActivity uses. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The player's view: a FrameLayout around the controller views that the layout puts inside it.
 * Shown, the controller hides itself after the show timeout.
 */
public class SimpleExoPlayerView extends FrameLayout {
    private PlaybackControlView.VisibilityListener visibilityListener;
    private int controllerShowTimeoutMs;
    private final Runnable hideAction = this::hideController;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Nothing is rendered, so there is no frame to fit or zoom. */
    public void setResizeMode(int resizeMode) {
    }

    public void setPlayer(SimpleExoPlayer player) {
        showController();
    }

    public void showController() {
        setControllerVisibility(VISIBLE);
        if (controllerShowTimeoutMs > 0) {
            postDelayed(hideAction, controllerShowTimeoutMs);
        }
    }

    public void hideController() {
        setControllerVisibility(GONE);
    }

    private void setControllerVisibility(int visibility) {
        removeCallbacks(hideAction);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(visibility);
        }
    }
}
