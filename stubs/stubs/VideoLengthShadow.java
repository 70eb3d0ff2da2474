package stubs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Part of the host stand-in: Robolectric cannot read a video, so as a file is opened the host
 * reads its length from the MP4 movie header and gives it through Robolectric's own
 * MediaMetadataRetriever shadow. A file without one fails to open, as on a device.
 */
@Implements(MediaMetadataRetriever.class)
public class VideoLengthShadow extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        long length = lengthMillis(path);
        if (length < 0) {
            throw new IllegalArgumentException("setDataSource failed: " + path);
        }
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
        super.setDataSource(path);
    }

    /**
     * The length in ms from the "mvhd" box (version 0 or 1), or -1.
     */
    public static long lengthMillis(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Only the first 1 MiB is scanned, for an MP4 "mvhd" box, so a movie header placed
            // later, or a WebM video, fails here, while Android's MediaMetadataRetriever reads
            // such files.
            byte[] data = new byte[(int) Math.min(file.length(), 1 << 20)];
            file.readFully(data);
            for (int i = 0; i + 36 < data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    boolean wide = data[i + 4] == 1;
                    long scale = number(data, i + (wide ? 24 : 16), 4);
                    long duration = number(data, i + (wide ? 28 : 20), wide ? 8 : 4);
                    return scale > 0 ? duration * 1000 / scale : -1;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    public static long number(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
