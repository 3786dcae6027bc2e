/*
 * Drives a real ExoPlayerImpl under Robolectric, with Host advancing the main looper clock and the
 * player and engine threads until each condition holds. Recorder turns every listener call into a
 * line of text plus timed progress rows, and the tests assert on their order, count, thread and
 * spacing. start builds a fresh player per scenario and releases the previous one, and @After
 * releases the last, so each test leaves no live player or registered receiver behind.
 */
package com.ts.lib.exo;

import static com.ts.lib.exo.Host.onLooper;
import static com.ts.lib.exo.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Size;
import com.sun.net.httpserver.HttpServer;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerImplTest {

    static final Uri MEDIA = Uri.fromFile(new File("src/test/resources/v.mp4").getAbsoluteFile());
    final Application app = RuntimeEnvironment.getApplication();

    // Each listener call as a line, the thread of the last, each progress with its clock time
    static class Recorder implements Player.PlayerListener {
        /**
         * Synchronized lists, since callbacks arrive on the player or caller thread while the test
         * thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile because the callback thread writes it and the test thread reads it.
         */
        volatile String thread;

        void add(String event) {
            events.add(event);
            thread = Thread.currentThread().getName();
        }

        boolean has(String event) {
            return events.contains(event);
        }

        /**
         * Ended means completion came and at least one progress report arrived after it.
         */
        boolean ended() {
            return has("completion") && events.lastIndexOf("progress") > events.indexOf("completion");
        }

        @Override public void onPrepared() { add("prepared"); }
        @Override public void onCompletion() { add("completion"); }
        @Override public void onInfo(int what, int extra) { add("info " + what + " " + extra); }
        @Override public void onError(int code, String name) { add("error " + code + " " + name); }
        @Override public void onVideoSizeChanged(VideoSize size) { add("size " + size.width + "x" + size.height + " " + size.pixelWidthHeightRatio); }
        @Override public void onNetworkTypeChanged(int type, String name) { add("network " + type + " " + name); }

        @Override
        public void onProgressChanged(Player.PositionInfo p) {
            add("progress");
            // Each row is current, buffered, duration and the uptime clock at arrival; index 3
            // feeds the interval checks.
            progress.add(new long[] {p.currentPositionMs, p.bufferedPositionMs, p.durationMs, SystemClock.uptimeMillis()});
        }
    }

    Recorder recorder;
    ExoPlayerImpl player;

    /**
     * Any earlier player is released first so one test can start several times; the listener is
     * attached before setDataSource so no early event is lost.
     */
    void start(TsPlayer.Builder builder, Uri uri, boolean play) {
        release();
        recorder = new Recorder();
        player = (ExoPlayerImpl) builder.build();
        player.addListener(recorder);
        player.setDataSource(uri);
        player.prepare();
        player.setPlayWhenReady(play);
    }

    void start(Uri uri, boolean play) {
        start(new TsPlayer.Builder(app), uri, play);
    }

    void assertSilentFor(long ms) throws Exception {
        long now = SystemClock.uptimeMillis();
        // First lets 20 ms of clock pass so work already queued can land, then counts events and
        // requires no new one over the rest of ms; for example, with ms 500 the silent window is
        // 20 to 500 ms.
        runUntil(player, () -> SystemClock.uptimeMillis() > now + 20);
        int events = recorder.events.size();
        runUntil(player, () -> SystemClock.uptimeMillis() > now + ms);
        assertEquals(events, recorder.events.size());
    }

    // progress reports from index from to index to come one interval apart
    void assertEveryInterval(int from, int to) {
        // A fresh PositionInfo gives the 200 ms period, so each gap must lie within 100 to 400 ms.
        long interval = new Player.PositionInfo().getIntervalTimeMs();
        for (int i = from + 1; i <= to; i++) {
            long gap = recorder.progress.get(i)[3] - recorder.progress.get(i - 1)[3];
            assertTrue("gap " + gap, gap >= interval / 2 && gap <= interval * 2);
        }
    }

    <T> T onPlayerThread(Callable<T> call) throws Exception {
        // Runs call on the looper behind mHandler, the only thread where the engine may be
        // touched.
        return onLooper(player.mHandler.getLooper(), call);
    }

    @After
    public void release() {
        // Null before the first start; as @After it also releases the last player after each test.
        if (player != null) {
            player.release();
        }
    }

    @Test
    public void listenerCallsArriveOnEventHandlerElsePlayerThread() throws Exception {
        HandlerThread caller = new HandlerThread("caller");
        caller.start();
        // With an event handler, callbacks must arrive on its thread named caller; without one,
        // the player thread named ts:player delivers them.
        start(new TsPlayer.Builder(app).setEventHandler(new Handler(caller.getLooper())), MEDIA, false);
        runUntil(player, () -> recorder.has("prepared"));
        assertEquals("caller", recorder.thread);
        start(MEDIA, false);
        runUntil(player, () -> recorder.has("prepared"));
        assertEquals("ts:player", recorder.thread);
    }

    @Test
    public void playsLocalFileToEnd() throws Exception {
        start(MEDIA, true);
        runUntil(player, recorder::ended);
        // Buffering start (701) must be reported before playing start (3).
        assertTrue(recorder.events.indexOf("info 701 0") < recorder.events.indexOf("info 3 2"));
        // State 8 is completed.
        assertEquals(8, player.getState());
        List<long[]> progress = recorder.progress;
        assertTrue(progress.size() >= 4);
        // Position must grow strictly between reports; the last report, which followed completion,
        // is left out of this and the interval check.
        for (int i = 1; i < progress.size() - 1; i++) {
            assertTrue(progress.get(i)[0] > progress.get(i - 1)[0]);
        }
        assertEveryInterval(0, progress.size() - 2);
        long[] last = progress.get(progress.size() - 1);
        // The last report must sit exactly at the duration.
        assertEquals(last[2], last[0]);
    }

    @Test
    public void pauseStopsProgressAndPlayResumes() throws Exception {
        start(MEDIA, true);
        runUntil(player, () -> recorder.progress.size() >= 2);
        // A pause and resume in quick succession must not break the cadence: reports 2 to 4 still
        // come one interval apart.
        player.setPlayWhenReady(false);
        player.setPlayWhenReady(true);
        runUntil(player, () -> recorder.progress.size() >= 5);
        assertEveryInterval(2, 4);
        player.setPlayWhenReady(false);
        // While paused, not a single event may arrive for a second.
        assertSilentFor(1000);
        player.setPlayWhenReady(true);
        // Counted after resuming; two more reports show progress restarted.
        int paused = recorder.progress.size();
        runUntil(player, () -> recorder.progress.size() > paused + 1);
    }

    @Test
    public void missingFileEndsInFileNotFound() throws Exception {
        start(Uri.fromFile(new File("missing.mp4").getAbsoluteFile()), true);
        // The expected text is the code followed by the constant's name, in Recorder's error
        // format.
        String error = "error " + PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND + " ERROR_CODE_IO_FILE_NOT_FOUND";
        runUntil(player, () -> recorder.has(error));
    }

    @Test
    public void stopReleaseAndRemovedListener() throws Exception {
        start(MEDIA, true);
        runUntil(player, () -> recorder.progress.size() >= 2);
        // After stop, nothing may arrive for 500 ms.
        player.stop();
        assertSilentFor(500);
        // With the listener removed, even a new prepare must reach no one.
        player.removeListener();
        player.prepare();
        assertSilentFor(1500);
        long begin = System.nanoTime();
        player.release();
        // Release must return within 0.7 s and leave the engine null, and a second release must
        // not throw.
        assertTrue(System.nanoTime() - begin < 700_000_000L);
        assertNull(player.player);
        player.release();
    }

    @Test
    public void preparedOnceThenBufferingEndAfterSeek() throws Exception {
        start(MEDIA, true);
        runUntil(player, () -> recorder.has("info 3 2"));
        // State 4 is prepared, set by the time playing starts.
        assertEquals(4, player.getState());
        // A seek must bring buffering end (702) without a second prepared report.
        player.seekTo(500);
        runUntil(player, () -> recorder.has("info 702 1"));
        assertEquals(1, Collections.frequency(recorder.events, "prepared"));
    }

    @Test
    public void seekMovesPositionAndSetsSeekParameters() throws Exception {
        start(MEDIA, true);
        runUntil(player, () -> recorder.progress.size() >= 1);
        // The first report lies before 300 ms, so a later position of 700 or more comes from the
        // seek, not from playing on.
        assertTrue(recorder.progress.get(0)[0] < 300);
        player.seekTo(700);
        runUntil(player, () -> recorder.progress.size() >= 2);
        assertTrue(recorder.progress.get(1)[0] >= 700);
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // Read on the player thread, where the engine answers.
        assertEquals(SeekParameters.CLOSEST_SYNC, onPlayerThread(() -> player.player.getSeekParameters()));
    }

    @Test
    public void rotatedLocalVideoSizeOnlyOnPrepare() throws Exception {
        Uri http = Uri.parse("http://127.0.0.1:9/v.mp4");
        for (Uri uri : new Uri[] {http, MEDIA}) {
            DataSource source = DataSource.toDataSource(app, uri);
            // The same metadata, 640 x 360 rotated 90 degrees, is registered for both the HTTP Uri
            // and the local file.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        }
        // Neither the network Uri nor a file that is not media may produce a size event.
        for (Uri none : new Uri[] {http, Uri.fromFile(new File("pom.xml").getAbsoluteFile())}) {
            start(none, false);
            runUntil(player, () -> recorder.events.size() > 0);
            assertFalse(recorder.events.toString().contains("size"));
        }
        start(MEDIA, false);
        runUntil(player, () -> recorder.has("prepared"));
        // Rotation 90 swaps 640x360 into 360x640, and the size event must come before buffering
        // and prepared.
        assertEquals("[size 360x640 1.0, info 701 0, prepared]", recorder.events.toString());
    }

    @Test
    public void surfaceViewHandsSurfaceToEngine() throws Exception {
        start(MEDIA, false);
        SurfaceView view = new SurfaceView(app);
        player.setVideoSurfaceView(view);
        // Takes the callback that setVideoSurfaceView added to the fake holder and drives it by
        // hand.
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        Surface surface = new Surface(new SurfaceTexture(false));
        // A holder whose getSurface returns the test's Surface.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        callback.surfaceCreated(holder);
        Callable<Size> size = () -> player.player.getSurfaceSize();
        // A live surface leaves the engine's surface size UNKNOWN; after surfaceDestroyed it turns
        // ZERO.
        assertEquals(Size.UNKNOWN, onPlayerThread(size));
        callback.surfaceDestroyed(holder);
        assertEquals(Size.ZERO, onPlayerThread(size));
        surface.release();
        callback.surfaceCreated(holder);
        // A released surface handed over again leaves the size at ZERO.
        assertEquals(Size.ZERO, onPlayerThread(size));
    }

    @Test
    public void networkTypeChangesReachListener() throws Exception {
        start(MEDIA, false);
        // Wi-Fi, mobile, then no network (type -1 with a null active network); each broadcast must
        // reach the listener with that type, and the expected name is null all three times.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            runUntil(player, () -> recorder.has("network " + type + " null"));
        }
    }

    @Test
    public void localCacheHoldsFileAndHttpMedia() throws Exception {
        byte[] media = Files.readAllBytes(new File(MEDIA.getPath()).toPath());
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            exchange.getResponseBody().write(media);
            exchange.close();
        });
        server.start();
        for (Uri uri : new Uri[] {MEDIA, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4")}) {
            start(new TsPlayer.Builder(app).setLocalCache(true), uri, true);
            runUntil(player, recorder::ended);
            // Released first so its SimpleCache lets go of the folder, which the instance below
            // opens.
            player.release();
            // NoOpCacheEvictor, so opening the folder to read it evicts nothing.
            SimpleCache cache = new SimpleCache(new File(app.getCacheDir(), "ts-player"), new NoOpCacheEvictor(), new StandaloneDatabaseProvider(app));
            long length = ContentMetadata.getContentLength(cache.getContentMetadata(uri.toString()));
            int percent = (int) (cache.getCachedBytes(uri.toString(), 0, length) * 100 / length);
            cache.release();
            long[] last = recorder.progress.get(recorder.progress.size() - 1);
            assertTrue(percent > 0);
            // The buffered position in the last report must equal duration times the cached share;
            // for example, duration 1000 ms with 60 % cached gives 600.
            assertEquals((long) (last[2] * percent / 100.0f), last[1]);
        }
        server.stop(0);
    }

    @Test
    public void uncaughtExceptionOnPlayerThreadIsDumped() throws Exception {
        File dir = new File(app.getFilesDir(), "dump");
        start(MEDIA, false);
        // The throw leaves the player thread's loop and ends that thread.
        player.mHandler.post(() -> {
            throw new IllegalStateException("dump me");
        });
        // Waits up to 5 s for the thread to end before the dump file is read.
        player.mHandler.getLooper().getThread().join(5000);
        String dump = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        // The dump begins with the thread name, followed by the stack trace.
        assertTrue(dump, dump.startsWith("ts:player") && dump.contains("IllegalStateException: dump me"));
    }
}
