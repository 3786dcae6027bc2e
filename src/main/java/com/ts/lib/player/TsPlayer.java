/*
 * Builder for players: it gathers the context, an optional event handler and the local cache
 * switch, and build hands itself to DefaultExoPlayer, which reads these package fields.
 */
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

        // listener 回调所在的线程; 无则在 player 线程
        public Builder setEventHandler(Handler eventHandler) {
            this.eventHandler = eventHandler;
            return this;
        }

        // 本地缓存模式
        public Builder setLocalCache(boolean localCache) {
            this.localCache = localCache;
            return this;
        }

        /**
         * Each call returns a new player; the builder keeps its settings, so it can build again.
         */
        public Player build() {
            return new DefaultExoPlayer(this);
        }
    }
}
