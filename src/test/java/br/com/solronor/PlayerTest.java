/*
 * Tests PlayerActivity with playlists written into the served content: order and timing, expiry
 * and weekday skipping, failing items and videos, service broadcasts and teardown. Progress is
 * read from SignageApp log lines through shown. Time moves only through host.step and until, so
 * each assertion follows from the milliseconds stepped.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.cache.Cache;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {
    /**
     * Item bodies are left without their closing brace so tests can append fields such as duration
     * or expires before closing them.
     */
    public static final String IMAGE = "{\"mid\": \"1\", \"module\": \"image\", \"url\": \"{server}/files/sunrise.png\"";
    public static final String NEWS = "{\"mid\": \"2\", \"module\": \"news\", \"url\": \"{server}/files/city.png\", \"title\": \"Oi\"";
    public static final String VIDEO = "{\"mid\": \"3\", \"module\": \"attractive_video\", \"url\": \"{server}/files/clip.mp4\"";

    public PlayerActivity player() {
        return (PlayerActivity) host.top();
    }

    /**
     * The player's position lines, as "[n/count] hh:mm:ss: module".
     */
    public List<String> shown() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps every log call of the test. The regex picks only position lines, and the
        // substring drops whatever precedes the bracket.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignageApp")) {
            if (item.msg.matches(".* \\[\\d+/\\d+\\] \\d\\d:\\d\\d:\\d\\d: .*")) {
                lines.add(item.msg.substring(item.msg.indexOf('[')));
            }
        }
        return lines;
    }

    public void playlist(String... items) throws Exception {
        write("playlist.json", "[" + String.join(",", items) + "]");
    }

    public void send(Intent intent) {
        // Sets the action the player's receiver listens for, then steps zero ms so the main looper
        // delivers the broadcast before the test reads the player's fields.
        host.app.sendBroadcast(intent.setAction("ATTRACTIVE_PLAYER_RECEIVER"));
        host.step(0);
    }

    @Test
    public void showsEachItemForItsDurationAndReportsIt() throws Exception {
        // The image lasts 5 s from its duration field, while the news item has none and is logged
        // at 00:00:20. After 4 s the first item still shows, and after 5.5 s in total the second
        // does.
        playlist(IMAGE + ", \"duration\": \"5\"}", NEWS + "}");
        startPlayer();
        assertEquals(1, player().index);
        host.step(4000);
        assertEquals(1, player().index);
        host.step(1500);
        assertEquals(2, player().index);
        assertEquals(2, player().rootLayout.getChildCount());
        assertEquals(List.of("[1/2] 00:00:05: image", "[2/2] 00:00:20: news"), shown());
        // reportLog records each shown item's mid together with the duration it ran.
        assertTrue(player().reportLog.toString().contains("\"mid\":\"1\",\"duration\":\"5\""));
    }

    @Test
    public void skipsExpiredItemsAndItemsOfOtherWeekdays() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Wraps 1 to 7, so after Saturday (7) comes Sunday (1); for example, today 3 gives 4.
        int otherDay = today % 7 + 1;
        // The first item expired at 1000, long past, and the second is for another weekday. Only
        // the third, for today, plays, logged as 3/3.
        playlist(IMAGE + ", \"expires\": \"1000\"}", NEWS + ", \"expires_sweek\": \"" + otherDay + "\"}", IMAGE.replace("\"1\"", "\"3\"") + ", \"expires_sweek\": \"" + today + "\"}");
        // The weekday read before midnight gives way to the new one.
        PlayerActivity.weekDay = String.valueOf(otherDay);
        startPlayer();
        assertEquals(List.of("[3/3] 00:00:20: image"), shown());
    }

    @Test
    public void whenEveryItemFailsThePlaylistGoesAndMainCountsDown() throws Exception {
        // A template whose only view type is unknown makes every item of module broken fail to
        // show.
        write("modules/tpl_broken.json", "{\"0\": {\"view\": \"Unknown\"}}");
        playlist("{\"mid\": \"1\", \"module\": \"broken\"}", "{\"mid\": \"2\", \"module\": \"broken\"}");
        configure("demo");
        host.launch();
        // With every item failing, the player goes back to MainActivity with cmd pls_error and
        // removes the cached playlist and songs list.
        assertTrue(until(() -> top(MainActivity.class) && "pls_error".equals(host.top().getIntent().getStringExtra("cmd"))));
        assertFalse(cached("playlist.json").exists());
        assertFalse(cached("songs.json").exists());
        // Once the countdown asks again: every item expired or for another weekday goes the same way.
        int otherDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        playlist(IMAGE + ", \"expires\": \"1000\"}", NEWS + ", \"expires_sweek\": \"" + otherDay + "\"}");
        // Remembers this MainActivity so that the next wait needs a new one, started when the
        // countdown asks again.
        Activity first = host.top();
        assertTrue(until(() -> host.top() != first && top(MainActivity.class) && "pls_error".equals(host.top().getIntent().getStringExtra("cmd"))));
        assertFalse(cached("playlist.json").exists());
    }

    @Test
    public void aVideoMovesOnWhenItEndsAndOneThatFailsCountsAsAnError() throws Exception {
        byte[] clip = Files.readAllBytes(new File(content, "files/clip.mp4").toPath());
        // A 4000-byte file holding only the first 200 bytes of a real clip, followed by zeros, so
        // it cannot play.
        byte[] broken = new byte[4000];
        System.arraycopy(clip, 0, broken, 0, 200);
        Files.write(new File(content, "files/broken.mp4").toPath(), broken);
        // As the code counts it: by the key of the item that the player moved on to.
        playlist(VIDEO + "}", VIDEO.replace("\"3\"", "\"4\"").replace("clip", "broken") + "}", IMAGE + ", \"key\": \"k\"}");
        startPlayer();
        // The video is read on the player's own threads, which need real time as well.
        for (int i = 0; i < 20 && player().index != 3; i++) {
            Thread.sleep(100);
            host.step(1000);
        }
        assertEquals(3, player().index);
        // Index 3 means both videos were passed, and only the broken one counts as an error.
        assertEquals(1, player().errorCount);
    }

    @Test
    public void serviceMessagesReachThePlayer() throws Exception {
        startPlayer();
        PlayerActivity player = player();
        // Each message goes through the real broadcast path: a reporty result is appended to
        // reportLog, and a download error sets needsPing.
        send(new Intent().putExtra("result", "reporty").putExtra("reporty", "[{\"mid\":\"77\"}]"));
        assertTrue(player.reportLog.toString().contains("{\"mid\":\"77\"}"));
        send(new Intent().putExtra("download_status", "error"));
        assertTrue(player.needsPing);
        // Rewrites the cached info.json before the finish message so the values then read from it
        // are distinct from the original ones.
        Files.write(new File(Cache.dataDir + "modules/info.json").toPath(), "{\"pid_cli\":\"new\",\"pid_songs\":\"songs2\",\"count\":\"3\"}".getBytes());
        send(new Intent().putExtra("download_status", "finish"));
        assertTrue(player.playlistUpdated);
        assertEquals("new", player.lastPidClient);
        assertEquals("songs2", player.pidSongs);
        // A login result leaves the player for ConfigActivity.
        send(new Intent().putExtra("result", "login"));
        assertTrue(until(() -> top(ConfigActivity.class)));
    }

    @Test
    public void closeLeavesThePlayerAndStartsTheServiceAgain() throws Exception {
        startPlayer();
        // After close the top screen is MainActivity at once, and the service start later brings
        // the player back.
        send(new Intent().putExtra("result", "close"));
        assertTrue(top(MainActivity.class));
        assertTrue(until(() -> top(PlayerActivity.class)));
    }

    @Test
    public void leavingStopsThePlayersAndTheReceiverAndUnbinds() throws Exception {
        startPlayer();
        PlayerActivity player = player();
        // Pausing the last activity is enough for the player to finish itself. The next step
        // destroys it, which must release the static mediaPlayer, drop the player's receiver and
        // unbind its connection.
        host.activities.get(host.activities.size() - 1).pause();
        assertTrue(player.isFinishing());
        host.step(0);
        assertTrue(player.isDestroyed());
        assertTrue(PlayerActivity.mediaPlayer.isReleased());
        assertFalse(host.registeredReceivers().contains(player.receiver));
        assertTrue(host.shadowApp.getUnboundServiceConnections().contains(player.connection));
    }
}
