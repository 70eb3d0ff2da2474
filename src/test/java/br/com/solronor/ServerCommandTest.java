/*
 * Checks server commands delivered through cmd.txt in the served content. Some are acted on at
 * start (clean_modules, reset, stop), others on pings while the player runs (clean_playlist,
 * reset, restart). Each test writes the command, then waits with until for the screen or state the
 * command leads to.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest extends AppTestBase {
    @Test
    public void startPathCleanDropsTheCacheAndWhatNoItemUses() throws Exception {
        startPlayer();
        // Finishes the player and steps so it is destroyed before the next launch, leaving the
        // cache in place.
        host.top().finish();
        host.step(0);
        File stale = cached("stale.png");
        assertTrue(stale.createNewFile());
        // Keeps the path of the cached tpl_image template so the test can check that the clean
        // removes it.
        File oldTemplate = new File(cached("modules").listFiles((d, n) -> n.startsWith("tpl_image"))[0].getPath());
        write("cmd.txt", "clean_modules");
        // Moves the served template's modification time a second ahead so it differs from the
        // cached copy.
        assertTrue(new File(content, "modules/tpl_image.json").setLastModified(System.currentTimeMillis() + 1000));
        host.launch();
        assertTrue(until(() -> top(PlayerActivity.class)));
        assertFalse(stale.exists());
        assertFalse(oldTemplate.exists());
        // After the clean only files the playlist still uses remain: three templates besides
        // info.json, and two images.
        assertEquals(3, count("modules", ".json") - 1);
        assertEquals(2, count("", ".png"));
    }

    @Test
    public void startPathResetForgetsTheConfig() throws Exception {
        write("cmd.txt", "reset");
        configure("demo");
        host.launch();
        assertTrue(until(() -> top(ConfigActivity.class)));
        assertNull(new LocalDatabase(host.app).getConfig());
    }

    @Test
    public void startPathStopFreezes() throws Exception {
        write("cmd.txt", "stop");
        configure("demo");
        host.launch();
        assertTrue(until(() -> statusHas("Congelado!")));
        // Two seconds of real time at speed 100, about 200 s of app time, under a condition that
        // never holds. This shows the frozen state lasts.
        host.runUntil(() -> false, 2000, 100);
        assertTrue(top(MainActivity.class));
        assertTrue(statusHas("Congelado!"));
    }

    @Test
    public void pingCleanPlaylistClearsTheCacheAndStartsAgain() throws Exception {
        startPlayer();
        write("cmd.txt", "clean_playlist");
        assertTrue(until(() -> top(MainActivity.class)));
        // The command is expected to be gone from the served content once handled.
        assertFalse(new File(content, "cmd.txt").exists());
        assertTrue(until(() -> top(PlayerActivity.class)));
    }

    @Test
    public void pingResetOpensTheConfigScreen() throws Exception {
        startPlayer();
        write("cmd.txt", "reset");
        assertTrue(until(() -> top(ConfigActivity.class)));
        assertNull(new LocalDatabase(host.app).getConfig());
    }

    @Test
    public void pingRestartGoesBackToTheStart() throws Exception {
        startPlayer();
        write("cmd.txt", "restart");
        assertTrue(until(() -> top(MainActivity.class)));
        assertTrue(until(() -> top(PlayerActivity.class)));
    }
}
