/*
 * Sends AttractiveService its cache commands in order after a normal player start and checks what
 * each one removes from the cache.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheCommandTest extends AppTestBase {
    @Test
    public void clearCacheKeepsWhatThePlaylistUsesThenModulesThenAllGo() throws Exception {
        startPlayer();
        // The player is closed and the host is stepped once before any command is sent.
        host.top().finish();
        host.step(0);
        File stale = cached("stale.png");
        assertTrue(stale.createNewFile());
        // clear_cache removes an unlisted file but keeps playlist.json and the two PNGs.
        send("clear_cache");
        assertFalse(stale.exists());
        assertTrue(cached("playlist.json").exists());
        assertEquals(2, count("", ".png"));
        // clear_modules empties the modules folder and removes playlist.json but leaves the video.
        // clear_all then removes the media and the songs.
        send("clear_modules");
        assertEquals(0, count("modules", ""));
        assertFalse(cached("playlist.json").exists());
        assertEquals(1, count("", ".mp4"));
        send("clear_all");
        assertEquals(0, count("", ".png") + count("", ".mp4"));
        assertEquals(0, count("songs", ""));
    }

    public void send(String cmd) {
        // Each command travels as the "cmd" extra, and stepping the host lets the service handle
        // it before the asserts run.
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", cmd));
        host.step(0);
    }
}
