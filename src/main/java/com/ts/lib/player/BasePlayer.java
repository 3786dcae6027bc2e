/*
 * Holds the state every player shares (context, event handler, URI, play flag, position, cache
 * proxy and a state code) and turns system events into subclass hooks: connectivity broadcasts
 * become onNetworkTypeChanged, and SurfaceView holder callbacks become onSurfaceAvailable and
 * onSurfaceChanged. createHandler registers the network receiver and release unregisters it, so
 * the two must pair. waitUninterruptibly lets a thread block on this object's monitor until a
 * condition turns true or time runs out.
 */
package com.ts.lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ts.lib.common.model.VideoInfo;

import java.util.function.BooleanSupplier;

public abstract class BasePlayer implements Player {

    protected final Context mContext;

    // listener 回调所在的 handler, 可为 null
    protected Handler mEventHandler;

    protected volatile boolean released;

    protected volatile boolean playWhenReady;

    protected VideoInfo mVideoInfo;

    protected Uri mUri;

    protected final PositionInfo positionInfo = new PositionInfo();

    protected final LocalCacheProxy localCacheProxy;

    private volatile int state;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The active network is read fresh on each broadcast, so the hook gets the network in
            // place after the change.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // 无网络: type -1, 无名称
            onNetworkTypeChanged(info == null ? -1 : info.getType(), info == null ? null : info.getTypeName());
        }
    };

    public BasePlayer(TsPlayer.Builder builder) {
        mContext = builder.context;
        mEventHandler = builder.eventHandler;
        // The proxy is made even when the cache is off; it then reports isEnable false and its
        // init opens nothing.
        localCacheProxy = new LocalCacheProxy(mContext, builder.localCache);
    }

    /**
     * Watches the connectivity from here until release; the receiver runs on applicationLooper.
     */
    protected void createHandler(Looper applicationLooper) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // No sender permission is required; the Handler decides which thread onReceive runs on.
        mContext.registerReceiver(networkReceiver, filter, null, new Handler(applicationLooper));
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * mUri is dereferenced by the proxy, so this needs setDataSource to have run first.
     */
    protected int getCachePercent() {
        return localCacheProxy.getCachePercent(mUri);
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // A null view is ignored, and nothing is detached from a view given earlier.
        if (surfaceView == null) {
            return;
        }
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // surfaceCreated carries no size, so the view's current size is passed;
                // surfaceChanged then follows with the real one.
                onSurfaceAvailable(holder.getSurface(), surfaceView.getWidth(), surfaceView.getHeight());
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                onSurfaceChanged(width, height);
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // A destroyed surface is reported as null with size 0 x 0, so the subclass drops
                // it while the holder still allows that.
                onSurfaceAvailable(null, 0, 0);
            }
        });
    }

    // 以下由子类处理
    public void onSurfaceAvailable(@Nullable Surface surface, int width, int height) {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    protected void onNetworkTypeChanged(int netType, String netName) {
    }

    @Override
    public void release() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this needs createHandler to have run first.
        mContext.unregisterReceiver(networkReceiver);
    }

    /**
     * Waits on this object's monitor until condition holds or timeoutMs of real time pass.
     */
    protected synchronized void waitUninterruptibly(BooleanSupplier condition, long timeoutMs) {
        // The deadline is fixed once, so a spurious wakeup or an unrelated notify waits again only
        // for the time left; whoever makes condition true must notify on this object, or the wait
        // runs to the timeout.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        boolean interrupted = false;
        long left;
        while (!condition.getAsBoolean() && (left = deadline - System.nanoTime()) > 0) {
            try {
                // The +1 keeps the argument above 0, since wait(0) would mean waiting forever; for
                // example, 380.5 ms left waits 381 ms.
                wait(left / 1_000_000L + 1);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; it is remembered and restored after the loop
                // so the caller still sees it.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
