/*
 * Writes info and error lines to Android's log under a single tag. It also builds RequestParams
 * from the screen config stored in LocalDatabase, optionally tagged with a request kind.
 */
package util;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.Iterator;

import org.json.JSONObject;

import app.cache.LocalDatabase;

/**
 * The app's log and the form that every request to the service sends.
 */
public final class AppLog {
    public static final String TAG = "SignageApp";

    /**
     * The ten extensions that MediaUtils.cacheFileNameWithSuffix keeps.
     */
    public static final String[] KNOWN_EXTENSIONS = {"jpg", "png", "gif", "mp4", "avi", "mov", "wmv", "mpg", "mp3", "wma"};

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * The service URL, from the system property "signage.server" when it is set.
     */
    public static String defaultServerUrl() {
        // The fixed default URL is used when the property is not set.
        return System.getProperty("signage.server", "http://signage.example/service/");
    }

    public static RequestParams createParams() {
        return createParams(null);
    }

    /**
     * The stored screen config under its column names, plus the request's kind as "req".
     */
    public static RequestParams createParams(String kind) {
        RequestParams params = new RequestParams();
        try {
            JSONObject config = new LocalDatabase().getConfig();
            // A null config leaves the params empty apart from "req".
            if (config != null) {
                Iterator<String> keys = config.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every stored column except "id" becomes a parameter of the same name, with
                    // its value read as a string.
                    if (!key.equals("id")) {
                        params.put(key, config.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way through keeps the columns already put, and "req" is still added.
            ErrorReporter.report(e, new StringBuilder("ERROR createParams(): "));
        }
        if (kind != null) {
            params.put("req", kind);
        }
        return params;
    }
}
