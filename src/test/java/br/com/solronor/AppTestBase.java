/*
 * Base for end-to-end tests. Before each test it copies stubs/content into a temporary folder,
 * starts SignageServer on that copy, builds AndroidHost against the server's service URL and
 * resets static flags. After each test it cancels client requests and stops the server. Helpers
 * configure the screen, launch the app, run it until a condition holds, and inspect the top
 * activity, the status text and the cache files.
 */
package br.com.solronor;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

import app.cache.Cache;
import app.cache.LocalDatabase;
import stubs.AndroidHost;
import stubs.SignageServer;
import stubs.VideoLengthShadow;

/**
 * Each test gets its own copy of the shipped content, the service stand-in on it, and the host
 * stand-in pointed at it.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = VideoLengthShadow.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public File content;
    public SignageServer server;
    public AndroidHost host;

    @Before
    public void startServer() throws IOException {
        content = tmp.newFolder("content");
        Path from = new File("stubs/content").toPath();
        // Files.walk lists a directory before its contents, so each folder is created before files
        // are copied into it.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The first path is the source root itself, which resolves to the content folder
                // that already exists. REPLACE_EXISTING keeps that copy from failing.
                Files.copy(path, content.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new SignageServer(content, 0);
        host = new AndroidHost(server.serviceUrl());
        // These statics outlive a test, so they are reset for each one.
        AttractiveService.forceStop = false;
        PlayerActivity.active = false;
        PlayerActivity.command = null;
    }

    @After
    public void stopServer() {
        // Pending requests on the static client are cancelled before the server goes away.
        AttractiveService.client.cancelAllRequests(true);
        server.stop();
    }

    public void configure(String key) {
        new LocalDatabase(host.app).saveConfig("1", "1", "1", key, "1280x720x160.0x160.0x160.0");
    }

    public void write(String name, String text) throws IOException {
        Files.write(new File(content, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the app at a hundred times real time, for at most 30 s.
     */
    public boolean until(BooleanSupplier done) {
        return host.runUntil(done, 30000, 100);
    }

    public boolean top(Class<? extends Activity> type) {
        return type.isInstance(host.top());
    }

    public String status() {
        Activity top = host.top();
        // Gives an empty string when anything other than MainActivity is on top.
        return top instanceof MainActivity ? ((TextView) top.findViewById(R.id.textView1)).getText().toString() : "";
    }

    public boolean statusHas(String text) {
        return status().contains(text);
    }

    public File cached(String name) {
        return new File(Cache.dataDir + name);
    }

    public int count(String dir, String suffix) {
        String[] names = new File(Cache.dataDir + dir).list((d, n) -> n.endsWith(suffix));
        // list gives null for a missing folder, which counts as 0, and an empty suffix counts
        // every entry.
        return names == null ? 0 : names.length;
    }

    public void startPlayer() {
        configure("demo");
        host.launch();
        // Fails the test if PlayerActivity is not on top within the time until allows.
        if (!until(() -> top(PlayerActivity.class))) {
            throw new AssertionError("the player did not open");
        }
    }
}
