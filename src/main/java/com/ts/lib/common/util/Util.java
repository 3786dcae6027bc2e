/*
 * True only for http, https, rtsp or rtmp schemes in any letter case; false without a scheme.
 */
package com.ts.lib.common.util;

import android.net.Uri;

public final class Util {

    public static boolean isNetworkUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && scheme.toLowerCase().matches("https?|rtsp|rtmp");
    }
}
