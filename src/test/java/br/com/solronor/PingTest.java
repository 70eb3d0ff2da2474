/*
 * Checks the periodic ping after the player starts. The play report must reach the server, and a
 * playlist changed on the server must replace the playing one when the current cycle ends.
 */
package br.com.solronor;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTest extends AppTestBase {
    @Test
    public void pingsWithThePlayReportAndAppliesANewPackAtTheEndOfACycle() throws Exception {
        startPlayer();
        assertTrue(until(this::reported));
        String[] lines = server.read("playlist.json").split("\n");
        // Keeps only the second and third lines of the served file, dropping a trailing comma, so
        // the new playlist has two items. This relies on one item per line.
        write("playlist.json", "[" + lines[1] + lines[2].replaceAll(",\\s*$", "") + "]");
        assertTrue(until(() -> top(PlayerActivity.class) && ((PlayerActivity) host.top()).playlist.length() == 2));
    }

    public boolean reported() {
        for (Map<String, String> form : new ArrayList<>(server.requests)) {
            // A pack request whose r field holds the play report of the item with mid 1.
            if ("pack".equals(form.get("req")) && form.getOrDefault("r", "").contains("\"mid\":\"1\"")) {
                return true;
            }
        }
        return false;
    }
}
