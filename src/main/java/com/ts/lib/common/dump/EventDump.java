package com.ts.lib.common.dump;

import android.content.Context;

import com.ts.lib.common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to a new file in the dump folder under the app's files folder.
 */
public final class EventDump {

    private static final EventDump INSTANCE = new EventDump();

    private volatile File dumpDir;

    public static EventDump getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        dumpDir = new File(context.getFilesDir(), "dump");
    }

    /**
     * A handler for the calling thread: it dumps, then hands on to the thread's handler before it.
     */
    public Thread.UncaughtExceptionHandler getDumpHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
        return (thread, e) -> {
            dumpDir.mkdirs();
            try (PrintWriter writer = new PrintWriter(File.createTempFile("dump", ".txt", dumpDir))) {
                writer.println(thread.getName());
                e.printStackTrace(writer);
            } catch (IOException io) {
                Logger.w("TS/player", "dump--->" + io);
            }
            previous.uncaughtException(thread, e);
        };
    }
}
