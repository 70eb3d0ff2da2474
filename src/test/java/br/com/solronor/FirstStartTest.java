/*
 * Covers the first launch with a stored config: the player start must fetch the pack, cache the
 * playlist, templates, songs and media, and record the server clock. A second test checks that
 * destroying AttractiveService also ends its IntentService worker thread.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.cache.Cache;
import app.cache.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTestBase {
    @Test
    public void fetchesThePackCachesItsFilesAndOpensThePlayer() throws Exception {
        // Inserts a fourth entry whose module is named missing after the item that ends with mudo
        // 1. This checks that an unknown module does not stop the start.
        write("playlist.json", server.read("playlist.json").replace("\"mudo\": \"1\"}", "\"mudo\": \"1\"},\n  {\"mid\": \"4\", \"module\": \"missing\"}"));
        startPlayer();
        assertTrue(new LocalDatabase(host.app).getClockRow().getLong("server") > 0);
        assertEquals(3, new JSONArray(Cache.readPlaylist()).length());
        assertTrue(cached("modules/info.json").exists());
        assertTrue(cached("songs.json").exists());
        // The modules folder also holds info.json beside the templates, hence the minus one.
        assertEquals(3, count("modules", ".json") - 1);
        assertEquals(1, count("modules", ".png"));
        assertEquals(2, count("", ".png"));
        assertEquals(1, count("", ".mp4"));
        assertEquals(1, count("songs", ".mp3"));
        // The first request the server recorded must carry the configured key demo.
        assertTrue(server.requests.get(0).get("security_key").equals("demo"));
    }

    @Test
    public void destroyingTheServiceEndsItsWorkerThread() throws Exception {
        ServiceController<AttractiveService> controller = Robolectric.buildService(AttractiveService.class).create();
        // IntentService keeps its looper in a private field, so reflection is used to reach the
        // worker thread before destroy. join then waits up to five seconds for that thread to end.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread worker = ((Looper) looper.get(controller.get())).getThread();
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
