package com.ts.lib.player;

import android.net.Uri;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SeekParameters;
import com.ts.lib.player.model.VideoSize;

/**
 * Built by TsPlayer.Builder; calls from any thread run on the player's own.
 */
public interface Player {

    void setDataSource(Uri uri);

    void addListener(PlayerListener listener);

    void removeListener();

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void setSeekParameters(SeekParameters seekParameters);

    void stop();

    void release();

    void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

    /**
     * 4 once prepared, 8 once completed.
     */
    int getState();

    /**
     * Calls arrive on the Builder's event handler, or on the player thread when none is given.
     */
    interface PlayerListener {

        default void onPrepared() {
        }

        default void onCompletion() {
        }

        /**
         * 701 buffering starts, 702 buffering ends, 3 playing starts.
         */
        default void onInfo(int what, int extra) {
        }

        default void onError(int code, String name) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onProgressChanged(PositionInfo positionInfo) {
        }

        default void onNetworkTypeChanged(int networkType, String networkName) {
        }
    }

    class PositionInfo {

        public long currentPositionMs;
        public long bufferedPositionMs;
        public long durationMs;

        /**
         * The period of progress reports while playing.
         */
        public long getIntervalTimeMs() {
            return 200;
        }

        @Override
        public String toString() {
            return "PositionInfo{current=" + currentPositionMs + ", buffered=" + bufferedPositionMs
                    + ", duration=" + durationMs + "}";
        }
    }
}
