/*
 * Helpers that sort media URLs and map them to files in the local cache. URLs are classed as
 * module, template, song or server-loading URLs by comparing their authority with the default
 * server and by matching substrings. cacheFileNameWithSuffix names a cache file by the MD5 of the
 * URL plus a normalized extension, and md5Hash first drops a numeric version query, so the same
 * URL hashes to the same name whatever its version. resolveLocalPath brings these checks together
 * to return an existing local path or null. Screen, version-query and JSON checks complete the
 * set.
 */
package app.cache;

import util.AppLog;
import util.ErrorReporter;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MediaUtils {
    public static String resolveLocalPath (String url) {
        if (url.indexOf ("//") == 0) url = "http:" + url;
        
        if (isModuleUrl (url)) {
            String fullPath = Cache.getComponentsUrl (url, Cache.modulesDir);
            // An empty string from Cache.getComponentsUrl means no local copy, and the method then
            // falls through to return null.
            if (!fullPath.equals ("")) return fullPath;
        } else if (Cache.isMp3 (url)) {
            String fullPath = Cache.getComponentsUrl (url, Cache.songsDir);
            if (!fullPath.equals ("")) return fullPath;
        } else {
            String fileName = cacheFileName (url);
            if (new File (Cache.dataDir + fileName).exists ()) return Cache.dataDir + fileName;
        }
        
        return null;
    }

    public static boolean isLoadingUrl (String url) {
        try {
            String loadingPattern = "^(.*)\\/data\\/(\\d+)\\/loading.(jpg|png|gif)$";
            Uri serverUri = Uri.parse (AppLog.defaultServerUrl ());
            Uri urlUri = Uri.parse (url);
            String path = urlUri.getPath ();
            String scheme = urlUri.getScheme ();
            String authority = urlUri.getAuthority ();

            if (scheme != null && authority != null && path != null && Pattern.matches ("^http[s]?$", scheme) && serverUri.getAuthority ().equals (authority) && Pattern.matches(loadingPattern, path)) return true;
        } catch (Exception e) {
            ErrorReporter.report (e, new StringBuilder ("Erro ao verificar url em isLoadingURL: "));
        }
        return false;
    }

    public static boolean isServerUrl (String url) {
        boolean result = false;
        try {
            Uri serverUri = Uri.parse (AppLog.defaultServerUrl ());
            Uri uri = Uri.parse (url);
            String authority = uri.getAuthority ();

            // A URL with no authority, such as a relative path, is never a server URL.
            result = !(authority == null) && serverUri.getAuthority ().equals (authority);
        } catch (Exception e) {
            ErrorReporter.report (e, new StringBuilder ("Erro ao verificar url em isServerUrl: "));
        }

        return result;
    }

    public static boolean isModuleUrl (String url) {
        // Because && binds tighter than ||, any template name counts as a module URL, whatever its
        // host.
        return isServerUrl (url) && url.indexOf ("/modules/") != -1 && !Cache.isVideo(url) && url.indexOf ("/modules/rss/") == -1 && url.indexOf ("/modules/default/") == -1 || isTemplate (url);
    }

    public static boolean isInSongsDir (String url) {
        return url.indexOf(Cache.songsDir) != -1;
    }

    public static boolean isHttpUrl (String url) {
        String urlFormated = url.replace("\\/", "/");
        return (urlFormated.indexOf ("http://") == 0 || urlFormated.indexOf ("https://") == 0);
    }

    public static boolean isTemplate(String url) {
        // Template names start with "tpl_" and are bare names, not http or https URLs.
        return url.indexOf("tpl_") == 0 && !isHttpUrl(url);
    }
    
    public static String unescapeSlashes (String url) {
        return url.replace("\\/", "/");
    }

    public static String cacheFileName (String url) {
        return cacheFileNameWithSuffix(url, "");
    }

    public static String cacheFileNameWithSuffix (String url, String suffix) {
        String extension = "";
        try {
            String ext = "";
            String suffixMD5 = "";
            // A non-empty suffix is added as "_suffix" between the hash and the extension, for
            // example "<md5>_thumb.jpg".
            if (suffix != null && !suffix.equals("") && !suffix.isEmpty()) {
                suffixMD5 = "_" + suffix;
            }

            if (isTemplate (url)) {
                return url + suffixMD5 + ".json";
            }
            
            String file = url.substring (url.lastIndexOf ("/") + 1);
            ext = file;
            // Non-letters become spaces and a space is added at the end, so that a known extension
            // can be found as a whole word: "clip.MP4" becomes "clip mp ".
            file = file.replaceAll("[^a-zA-Z]", " ").toLowerCase() + " ";

            for (int i = 0; i < 10; i++) {
                // A match must come after the first character, so a name that begins with an
                // extension word does not count.
                if (file.indexOf(" " + AppLog.KNOWN_EXTENSIONS[i] + " ") > 0) {
                    ext = "." + AppLog.KNOWN_EXTENSIONS[i];
                }
            }

            if (ext.indexOf(".") != -1) {
                // Keeps up to three lowercase characters after the first dot: with no known
                // extension matched, "photo.JPEG?123" gives "jpe", and that is stored as ".jpg"
                // below.
                ext = ext.substring(ext.indexOf(".") + 1).toLowerCase();
                if (ext.length() > 3) {
                    ext = ext.substring(0, 3);
                }
            }

            if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("mp4") || ext.equals("avi") || ext.equals("mov") || ext.equals("wmv") || ext.equals("mpg") || ext.equals("mp3") || ext.equals("wma")) {
                extension = md5Hash(url) + suffixMD5 + "." + ext;
            } else if (ext.equals("jpe")) {
                extension = md5Hash(url) + suffixMD5 + ".jpg";
            } else if (ext.equals("mpe")) {
                extension = md5Hash(url) + suffixMD5 + ".mpg";
            } else if (ext.equals("jso")) {
                extension = md5Hash(url) + suffixMD5 + ".json";
            } else {
                // Any extension not recognized, including a name with no dot, falls back to
                // ".jpg".
                extension = md5Hash(url) + suffixMD5 + ".jpg";
            }
        } catch (Exception e) {
            // On any exception, the error is reported and an empty string is returned.
            ErrorReporter.report(e, new StringBuilder("MD5 ERRO:"));
        }
        return extension;
    }

    public static String md5Hash (String text) {
        String result = "";
        // An empty input gives an empty string, and so does an exception while hashing.
        if (!text.isEmpty()) {
            text = stripVersionQuery (text);
            try {
                MessageDigest md = MessageDigest.getInstance ("MD5");
                byte[] md5Bytes = md.digest (text.getBytes ());
                StringBuffer hexString = new StringBuffer ();
                for (int i = 0; i < md5Bytes.length; i++) {
                    // Adding 0x100 always gives three hex digits, and substring(1, 3) keeps the
                    // last two, which keeps a leading zero: byte 0x0A gives "10a" and then "0a".
                    hexString.append (Integer.toHexString (0x0100 + (md5Bytes[i] & 0x00FF)).substring (1, 3));
                }
                result = hexString.toString ();
            } catch (Exception e) {}
        }
        return result;
    }

    public static String stripVersionQuery (String url) {
        int index = url.lastIndexOf ("?");
        // The query is removed only for template names or http URLs, and only if it is a positive
        // number: "a.jpg?17" becomes "a.jpg", but "a.jpg?0" and "a.jpg?x=1" are kept.
        if (url.indexOf("tpl_") != -1 || isHttpUrl (url)) {
            if (index > -1) {
                try {
                    long version = Long.valueOf (url.substring (index + 1));
                    if (version > 0) {
                        url = url.substring (0, index);
                    }
                } catch (Exception e) {}
            }
        }
        return url;
    }

    public static String getScreenInfo(Activity activity) {
        float dpi;
        float dpiX = activity.getResources().getDisplayMetrics().xdpi; 
        float dpiY = activity.getResources().getDisplayMetrics().ydpi; 
        dpi = activity.getResources().getDisplayMetrics().densityDpi;

        Point point = new Point();

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // The size is read a second time below through reflection; if that fails, width and height
        // keep the values from this direct call.
        display.getRealSize(point);  

        int width = point.x;
        int height = point.y;

        try {

            Method method = Display.class.getMethod("getRealSize", Point.class);
            method.invoke(display, point);
            width = point.x;
            height = point.y;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // dpi is a float, so the result looks like "1080x1920x480.0x403.4x403.4", the five-part
        // form that getScreenSize splits on "x".
        return width + "x" + height + "x" + dpi + "x" + dpiX + "x" + dpiY;
    }

    public static String getQueryVersion (String url) {
        int index = url.lastIndexOf ("?");
        if (index != -1) {
            try {
                // "v.mp4?42" gives "42"; a query that is missing, negative, zero or not numeric
                // gives "0".
                long version = Long.valueOf (url.substring (index + 1));
                if (version > 0) return String.valueOf (version);
            } catch (Exception e) {}
        }
        return "0";
    }

    public static boolean isNotEmptyJson (Object object) {
        if (object == null) return false;
        // Only a JSONArray or JSONObject with at least one entry counts; every other type returns
        // false.
        if (object instanceof JSONArray && ((JSONArray) object).length () > 0) return true;
        if (object instanceof JSONObject && ((JSONObject) object).length () > 0) return true;

        return false;
    }
} // MediaUtils
