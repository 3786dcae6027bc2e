/*
 * Plays one media file end to end through the public API: it attaches a listener that prints each
 * call, sets the data source, prepares and plays, then Host drives the loopers until completion or
 * an error and the player is released.
 */
package com.ts.lib;

import android.net.Uri;

import com.ts.lib.exo.Host;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

// The README's example, on Robolectric as its host; its name keeps it out of the test run
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void play() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        Player player = new TsPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        // A dynamic proxy answers every listener method, defaults included, so each call is
        // printed with its arguments; null suits the void methods.
        player.addListener((Player.PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Player.PlayerListener.class}, (proxy, method, args) -> {
                    System.out.println(method.getName() + " " + Arrays.toString(args));
                    // compareAndSet from false keeps done true once it is set, so a later callback
                    // cannot clear it.
                    done.compareAndSet(false, method.getName().matches("onCompletion|onError"));
                    return null;
                }));
        // The media system property, when set, replaces the bundled sample path.
        player.setDataSource(Uri.fromFile(new File(System.getProperty("media", "src/test/resources/v.mp4")).getAbsoluteFile()));
        player.prepare();
        player.setPlayWhenReady(true);
        // Blocks the test thread, driving the clock and loopers until done holds.
        Host.runUntil(player, done::get);
        player.release();
    }
}
