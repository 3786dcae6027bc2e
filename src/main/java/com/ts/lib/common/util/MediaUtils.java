/*
 * Reads a video's width, height and rotation from its metadata with MediaMetadataRetriever and
 * packs them into a VideoInfo, answering null whenever the size is missing or reading fails.
 */
package com.ts.lib.common.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.common.model.VideoInfo;

import java.io.IOException;

public final class MediaUtils {

    /**
     * The width, height and rotation of the video track, or null where there is none.
     */
    @Nullable
    public static VideoInfo extractorVideoSize(Context context, Uri uri) {
        // try-with-resources releases the retriever on every path, the early null returns
        // included.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Without width or height there is nothing to size, so null; a missing rotation alone
            // is taken as 0.
            if (width == null || height == null) {
                return null;
            }
            return new VideoInfo(Integer.parseInt(width), Integer.parseInt(height),
                    rotation == null ? 0 : Integer.parseInt(rotation));
        } catch (RuntimeException | IOException e) {
            // Non-numeric metadata (NumberFormatException is a RuntimeException) and unreadable
            // sources are logged and turned into null, never thrown to the caller.
            Logger.w("TS/player", "extractorVideoSize--->" + e);
            return null;
        }
    }
}
