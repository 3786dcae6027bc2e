package com.ts.lib.player;

import android.content.Context;
import android.os.Handler;

import com.ts.lib.exo.DefaultExoPlayer;

public final class TsPlayer {

    public static final class Builder {

        final Context context;
        Handler eventHandler;
        boolean localCache;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The Handler on whose thread listener calls arrive; without one they arrive on the player
         * thread.
         */
        public Builder setEventHandler(Handler eventHandler) {
            this.eventHandler = eventHandler;
            return this;
        }

        /**
         * Reads the media through a cache under the app's cache folder.
         */
        public Builder setLocalCache(boolean localCache) {
            this.localCache = localCache;
            return this;
        }

        public Player build() {
            return new DefaultExoPlayer(this);
        }
    }
}
