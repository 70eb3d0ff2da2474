/*
 * Collects play entries as JSON text in the order they were added and writes them back out as a
 * single JSON array.
 */
package report;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's play report: its entries as a JSON array. The ping thread reads it while the
 * player adds to it, so every call holds the lock. An entry that is already in the log is not
 * added again.
 */
public final class ReportLog {
    /**
     * Duplicates are judged by an entry's serialized text.
     */
    public final LinkedHashSet<String> entries;

    public ReportLog(int initialCapacity) {
        entries = new LinkedHashSet<>(initialCapacity);
    }

    public synchronized void add(JSONObject entry) {
        entries.add(entry.toString());
    }

    public synchronized void addAll(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            // Items that are not JSON objects are skipped.
            if (entry != null) {
                // add takes the same lock again on this thread, so the whole loop runs under one
                // hold of it.
                add(entry);
            }
        }
    }

    @Override
    public synchronized String toString() {
        // An empty log gives "[]".
        return "[" + String.join(",", entries) + "]";
    }
}
