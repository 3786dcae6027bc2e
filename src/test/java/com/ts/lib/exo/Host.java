package com.ts.lib.exo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.ts.lib.player.Player;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// Runs Robolectric's clock and the player's threads, as a device would, for 10 s at most
public final class Host {

    public static void runUntil(Player player, BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ExoPlayer engine = ((ExoPlayerImpl) player).player;
            if (engine != null) {
                onLooper(engine.getPlaybackLooper(), () -> null);
            }
            onLooper(((ExoPlayerImpl) player).mHandler.getLooper(), () -> null);
            Thread.sleep(1);
        }
    }

    // call's result on looper's thread, or null where that thread has quit
    public static <T> T onLooper(Looper looper, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        return new Handler(looper).post(task) ? task.get(5, TimeUnit.SECONDS) : null;
    }
}
