/*
 * Wraps an ExoPlayer engine in the library's player API and runs every engine call on a dedicated
 * "ts:player" HandlerThread. Public requests become messages that handleMessage dispatches to the
 * *Internal methods, so the engine is only touched from that thread's looper. Engine callbacks
 * reach PlayerListenerWrapper, which turns them into library states and events and posts them to
 * the user's event handler. createHandler must run before buildPlayer, because the builder needs
 * playerThread's looper and the listenerWrapper. Release is a handshake: the caller queues
 * MSG_RELEASE and waits until the player thread sets released and calls notifyAll.
 */
package com.ts.lib.exo;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.video.VideoSize;
import com.ts.lib.common.Logger;
import com.ts.lib.common.dump.EventDump;
import com.ts.lib.common.model.VideoInfo;
import com.ts.lib.common.util.MediaUtils;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.TsPlayer;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ExoPlayerImpl extends BasePlayer implements Handler.Callback {


    // 视频画面大小纠正
    protected AtomicBoolean videoSizeReported = new AtomicBoolean();

    /**
     * Created in createHandler with a null listener; it is attached to the engine in buildPlayer
     * and later fed synthetic events by progressInternal and aspectViewByPixelRatio.
     */
    protected PlayerListenerWrapper listenerWrapper;

    /**
     * Built on playerThread's looper, so it may only be used from that thread. releaseInternal
     * sets it to null.
     */
    protected ExoPlayer player;


    // player 线程上的 handler
    protected Handler mHandler;

    /**
     * Its looper runs both mHandler and the ExoPlayer instance, which serializes all engine work.
     */
    private HandlerThread playerThread;
    /**
     * Message codes read by handleMessage. The sender must fill arg1 with 1 for true, and obj with
     * a Long for seeks or a SeekParameters object.
     */
    protected static final int MSG_PREPARE = 0;
    protected static final int MSG_SET_PLAY_WHEN_READY = 1;

    protected static final int MSG_SEEK_TO = 3;

    protected static final int MSG_POSITION_NOTIFY = 4;
    protected static final int MSG_SET_SEEK_PARAMETERS = 5;
    protected static final int MSG_STOP = 6;
    protected static final int MSG_RELEASE = 7;

    public ExoPlayerImpl(TsPlayer.Builder builder) {
        super(builder);
    }

    /**
     * Builds the player thread, the handler that feeds this class's handleMessage, and the
     * listener wrapper. When the caller gave no event handler, user callbacks also run on the
     * player thread.
     */
    @Override
    protected void createHandler(Looper applicationLooper) {
        super.createHandler(applicationLooper);

        playerThread = new HandlerThread("ts:player");
        playerThread.start();
        Looper looper = playerThread.getLooper();
        mHandler = new Handler(looper, this);
        // Only in debug builds, this first task on the player thread sets up EventDump and makes
        // it the thread's uncaught-exception handler.
        mHandler.post(() -> {
            if (BuildConfig.DEBUG) {
                EventDump.getInstance().init(mContext);
                Thread.currentThread().setUncaughtExceptionHandler(EventDump.getInstance().getDumpHandler());
            }
        });

        if (mEventHandler == null) {
            Logger.i("TS/player", "Listener 在 player 线程 post");
            mEventHandler = new Handler(looper);
        }

        listenerWrapper = new PlayerListenerWrapper(this, mEventHandler, null);

    }


    /**
     * Adapts ExoPlayer's listener to the library's single PlayerListener. Each forwarded event is
     * re-posted to usrHandler, and the listener is null-checked again inside the posted task,
     * because removeListener may run before the task does.
     */
    protected final class PlayerListenerWrapper implements
            Player.Listener,
            com.ts.lib.player.Player.PlayerListener {

        /**
         * A soft reference, so the owner can come back as null; each callback that uses it checks
         * for null first.
         */
        private final SoftReference<ExoPlayerImpl> playerRef;
        private com.ts.lib.player.Player.PlayerListener listener;
        private final Handler usrHandler;

        public PlayerListenerWrapper(
                ExoPlayerImpl player,
                Handler eventHandler,
                com.ts.lib.player.Player.PlayerListener listener) {
            this.usrHandler = eventHandler;
            this.listener = listener;
            this.playerRef = new SoftReference<>(player);
        }


        /**
         * Maps engine states to library events: READY goes to onPrepared, BUFFERING to info 701,
         * ENDED to onCompletion. IDLE is only logged.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 播放状态发生变化
            switch (playbackState) {
                case Player.STATE_READY:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_READY");
                    // 可以开始播放
                    onPrepared();
                    break;
                case Player.STATE_BUFFERING:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_BUFFERING");
                    onInfo(701, 0);
                    // buffering
                    break;
                case Player.STATE_IDLE:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_IDLE");
                    // 空闲
                    break;
                case Player.STATE_ENDED:
                    Logger.i("TS/player", "PlayerListener-------->Player.STATE_ENDED");
                    onCompletion();
                    break;
            }
        }

        /**
         * Forwards the numeric error code together with its name.
         */
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            if (released || listener == null) {
                return;
            }
            usrHandler.post(() -> {
                if (listener != null) {
                    listener.onError(error.errorCode, error.getErrorCodeName());
                }
            });
        }


        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Logger.i("TS/player", "onVideoSizeChanged-->width:" + videoSize.width + " height:" + videoSize.height);
            if (released || listener == null) {
                return;
            }

            // getAndSet lets only the first report through, whether it comes from the engine or
            // from aspectViewByPixelRatio. As long as the flag stays set, later size changes are
            // dropped.
            if (!videoSizeReported.getAndSet(true)) {
                final com.ts.lib.player.model.VideoSize size = new com.ts.lib.player.model.VideoSize(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                usrHandler.post(() -> {
                    if (listener != null) {
                        listener.onVideoSizeChanged(size);
                    }
                });
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Logger.i("TS/player", "onIsLoadingChanged--->" + isLoading);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Logger.i("TS/player", "onSurfaceSizeChanged-->width:" + width + " height:" + height);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Logger.i("TS/player", "onMetadata-->" + metadata.toString());
        }

        /**
         * On the first frame it pushes a single progress report without starting the periodic
         * loop, so the position shows even when playback is paused.
         */
        @Override
        public void onRenderedFirstFrame() {
            Logger.i("TS/player", "onRenderedFirstFrame--->playWhenReady:" + getPlayWhenReady());
            ExoPlayerImpl player = this.playerRef.get();
            // 首帧渲染
            if (player != null) {
                player.progressInternal(true);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Logger.i( "onIsPlayingChanged--->" + isPlaying);
            ExoPlayerImpl player = playerRef.get();
            if (released || player == null) {
                return;
            }

            // When playback starts, it sends info (3, 2) and starts the repeating progress loop.
            // That loop stops by itself because progressInternal reschedules only while
            // isPlaying() is true.
            if (isPlaying) {
                onInfo(3, 2);
                player.progressInternal(false);
            } else {
                if (player.player.getPlaybackState() == Player.STATE_ENDED) {
                    // 播放完成
                    Logger.i("TS/player", "播放器--->STATE_ENDED");
                }
            }
        }


        /**
         * Runs on every STATE_READY, not only the first. The first one, while the state is still 0,
         * posts onPrepared; every later one follows a BUFFERING and posts onInfo(702, 1) instead.
         * State 4 is set in every case.
         */
        @Override
        public void onPrepared() {
            ExoPlayerImpl player = this.playerRef.get();
            if (player == null || listener == null) {
                return;
            }
            // 播放状态
            if (player.getState() == 0) {
                player.setState(4);
                usrHandler.post(() -> {
                    if (listener != null) {
                        listener.onPrepared();
                    }
                });
            }else {
                usrHandler.post(() -> {
                    if (listener != null) {
                        listener.onInfo(702, 1);
                    }
                });
            }
            player.setState(4);
        }

        /**
         * Sets state 8 and posts completion, then pushes one last progress update with
         * changeAndPause true so the final position is reported without rescheduling.
         */
        @Override
        public void onCompletion() {
            ExoPlayerImpl player = this.playerRef.get();
            if (player == null || listener == null) {
                return;
            }
            player.setState(8);
            usrHandler.post(() -> {
                if (listener != null) {
                    listener.onCompletion();
                }
            });

            // notify
            player.progressInternal(true);
        }


        /**
         * A shared path that posts any info code to the user thread. onPlaybackStateChanged and
         * onIsPlayingChanged both send their codes through it.
         */
        @Override
        public void onInfo(int what, int extra) {
            if (released || listener == null) {
                return;
            }
            usrHandler.post(() -> {
                if (listener != null) {
                    listener.onInfo(what, extra);
                }
            });
        }


        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            switch (reason) {
                case Player.DISCONTINUITY_REASON_SEEK:
                    Logger.i("TS/player", "onSeekStarted-->" + newPosition.positionMs);
                    break;
            }
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Logger.d("TS/player", "onMediaMetadataChanged-->title:" + mediaMetadata.title + " artist:" + mediaMetadata.artist);
        }


        /**
         * Drops updates while the engine is buffering. Posting is done under the same monitor that
         * addListener and removeListener use to swap the listener.
         */
        @Override
        public void onProgressChanged(com.ts.lib.player.Player.PositionInfo newPosition) {
            if (released){
                return;
            }
            ExoPlayerImpl player = playerRef.get();
            Logger.d("TS/player", "progress--->" + newPosition.toString());
            if (player == null || listener == null || player.player.getPlaybackState() == Player.STATE_BUFFERING) {
                return;
            }
            synchronized (this) {
                usrHandler.post(() -> {
                    if (listener != null) {
                        listener.onProgressChanged(newPosition);
                    }
                });
            }
        }

        @Override
        public void onNetworkTypeChanged(int networkType, String networkName) {
            if (released || listener == null) {
                return;
            }
            usrHandler.post(() -> {
                if (listener != null) {
                    listener.onNetworkTypeChanged(networkType, networkName);
                }
            });
        }


        /**
         * Replaces the one listener rather than adding to a list, so a second call displaces the
         * first.
         */
        public void addListener(com.ts.lib.player.Player.PlayerListener l) {
            synchronized (this) {
                this.listener = l;
            }
        }

        public void removeListener() {
            synchronized (this) {
                this.listener = null;
            }
        }

    }

    /**
     * Enables asynchronous codec queueing and decoder fallback, so the engine can move to another
     * decoder if the first one fails to initialize. The engine is bound to playerThread's looper.
     */
    protected void buildPlayer() {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(mContext);
        factory.forceEnableMediaCodecAsynchronousQueueing();
        factory.setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(mContext,factory)
                .setLooper(playerThread.getLooper())
                .build();
        player.addListener(listenerWrapper);
        //Analytics 是事件打印
        player.addAnalyticsListener(new EventLogger());
        Logger.d("TS/player", "Player engine--->" + player.getClass().getSimpleName());
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        super.setVideoSurfaceView(surfaceView);
    }

    @Override
    public void onSurfaceAvailable(@Nullable Surface surface, int width, int height) {
        super.onSurfaceAvailable(surface, width, height);
        // The surface is applied on the player thread. A null surface still passes the validity
        // check and is handed to the engine, while a surface that is no longer valid is skipped.
        if (!released) {
            // 在 mHandler 中设置 surface
            mHandler.post(() -> {
                // 跳过已被释放的 surface
                if (surface != null && !surface.isValid()) {
                    Logger.w("TS/player", "已被 release 的 surface");
                    return;
                }
                // Released may have become true between posting and running this task, and by then
                // player can already be null.
                if (!released) {
                    player.setVideoSurface(surface);
                }
            });
        }
    }

    /**
     * For local media only, it reads the size from the file through MediaUtils, caches it in
     * mVideoInfo and reports it as if the engine had sent it. This claims the one-shot size flag
     * before decoding begins.
     */
    private void aspectViewByPixelRatio() {
        if (player == null) {
            return;
        }
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null || mediaItem.localConfiguration == null) {
            return;
        }
        Uri uri = mediaItem.localConfiguration.uri;
        // Returns early for network URIs, so streams keep the engine's own size report.
        if (Util.isNetworkUri(uri)) {
            return;
        }
        VideoInfo videoInfo = MediaUtils.extractorVideoSize(mContext, uri);
        if (videoInfo == null) {
            return;
        }
        this.mVideoInfo = videoInfo;

        Logger.d("TS/player", videoInfo.toString());

        Pair<Integer, Integer> resolution = videoInfo.getCorrectResolution();
        // The retriever gives no pixel aspect, so the pixels are taken as square.
        VideoSize videoSize = new VideoSize(resolution.first, resolution.second, 0, 1f);
        listenerWrapper.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
    }

    /**
     * Runs on the player thread. Returning false lets the Handler also call its own handleMessage,
     * which is the default no-op on a plain Handler.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_PREPARE:
                prepareInternal();
                break;
            case MSG_SET_PLAY_WHEN_READY:
                setPlayWhenReadyInternal(msg.arg1 == 1);
                break;
            case MSG_SEEK_TO:
                // The cast needs obj to be a boxed Long position in milliseconds; any other type
                // throws here on the player thread.
                player.seekTo((Long) msg.obj);
                break;
            case MSG_SET_SEEK_PARAMETERS:
                player.setSeekParameters((SeekParameters) msg.obj);
                break;
            case MSG_POSITION_NOTIFY:
                progressInternal(msg.arg1 == 1);
                break;
            case MSG_STOP:
                stopInternal();
                break;
            case MSG_RELEASE:
                releaseInternal();
                break;
        }
        return false;
    }


    /**
     * Initializes the local cache and, only when no size is known yet, probes the file for its
     * size before the engine starts preparing.
     */
    protected void prepareInternal() {
        localCacheProxy.init();
        // 基于像素的比例
        if (mVideoInfo == null) {
            aspectViewByPixelRatio();
        }
        player.prepare();
    }

    protected abstract void setPlayWhenReadyInternal(boolean playWhenReady);


    protected abstract void stopInternal();

    /**
     * progress 更新
     */
    protected void progressInternal(boolean changeAndPause) {
        if (released) {
            return;
        }
        // With changeAndPause true it reports once, even when paused, and does not reschedule.
        // With false it reports only while playing and queues the next tick after
        // getIntervalTimeMs.
        if (changeAndPause || player.isPlaying()) {
            positionInfo.currentPositionMs = player.getCurrentPosition();
            // With the cache on, buffered position comes from the cache percentage. For example, a
            // duration of 200000 ms at 25 percent gives 200000 * 25 / 100.0 = 50000 ms.
            if (localCacheProxy.isEnable()) {
                // 本地缓存模式需要自行计算缓冲
                positionInfo.bufferedPositionMs = (long) (player.getDuration() * getCachePercent() / 100.0f);
            } else {
                positionInfo.bufferedPositionMs = player.getBufferedPosition();
            }
            positionInfo.durationMs = player.getDuration();
            listenerWrapper.onProgressChanged(positionInfo);
            // Removing pending ticks first keeps at most one MSG_POSITION_NOTIFY queued, even when
            // playing starts again while a tick is still waiting.
            if (!changeAndPause) {
                // 重复执行
                mHandler.removeMessages(MSG_POSITION_NOTIFY);
                mHandler.sendEmptyMessageDelayed(MSG_POSITION_NOTIFY, positionInfo.getIntervalTimeMs());
            }
        }
    }

    @Override
    protected void onNetworkTypeChanged(int netType, String netName) {
        super.onNetworkTypeChanged(netType, netName);
        // 网络类型
        listenerWrapper.onNetworkTypeChanged(netType, netName);
    }

    /**
     * Skipped when already released or when the player thread is gone, because nothing would then
     * process MSG_RELEASE.
     */
    @Override
    public void release() {
        if (!released && playerThread.isAlive()) {
            mHandler.sendEmptyMessage(MSG_RELEASE);
            // Gives waitUninterruptibly the released flag as its condition and 700 ms.
            // releaseInternal sets that flag and calls notifyAll under this object's monitor
            // before super.release runs.
            waitUninterruptibly(() -> released, 700L);
            super.release();
        } else {
            Logger.d("TS/player", "player already released!");
        }
    }

    /**
     * Runs on the player thread as the last engine operation. Its order matters: the engine is
     * released before the queue is cleared, the thread is quit, and the waiter in release is
     * woken.
     */
    protected void releaseInternal() {
        localCacheProxy.releaseCache();
        if (player.isLoading()) {
            Logger.w("TS/player", "Awaiting release, but loading");
        }
        // 播放器资源释放
        player.release();
        player = null;
        // Clearing queued messages and callbacks stops pending progress ticks, seeks or surface
        // tasks from touching the engine after player has been set to null.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (playerThread != null) {
            playerThread.quit();
        }
        // Setting released and calling notifyAll under the monitor wakes the thread waiting in
        // release.
        synchronized (this) {
            released = true;
            notifyAll();
        }
        // The listener is dropped last, so tasks already posted to usrHandler see null and do
        // nothing.
        listenerWrapper.removeListener();
    }
}
