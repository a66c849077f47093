/*
 * Checks TCEffectPlayer.preloadTCAnimInfo against files built on the spot in a JUnit temporary
 * folder. The mp4 helper chains boxes written by box and can carry the JSON description in a vapc
 * box. The tests read back size, frame rate, duration and mix items, or expect null when that box
 * is missing or its JSON is cut short. A plain-text .tcmp4 file covers the other input kind. The
 * JSON holds no duration, so the first test registers one with Robolectric's
 * ShadowMediaMetadataRetriever for that path.
 */
package com.tencent.tcmediax.tceffectplayer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PreloadAnimInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares a 300x400 animation in a 608x400 video whose colour and alpha halves sit side by
     * side, plus three src entries: one img, one txt and one mask. The first test expects exactly
     * one image item, so the mask entry must not count as one.
     */
    static final String JSON = "{\"width\":300,\"height\":400,\"videoWidth\":608,\"videoHeight\":400,"
            + "\"fps\":25,\"frameCount\":75,\"rgbFrame\":[0,0,300,400],\"alphaFrame\":[308,0,300,400],"
            + "\"src\":[{\"key\":\"avatar\",\"type\":\"img\",\"value\":\"user\",\"frame\":[10,10,50,50]},"
            + "{\"key\":\"name\",\"type\":\"txt\",\"value\":\"user\",\"text\":\"Hi\"},{\"key\":\"x\",\"type\":\"mask\"}]}";

    /**
     * Writes one box as a 4-byte big-endian size that counts the 8 header bytes, then the
     * 4-character type, then the body; for example, the 16-byte ftyp body gives a size of 24 and
     * the empty mdat gives a size of 8.
     */
    private static void box(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        int size = body.length + 8;
        out.write(new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size});
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    /** ftyp, free, then a vapc box holding json (none when json is null), then an empty mdat. */
    public static File mp4(File dir, String name, String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\0\1isomavc1".getBytes(StandardCharsets.US_ASCII));
        box(out, "free", new byte[5]);
        if (json != null) {
            box(out, "vapc", json.getBytes(StandardCharsets.UTF_8));
        }
        box(out, "mdat", new byte[0]);
        File file = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.toByteArray());
        }
        return file;
    }

    @Test
    public void preloadReadsSizeFrameRateAndMixItems() throws IOException {
        String path = mp4(tmp.getRoot(), "a.mp4", JSON).getPath();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        TCEffectAnimInfo info = TCEffectPlayer.preloadTCAnimInfo(path, null);

        // 3000 comes from the metadata registered above, not from the JSON.
        assertEquals(3000, info.duration);
        assertEquals(300, info.width);
        assertEquals(400, info.height);
        assertEquals(25, info.frameRate);
        assertEquals(1, info.mixInfo.imageItems.size());
        assertEquals("avatar", info.mixInfo.imageItems.get(0).id);
        assertEquals("Hi", info.mixInfo.textItems.get(0).text);
    }

    @Test
    public void preloadOfATcmp4TagsItsItemsTpeg() throws IOException {
        File file = tmp.newFile("a.tcmp4");
        // The .tcmp4 file is a plain-text description with one setting per line and no box
        // structure at all.
        java.nio.file.Files.write(file.toPath(), "size 200 100\nframeRate 1\nframes 1\ntext 0 0 50 50 Hi\n".getBytes());

        TCEffectAnimInfo info = TCEffectPlayer.preloadTCAnimInfo(file.getPath(), null);

        assertEquals(TCEffectPlayerConstant.TAG_TPEG, info.mixInfo.textItems.get(0).tag);
    }

    @Test
    public void preloadWithoutBoxOrWithBrokenJsonGivesNull() throws IOException {
        assertNull(TCEffectPlayer.preloadTCAnimInfo(mp4(tmp.getRoot(), "b.mp4", null).getPath(), null));
        // The second file cuts the JSON off after its first field, so parsing fails and null is
        // expected rather than an exception.
        assertNull(TCEffectPlayer.preloadTCAnimInfo(mp4(tmp.getRoot(), "c.mp4", "{\"width\":30,").getPath(), null));
    }
}
