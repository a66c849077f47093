/*
 * Static helpers over MediaExtractor and MediaCodecList: open a path, find the first audio or
 * video track by MIME prefix, and ask whether any decoder takes a MIME type.
 */
package com.tencent.tcmediax.tceffectplayer.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

public final class MediaHelper {
    private MediaHelper() {
    }

    public static MediaExtractor createExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // A path that cannot be opened throws IOException to the caller instead of returning an
        // extractor.
        extractor.setDataSource(path);
        return extractor;
    }

    /** Index of the first track whose MIME type starts with the prefix, or -1. */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            // A track with no MIME string is skipped; the first match wins even if later tracks
            // share the prefix.
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    public static int findVideoTrack(MediaExtractor extractor) {
        return findTrack(extractor, "video/");
    }

    public static int findAudioTrack(MediaExtractor extractor) {
        return findTrack(extractor, "audio/");
    }

    /** Whether any decoder on the device handles the MIME type. */
    public static boolean isMimeTypeSupported(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Encoders were skipped above, and the match ignores case, so video/AVC finds a
                // decoder listing video/avc.
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
