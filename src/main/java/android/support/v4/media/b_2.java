package android.support.v4.media;

/**
 * String helpers that the cache and the timers use.
 */
public final class b_2 {
    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }

    public static String a(String first, String second) {
        return first + second;
    }
}
