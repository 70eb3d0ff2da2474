/*
 * Runs AudioPlayer against a temporary cache, writing songs.json and the cached song files the
 * player reads. Main-looper time is advanced by hand to drive the volume fades. Loops that sleep
 * in real time wait for work on the player's own playback thread. The tests cover loading, fading,
 * restarting, release when no song is cached, and skipping a failing song.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.Cache;
import app.cache.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void cache() {
        // The cache paths are static, so each test points them into its own temporary folder
        // before anything reads them.
        Cache.dataDir = tmp.getRoot() + "/";
        Cache.modulesDir = Cache.dataDir + "modules/";
        Cache.songsDir = Cache.dataDir + "songs/";
        assertTrue(new File(Cache.songsDir).mkdirs());
    }

    public void songs(String json) throws Exception {
        Files.write(Paths.get(Cache.dataDir, "songs.json"), json.getBytes());
    }

    public void song(String url, byte[] data) throws Exception {
        // The file is named as the player looks songs up, from the URL with the suffix "5".
        Files.write(Paths.get(Cache.songsDir, MediaUtils.cacheFileNameWithSuffix(url, "5")), data);
    }

    public byte[] mp3() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/content/files/song.mp3"));
    }

    public void pass(long millis) {
        // Runs every main-looper task due within the given time, which moves the fades forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadsTheCachedSongsPausedAtVolumeZeroAndFades() throws Exception {
        song("http://media.test/a.mp3", mp3());
        File stray = new File(Cache.songsDir, "old.mp3");
        assertTrue(stray.createNewFile());
        // Only a.mp3 is cached, so the playlist gets one item. old.mp3, which the list does not
        // name, is expected to be deleted on load.
        songs("[\"http://media.test/a.mp3\", \"http://media.test/missing.mp3\"]");
        AudioPlayer audio = new AudioPlayer(RuntimeEnvironment.getApplication());
        audio.loadPlaylist();
        assertEquals(1, audio.player.getMediaItemCount());
        assertEquals(Player.REPEAT_MODE_ALL, audio.player.getRepeatMode());
        assertTrue(audio.paused);
        assertFalse(audio.player.getPlayWhenReady());
        assertEquals(0f, audio.volume, 0f);
        assertFalse(stray.exists());
        audio.play();
        // 1500 ms covers the whole fade-in, which ends at volume 1.
        pass(1500);
        assertTrue(audio.player.getPlayWhenReady());
        assertEquals(1f, audio.player.getVolume(), 0f);
        audio.pause();
        pass(1500);
        assertTrue(audio.paused);
        assertFalse(audio.player.getPlayWhenReady());
        // A pause while the fade-in is still under way.
        audio.play();
        pass(300);
        audio.pause();
        pass(1500);
        assertTrue(audio.paused);
        assertEquals(0f, audio.volume, 0f);
        // A restart while the player is idle releases the player it replaces.
        for (int i = 0; i < 200 && audio.player.isLoading(); i++) {
            Thread.sleep(10);
            pass(50);
        }
        ExoPlayer old = audio.player;
        audio.restartPlaylist();
        assertTrue(audio.player != old);
        // Joining the old player's playback thread shows that it was released, not just replaced.
        old.getPlaybackLooper().getThread().join(5000);
        assertFalse(old.getPlaybackLooper().getThread().isAlive());
        audio.release();
    }

    @Test
    public void withoutACachedSongThePlayerIsReleased() throws Exception {
        songs("[\"http://media.test/missing.mp3\"]");
        AudioPlayer audio = new AudioPlayer(RuntimeEnvironment.getApplication());
        audio.loadPlaylist();
        assertTrue(audio.isReleased());
    }

    @Test
    public void aSongThatFailsMovesToTheNext() throws Exception {
        // 2000 zero bytes cannot be decoded, so the error moves playback to index 1 while the
        // player stays paused.
        song("http://media.test/bad.mp3", new byte[2000]);
        song("http://media.test/good.mp3", mp3());
        songs("[\"http://media.test/bad.mp3\", \"http://media.test/good.mp3\"]");
        AudioPlayer audio = new AudioPlayer(RuntimeEnvironment.getApplication());
        audio.loadPlaylist();
        for (int i = 0; i < 200 && audio.player.getCurrentMediaItemIndex() == 0; i++) {
            Thread.sleep(10);
            pass(50);
        }
        assertEquals(1, audio.player.getCurrentMediaItemIndex());
        assertTrue(audio.paused);
        audio.release();
    }
}
