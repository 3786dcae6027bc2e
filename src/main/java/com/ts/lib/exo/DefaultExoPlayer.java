/*
 * Implements the Player calls on top of ExoPlayerImpl by queueing engine work onto mHandler, as
 * posted tasks or as messages with codes such as MSG_PREPARE, so the engine is only touched on the
 * player thread. The constructor queues buildPlayer before any other call can queue anything, and
 * the handler runs its queue in order, so later work finds the engine built. Listener changes go
 * straight to listenerWrapper without queueing, while setPlayWhenReadyInternal and stopInternal
 * call the engine directly and must run on the player thread.
 */
package com.ts.lib.exo;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.ts.lib.player.TsPlayer;

/**
 * The player that TsPlayer.Builder builds: each call is handed to the player thread.
 */
public class DefaultExoPlayer extends ExoPlayerImpl {

    public DefaultExoPlayer(TsPlayer.Builder builder) {
        super(builder);
        createHandler(mContext.getMainLooper());
        // ExoPlayer 只接受 player 线程上的调用
        mHandler.post(this::buildPlayer);
    }

    @Override
    public void setDataSource(Uri uri) {
        // Stored on the caller's thread too, so getCachePercent can look up this URI without
        // waiting on the player thread.
        mUri = uri;
        mHandler.post(() -> {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            // With the cache on, the source is built over localCacheProxy so reads pass through
            // CacheDataSource; otherwise the engine picks its own default source for the item.
            if (localCacheProxy.isEnable()) {
                // 经本地缓存读取
                player.setMediaSource(new DefaultMediaSourceFactory(localCacheProxy).createMediaSource(mediaItem));
            } else {
                player.setMediaItem(mediaItem);
            }
        });
    }

    @Override
    public void addListener(PlayerListener listener) {
        listenerWrapper.addListener(listener);
    }

    @Override
    public void removeListener() {
        listenerWrapper.removeListener();
    }

    @Override
    public void prepare() {
        mHandler.sendEmptyMessage(MSG_PREPARE);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Message args are ints, so the flag travels in arg1 as 1 or 0; the field is set first so
        // getPlayWhenReady answers at once, before the player thread acts.
        mHandler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void seekTo(long positionMs) {
        // positionMs is boxed into Message.obj as a Long.
        mHandler.obtainMessage(MSG_SEEK_TO, positionMs).sendToTarget();
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        mHandler.obtainMessage(MSG_SET_SEEK_PARAMETERS, seekParameters).sendToTarget();
    }

    @Override
    public void stop() {
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    protected void setPlayWhenReadyInternal(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    protected void stopInternal() {
        player.stop();
    }
}
