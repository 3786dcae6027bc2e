package com.ts.lib.common.model;

import android.util.Pair;

import androidx.annotation.NonNull;

public class VideoInfo {

    public final int width;
    public final int height;
    public final int rotation;

    public VideoInfo(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * The size as it is shown: width and height swap for a rotation of 90 or 270 degrees.
     */
    public Pair<Integer, Integer> getCorrectResolution() {
        return rotation % 180 == 90 ? Pair.create(height, width) : Pair.create(width, height);
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoInfo{width=" + width + ", height=" + height + ", rotation=" + rotation + "}";
    }
}
