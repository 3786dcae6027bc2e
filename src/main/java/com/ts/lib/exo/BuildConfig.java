package com.ts.lib.exo;

public final class BuildConfig {

    public static final boolean DEBUG = true;
}
