/*
 * Exercises the media download step of AttractiveService. One test appends extra items to the
 * served playlist, starts the player and checks which files end up cached. The other feeds a
 * hand-made pack straight to downloadHandler and checks the queue it builds. NATIVE graphics mode
 * makes Bitmap compression and bounds decoding give real pixels and sizes.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.cache.Cache;
import app.cache.MediaUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends AppTestBase {
    @Test
    public void dropsUnsupportedAndEmptyFilesAndShrinksALargeImage() throws Exception {
        write("files/notes.txt", "not media");
        write("files/empty.png", "");
        // A 2600 by 1400 PNG. After caching, its width is expected to be at most 1300, no wider
        // than half the original.
        Bitmap big = Bitmap.createBitmap(2600, 1400, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(content, "files/big.png"))) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first added item names sunrise.png with its slashes written as escaped \/ in the
        // JSON. The loop adds a text file, an empty PNG and the large PNG.
        String items = ",{\"mid\": \"8\", \"module\": \"image\", \"url\": \"{server}\\\\/files\\\\/sunrise.png\"}";
        for (String name : new String[]{"notes.txt", "empty.png", "big.png"}) {
            items += ",{\"mid\": \"9\", \"module\": \"image\", \"url\": \"{server}/files/" + name + "\"}";
        }
        String playlist = server.read("playlist.json").trim();
        // Cuts the closing bracket off the served array and appends the items, each starting with
        // a comma, so the array stays valid JSON.
        write("playlist.json", playlist.substring(0, playlist.length() - 1) + items + "]");
        startPlayer();
        assertEquals(0, host.service().downloadCount);
        assertEquals(5, new JSONArray(Cache.readPlaylist()).length());
        // The unsupported file and the empty file get no local copy, so resolveLocalPath returns
        // null for both.
        assertNull(MediaUtils.resolveLocalPath(server.baseUrl() + "/files/notes.txt"));
        assertNull(MediaUtils.resolveLocalPath(server.baseUrl() + "/files/empty.png"));
        // inJustDecodeBounds reads only the stored size without decoding pixels. That is enough to
        // check that the cached copy was scaled down.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(MediaUtils.resolveLocalPath(server.baseUrl() + "/files/big.png"), bounds);
        assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 1300);
    }

    @Test
    public void aPackWithoutModulesQueuesEveryNumberedFile() throws Exception {
        startPlayer();
        // Removes the modules array from the packed screen with a regex that assumes the array
        // holds no nested ] and is followed by a comma. Without modules, every entry under
        // Download is expected in downloadQueue.
        String pack = server.pack(server.read("screen.json")).replaceFirst("\"modules\":\\[[^\\]]*\\],", "");
        AttractiveService service = host.service();
        // Calls the HTTP success callback directly with status 200 and no headers, bypassing the
        // network, so the queue can be read straight after.
        service.downloadHandler.onSuccess(200, null, pack.getBytes(StandardCharsets.UTF_8));
        assertEquals(new JSONObject(pack).getJSONObject("Download").length(), service.downloadQueue.length());
    }
}
