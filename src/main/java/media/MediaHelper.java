/*
 * Maps a download to one of the cached format extensions, using its Content-Type header first and
 * the file name in its path second. detectFormat reads the header through getMimeType and looks
 * the type up in the paired TYPES table before it tries FORMATS.
 */
package media;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

/**
 * The formats that the cache keeps: images, videos, songs and json templates.
 */
public final class MediaHelper {
    public static final List<String> FORMATS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "mp4", "avi", "mov", "wmv", "mpg", "mpeg", "mp3", "wma", "json");

    /**
     * Content types of those formats, each followed by its format.
     */
    public static final String[] TYPES = {"image/jpeg", "jpg", "image/jpg", "jpg", "image/png", "png", "image/gif", "gif", "image/webp", "webp",
            "video/mp4", "mp4", "video/x-msvideo", "avi", "video/avi", "avi", "video/quicktime", "mov", "video/x-ms-wmv", "wmv", "video/mpeg", "mpg",
            "audio/mpeg", "mp3", "audio/mp3", "mp3", "audio/x-ms-wma", "wma", "application/json", "json", "text/json", "json"};

    /**
     * The Content-Type value, or null when there is none.
     */
    public static String getMimeType(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase("Content-Type")) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A supported content type gives its format. With no content type, or a generic binary one,
     * the target's extension decides. Anything else is unsupported and gives null.
     */
    public static String detectFormat(String path, Header[] headers) {
        String type = getMimeType(headers);
        if (type != null) {
            // Parameters and case are dropped, so "Image/PNG; charset=x" is looked up as
            // "image/png".
            type = type.split(";")[0].trim().toLowerCase();
            // Entries come in pairs, so only even indexes hold a type, and i + 1 holds its format.
            for (int i = 0; i < TYPES.length; i += 2) {
                if (TYPES[i].equals(type)) {
                    return TYPES[i + 1];
                }
            }
            // An empty type or "application/octet-stream" falls through to the name check. Any
            // other unknown type returns null without the name being read.
            if (!type.isEmpty() && !type.equals("application/octet-stream")) {
                return null;
            }
        }
        String name = path.substring(path.lastIndexOf("/") + 1);
        String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        return name.contains(".") && FORMATS.contains(extension) ? extension : null;
    }
}
