/*
 * Immutable size handed to onVideoSizeChanged: width, height, rotation in degrees not yet applied,
 * and the width-to-height ratio of one pixel.
 */
package com.ts.lib.player.model;

public class VideoSize {

    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
