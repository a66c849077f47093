package com.tencent.tcmediax.tceffectplayer.render;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.parse.ParseResult;
import com.tencent.tcmediax.tceffectplayer.parse.VapcParse;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Finds the vapc/vapt box of an MP4 file and keeps the animation config read from it, for one
 * player.
 */
public class BoxParser {
    private static final String TAG = "TCEffect.BoxParser";

    /** The config's video mode differs from the one the player was asked to play. */
    public static final int ERR_VIDEO_MODE = -10010;

    public static class BoxHeader {
        /** Size of the whole box, the 8 header bytes included. */
        public int size;
        public String type;
    }

    private final EffectPlayer player;
    /** The config of the last parse; null before it and after reset. */
    public volatile AnimJsonParser animParser;
    private int decodedWidth;
    private int decodedHeight;
    /** Raised by every reset and parse, so an older parse still running stores nothing. */
    private int generation;

    public BoxParser(EffectPlayer player) {
        this.player = player;
    }

    /**
     * Reads a box header: a big-endian size and four ASCII type characters. Null for a size below 8
     * (0 "to the end" and 1 "64-bit size" are not followed).
     */
    public static BoxHeader parseHeader(byte[] eight) {
        if (eight == null || eight.length < 8) {
            return null;
        }
        int size = (eight[0] & 0xff) << 24 | (eight[1] & 0xff) << 16 | (eight[2] & 0xff) << 8 | (eight[3] & 0xff);
        if (size < 8) {
            return null;
        }
        BoxHeader header = new BoxHeader();
        header.size = size;
        header.type = new String(eight, 4, 4, StandardCharsets.US_ASCII);
        return header;
    }

    public synchronized void reset() {
        generation++;
        animParser = null;
        decodedWidth = 0;
        decodedHeight = 0;
    }

    /**
     * Reads the config of the file's top-level vapc/vapt box, starting at byte offset. Returns OK,
     * VapcParse.ERR_NO_CONFIG, VapcParse.ERR_BAD_CONFIG, or ERR_VIDEO_MODE when checkMode is set and
     * the config's split layout is not mode. Runs on the player's parse thread; a reset or a newer
     * parse started meanwhile keeps this one from storing its config.
     */
    public int parseConfig(FileContainer file, boolean checkMode, TCEffectPlayerConstant.VideoMode mode,
                           int offset, TCEffectConfig params) {
        final int myGeneration;
        synchronized (this) {
            myGeneration = ++generation;
        }
        Log.i(TAG, player + " parseConfig " + file + " from " + offset + " for " + mode);
        String content = null;
        BoxHeader header = null;
        try (RandomAccessFile raf = new RandomAccessFile(file.path, "r")) {
            byte[] head = new byte[8];
            long pos = offset;
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(head);
                header = parseHeader(head);
                if (header == null) {
                    break;
                }
                if ("vapc".equals(header.type) || "vapt".equals(header.type)) {
                    byte[] body = new byte[header.size - 8];
                    raf.readFully(body);
                    content = new String(body, StandardCharsets.UTF_8);
                    break;
                }
                pos += header.size;
            }
        } catch (IOException e) {
            Log.e(TAG, player + " parseConfig read failed: " + e);
        }
        if (content == null) {
            Log.e(TAG, player + " parseConfig no vapc/vapt box in " + file);
            return VapcParse.ERR_NO_CONFIG;
        }
        ParseResult result = VapcParse.parse(header.type, content, params);
        if (result.retCode != TCEffectPlayerConstant.OK) {
            return result.retCode;
        }
        AnimJsonParser parser = new AnimJsonParser();
        try {
            parser.parse(new JSONObject(result.getJsonStr()));
        } catch (JSONException e) {
            Log.e(TAG, player + " parseConfig bad config: " + e.getMessage());
            return VapcParse.ERR_BAD_CONFIG;
        }
        // A config without a split plays in any mode; a split must have the layout asked for.
        if (checkMode && parser.hasSplit && parser.videoMode != mode) {
            Log.e(TAG, player + " parseConfig config is " + parser.videoMode + ", asked for " + mode);
            return ERR_VIDEO_MODE;
        }
        synchronized (this) {
            if (myGeneration == generation) {
                animParser = parser;
            }
        }
        Log.i(TAG, player + " parseConfig " + parser);
        return TCEffectPlayerConstant.OK;
    }

    /**
     * Stores the decoded video size. When it changed and a config exists, the config's areas are
     * scaled to it and true is returned, so the caller sends 200003 and hands the config to the
     * render.
     */
    public synchronized boolean updateVideoSize(int width, int height) {
        if (width == decodedWidth && height == decodedHeight) {
            return false;
        }
        decodedWidth = width;
        decodedHeight = height;
        AnimJsonParser parser = animParser;
        if (parser == null || width <= 0 || height <= 0) {
            return false;
        }
        parser.rgbFrame = scale(parser.rgbFrame, width, height, parser);
        parser.alphaFrame = scale(parser.alphaFrame, width, height, parser);
        parser.videoWidth = width;
        parser.videoHeight = height;
        return true;
    }

    private static int[] scale(int[] area, int width, int height, AnimJsonParser parser) {
        if (area == null || parser.videoWidth <= 0 || parser.videoHeight <= 0) {
            return area;
        }
        return new int[]{area[0] * width / parser.videoWidth, area[1] * height / parser.videoHeight,
                area[2] * width / parser.videoWidth, area[3] * height / parser.videoHeight};
    }
}
