/*
 * Covers starts that do not reach the player at once: a server that is down, cached playback
 * without a server, an empty playlist and wrong credentials. The status text is the only progress
 * the tests watch.
 */
package br.com.solronor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest extends AppTestBase {
    @Test
    public void noServerRetriesTwiceThenReconnectsLater() throws Exception {
        // Keeps the port so that a new SignageServer on the same content and port can take over
        // after the failed attempts, leaving the app's server URL valid.
        int port = server.server.getAddress().getPort();
        server.stop();
        configure("demo");
        host.launch();
        assertTrue(until(() -> statusHas("Falha na conexão... Tentando novamente em")));
        assertTrue(until(() -> statusHas("Conectando-se ao servidor[2]")));
        assertTrue(until(() -> statusHas("No momento não foi possível se conectar")));
        server = new SignageServer(content, port);
        assertTrue(until(() -> top(PlayerActivity.class)));
    }

    @Test
    public void noServerPlaysTheCachedPlaylist() {
        // A first start fills the cache. With the server then stopped, the second launch must play
        // from that cache.
        startPlayer();
        host.top().finish();
        host.step(0);
        server.stop();
        host.launch();
        assertTrue(until(() -> top(PlayerActivity.class)));
    }

    @Test
    public void emptyPlaylistCountsDownAndTriesAgain() throws Exception {
        String playlist = server.read("playlist.json");
        write("playlist.json", "[]");
        configure("demo");
        host.launch();
        assertTrue(until(() -> statusHas("Playlist Vazia!\nTentaremos novamente em")));
        write("playlist.json", playlist);
        assertTrue(until(() -> top(PlayerActivity.class)));
    }

    @Test
    public void wrongCredentialsOpenTheConfigScreen() {
        // A key other than demo is refused by the server, which leads to ConfigActivity.
        configure("wrong");
        host.launch();
        assertTrue(until(() -> top(ConfigActivity.class)));
    }
}
