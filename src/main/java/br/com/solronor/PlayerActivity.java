/*
 * Runs a fullscreen signage loop over a JSON playlist read from the cache. NextRunnable, posted on
 * playerHandler through scheduleNext, shows one item per run with ViewBuilder, records a report
 * entry and reposts itself after the item's duration; expired, uncached or failed items are
 * skipped at once. PlayerReceiver takes broadcasts from AttractiveService: it sets the static
 * command that the next run acts on, and download states that decide when NextRunnable swaps in a
 * reloaded playlist. PingTimer sends the report log to the service every five minutes. goToMain
 * and openConfig stop the timer, drop the receiver and leave the activity.
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioPlayer;
import app.audio.AudioPlayerListener;
import app.audio.VideoPlayerView;
import app.cache.Cache;
import app.cache.FullscreenActivity;
import app.cache.ServerClock;
import app.cache.ViewBuilder;

import com.google.android.exoplayer2.Player;

import report.ReportLog;

public class PlayerActivity extends FullscreenActivity implements AudioPlayerListener {
    public static boolean active;

    /**
     * One step of the playback loop; each run either posts the next run through scheduleNext or
     * leaves the activity, so at most one run is pending at a time.
     */
    public class NextRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Commands from PlayerReceiver are handled here, on the handler thread, so a login
                // or stop takes effect only at the next item boundary; unknown commands are
                // discarded.
                if (PlayerActivity.command != null) {
                    if (PlayerActivity.command.equals("login")) {
                        PlayerActivity.command = null;
                        PlayerActivity.openConfig(PlayerActivity.this);
                        return;
                    } else if (PlayerActivity.command.equals("fim")) {
                        PlayerActivity.command = null;
                        PlayerActivity.this.goToMain(null);
                        return;
                    } else {
                        PlayerActivity.command = null;
                    }
                }
                // Wrapping past the end counts a finished pass in cycleCount, which gates the
                // playlist swap below and is reset after it.
                if (PlayerActivity.this.index >= PlayerActivity.this.playlist.length()) {
                    PlayerActivity.this.index = 0;
                    PlayerActivity.this.cycleCount++;
                }
                // An empty playlist lands here on its first run: index 0 wraps to 0, and
                // errorCount 0 >= length 0 sends the user to main with pls_error.
                if (PlayerActivity.this.errorCount >= PlayerActivity.this.playlist.length()) {
                    AppLog.log("Não há nenhuma mídia para ser exibida!");
                    PlayerActivity.this.goToMain("pls_error");
                    return;
                }
                // After a wrap, index 0 is below any nonzero errorCount, so failures are counted
                // per pass; the all-failed check above runs first, so a pass where every item
                // failed still reaches it.
                if (PlayerActivity.this.index < PlayerActivity.this.errorCount) {
                    PlayerActivity.this.errorCount = 0;
                }
                // The wrap above keeps index in range, so this only catches an explicit null
                // entry, which ends playback.
                if (PlayerActivity.this.playlist.isNull(PlayerActivity.this.index)) {
                    PlayerActivity.this.goToMain(null);
                    return;
                }
                JSONObject item = PlayerActivity.this.playlist.getJSONObject(PlayerActivity.this.index);
                long expires;
                // expires and expires_end are Unix seconds, compared below against milliseconds
                // divided by 1000; 0 means no limit.
                try {
                    if (!item.isNull("expires")) {
                        expires = item.getLong("expires");
                    } else {
                        expires = !item.isNull("expires_end") ? item.getLong("expires_end") : 0;
                    }
                    // Read on every run, so playback past midnight takes the new weekday.
                    PlayerActivity.weekDay = PlayerActivity.serverClock.formatDate("week", null);
                    // Items limited to certain weekdays count as expired on other days
                    if (PlayerActivity.weekDay != null && !item.isNull("expires_sweek") && ("," + item.getString("expires_sweek") + ",").indexOf("," + PlayerActivity.weekDay + ",") == -1) {
                        // A timestamp of 1 second lies in the past for any clock, so the check
                        // below marks the item expired.
                        expires = 1;
                    }
                } catch (Exception e) {
                    // A malformed expiry field is treated as no expiry rather than as an error.
                    expires = 0;
                }
                // The later of the device clock and the server clock is used; a server time behind
                // the device time is ignored.
                Long now = Long.valueOf(System.currentTimeMillis());
                try {
                    Long serverTime = Long.valueOf(PlayerActivity.serverClock.currentTime());
                    if (serverTime.longValue() >= now.longValue()) {
                        now = serverTime;
                    }
                } catch (Exception e) {
                    AppLog.log("ERROR HoraCerta(expires): " + e.getMessage());
                    e.printStackTrace();
                }
                // Expired items take the skip path below: not an error, but a skip.
                boolean expired = expires > 0 && ((int) (now.longValue() / 1000)) >= expires;
                String module = item.getString("module");
                ViewBuilder viewBuilder = new ViewBuilder(PlayerActivity.this, PlayerActivity.this.rootLayout);
                boolean failed;
                // The third condition checks expires again against the device clock alone; an item
                // with only expires_end passes it. Expired or uncached items leave failed false
                // and are skipped without counting an error.
                if (!expired && Cache.hasModule(module) && (item.isNull("expires") || ((int) (System.currentTimeMillis() / 1000)) < item.getLong("expires"))) {
                    failed = !viewBuilder.buildViews(module, item);
                    if (!failed) {
                        // Any successful show clears the skip streak, so the cache wipe below
                        // needs a full playlist length of consecutive skips.
                        if (PlayerActivity.this.skipCount > 0) {
                            PlayerActivity.this.skipCount = 0;
                        }
                        String mute;
                        try {
                            // index has not been advanced yet, so this reads the item being shown;
                            // mudo equal to "1" means muted, and anything else, including a
                            // missing field, means sound on.
                            JSONObject current = PlayerActivity.this.currentItem();
                            mute = current.isNull("mudo") ? "" : current.getString("mudo");
                        } catch (Exception e) {
                            mute = "";
                        }
                        boolean soundOn = !mute.equals("1");
                        boolean isVideo;
                        // Only these four module names count as video for audio control, duration
                        // and scheduling.
                        if (module.equalsIgnoreCase("attractive_video") || module.equalsIgnoreCase("attractive_groupvideo") || module.equalsIgnoreCase("default_video") || module.equalsIgnoreCase("default_groupvideo")) {
                            isVideo = true;
                        } else {
                            isVideo = false;
                        }
                        // Background audio pauses only for muted videos; images and videos with
                        // sound resume it.
                        if (!PlayerActivity.mediaPlayer.isReleased()) {
                            if (isVideo && !soundOn) {
                                PlayerActivity.mediaPlayer.pause();
                            } else {
                                PlayerActivity.mediaPlayer.play();
                            }
                        }
                        PlayerActivity.this.enterFullscreen();
                        // Items without a usable integer duration are shown for 20 seconds.
                        int duration = 20000;
                        try {
                            duration = item.getInt("duration") * 1000;
                        } catch (Exception e) {
                        }
                        // A measured video length over one second replaces the item's duration;
                        // for example 45500 ms gives 45500, while 800 ms keeps the playlist value.
                        if (isVideo) {
                            long videoDuration = viewBuilder.videoDuration;
                            long validDuration = videoDuration > 1000 ? videoDuration : 0;
                            if (((int) validDuration) > 0) {
                                if (validDuration > 1000) {
                                    videoDuration = validDuration;
                                }
                                duration = (int) videoDuration;
                            }
                        }
                        Calendar calendar = Calendar.getInstance();
                        // Calendar is lenient, so the seconds roll over into minutes and hours:
                        // 95000 ms gives 95 s, printed as 00:01:35.
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, duration / 1000);
                        String durationText = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
                        // The position is zero-padded to the digit count of the playlist length,
                        // so item 7 of 120 logs as [007/120].
                        AppLog.log(PlayerActivity.serverClock.formatDate("datetime", null) + " [" + String.format("%0" + String.valueOf(PlayerActivity.this.playlist.length()).length() + "d", PlayerActivity.this.index + 1) + "/" + PlayerActivity.this.playlist.length() + "] " + durationText + ": " + module);
                        if (isVideo) {
                            // Writing the measured length back into the playlist entry makes the
                            // report below record the real video duration.
                            item.put("duration", duration / 1000);
                        }
                        JSONObject report = new JSONObject();
                        report.put("time", System.currentTimeMillis());
                        report.put("mid", item.getString("mid"));
                        report.put("duration", item.optString("duration", String.valueOf(duration / 1000)));
                        PlayerActivity.this.reportLog.add(report);
                        PlayerActivity.this.index++;
                        PlayerActivity.this.playedCount++;
                        // playedCount is kept no larger than count and index; after a wrap, index
                        // becomes 1 and playedCount restarts at 1.
                        if (PlayerActivity.this.playedCount > PlayerActivity.this.count || PlayerActivity.this.playedCount > PlayerActivity.this.index) {
                            PlayerActivity.this.playedCount = 1;
                        }
                        // Videos get 30 extra seconds before the next run; onComplete and onError
                        // can post it sooner.
                        PlayerActivity.this.scheduleNext(isVideo ? duration + 30000 : duration);
                        boolean updated = PlayerActivity.this.playlistUpdated;
                        // Shown time only accumulates while no downloaded playlist is waiting to
                        // be swapped in.
                        if (!updated) {
                            PlayerActivity.this.elapsedSeconds = PlayerActivity.this.elapsedSeconds + (duration / 1000);
                        }
                        // After 30 minutes without a playlist update, the next ping is flagged
                        if (!updated && PlayerActivity.this.elapsedSeconds >= 1800) {
                            PlayerActivity.this.needsPing = true;
                            PlayerActivity.this.elapsedSeconds = 0;
                            // The next run is already scheduled above, so returning early only
                            // skips the swap logic.
                            return;
                        }
                        // A finished download is swapped in at once at the end of the list;
                        // mid-list it waits while no new pid_cli is known, while pid_cli matches
                        // the loaded one, or during the first pass until count items have played.
                        if (updated) {
                            if (PlayerActivity.this.index < PlayerActivity.this.playlist.length()) {
                                if (PlayerActivity.this.lastPidClient.isEmpty()) {
                                    return;
                                }
                                if (PlayerActivity.this.pidClient.equals(PlayerActivity.this.lastPidClient)) {
                                    return;
                                }
                                if (PlayerActivity.this.cycleCount <= 1 && PlayerActivity.this.playedCount < PlayerActivity.this.count) {
                                    return;
                                }
                            }
                            // The flag is cleared before reloading so a later finish broadcast can
                            // arm another swap; index 0 makes the next run start the new list from
                            // the top.
                            PlayerActivity.this.playlistUpdated = false;
                            PlayerActivity.this.reloadPlaylist();
                            PlayerActivity.this.index = 0;
                            PlayerActivity.this.errorCount = 0;
                            PlayerActivity.this.cycleCount = 0;
                        }
                        return;
                    }
                } else {
                    failed = false;
                }
                // Only a failed build counts as an error; expired and uncached items are plain
                // skips.
                if (failed) {
                    PlayerActivity.this.errorCount++;
                    AppLog.log("Erro ao exibir mídia: " + PlayerActivity.this.errorCount + " de " + PlayerActivity.this.playlist.length() + " item(s)");
                }
                PlayerActivity.this.index++;
                PlayerActivity.this.skipCount++;
                // For example, a four-item list whose items are all expired skips four times, then
                // deletes the cached playlist.json and songs.json and returns to main with
                // pls_error.
                if (PlayerActivity.this.skipCount >= PlayerActivity.this.playlist.length()) {
                    File playlistFile = new File(Cache.dataDir + "playlist.json");
                    if (playlistFile.exists()) {
                        boolean deleted = playlistFile.delete();
                        AppLog.log("Arquivo:\"playlist.json\" " + (deleted ? "excluido!" : "impossível excluir!"));
                    }
                    File songsFile = new File(Cache.dataDir + "songs.json");
                    if (songsFile.exists()) {
                        boolean deleted = songsFile.delete();
                        AppLog.log("Arquivo:\"songs.json\" " + (deleted ? "excluido!" : "impossível excluir!"));
                    }
                    PlayerActivity.this.goToMain("pls_error");
                    return;
                }
                // A skipped item hands over to the next one with no delay.
                PlayerActivity.this.scheduleNext(0);
            } catch (Exception e) {
                // Any other exception, such as a missing module or mid field, ends playback and
                // returns to main.
                ErrorReporter.report(e, new StringBuilder("ERROR Thread Next: "));
                PlayerActivity.this.goToMain(null);
            }
        }
    }

    /**
     * Dispatches on the result extra of broadcasts matching the ATTRACTIVE_PLAYER_RECEIVER filter
     * registered in onCreate; a missing result is read as empty and falls through to the
     * download_status check.
     */
    public final class PlayerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String result = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
            // close leaves the player at once and asks the service to start again.
            if (result.equals("close")) {
                PlayerActivity.this.goToMain(null);
                try {
                    AppLog.log("Pronto pra continuar...");
                    Intent startIntent = new Intent("ATTRACTIVE_SERVICE", null, PlayerActivity.this, AttractiveService.class);
                    startIntent.putExtra("cmd", "start");
                    PlayerActivity.this.startService(startIntent);
                } catch (Exception e) {
                    ErrorReporter.report(e, new StringBuilder("Erro ao enviar start pelo Player: "));
                }
            } else if (result.equals("login")) {
                PlayerActivity.command = "login";
            } else if (result.equals("reporty")) {
                try {
                    // Reports sent back by the service are added to the local log; a missing or
                    // malformed reporty extra is ignored.
                    JSONArray reports = new JSONArray(intent.hasExtra("reporty") ? intent.getStringExtra("reporty") : "");
                    PlayerActivity.this.reportLog.addAll(reports);
                } catch (Exception e) {
                }
            } else if (result.equals("restart") || result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all") || result.equals("reset") || result.equals("stop")) {
                // All six of these results end playback through the fim command; the three clean
                // results also forward a forced clear to the service first.
                if (result.equals("clean_modules") || result.equals("clean_playlist") || result.equals("clean_all")) {
                    PlayerActivity.this.clearCachePlaylist(result, true);
                }
                PlayerActivity.command = "fim";
            } else if (intent.hasExtra("download_status")) {
                PlayerActivity.this.downloadStatus = intent.getStringExtra("download_status");
                AppLog.log("download status: " + PlayerActivity.this.downloadStatus);
                if (!PlayerActivity.this.downloadStatus.isEmpty()) {
                    // finish arms the playlist swap and records the new pid_cli; empty only
                    // refreshes the songs check. A changed pid_songs restarts the audio playlist
                    // unless the player was released.
                    boolean finished = PlayerActivity.this.downloadStatus.equals("finish");
                    if (finished || PlayerActivity.this.downloadStatus.equals("empty")) {
                        if (finished) {
                            PlayerActivity.this.playlistUpdated = true;
                        }
                        try {
                            String modulesInfo = Cache.readModulesInfo();
                            if (modulesInfo != null && !modulesInfo.isEmpty()) {
                                JSONObject info = new JSONObject(modulesInfo);
                                if (finished) {
                                    PlayerActivity.this.lastPidClient = info.has("pid_cli") ? info.getString("pid_cli") : "";
                                }
                                String songs = info.has("pid_songs") ? info.getString("pid_songs") : "";
                                if (!songs.isEmpty() && !PlayerActivity.this.pidSongs.equals(songs) && !PlayerActivity.mediaPlayer.isReleased()) {
                                    PlayerActivity.mediaPlayer.restartPlaylist();
                                    PlayerActivity.this.pidSongs = songs;
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (PlayerActivity.this.downloadStatus.equals("error")) {
                        // After a download error, the next ping sends an empty report and resets
                        // elapsedSeconds.
                        PlayerActivity.this.needsPing = true;
                    }
                }
            }
        }
    }

    // Pings the service every 5 minutes; restarts itself after 5 hours
    private class PingTimer extends CountDownTimer {
        public PingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            try {
                // The first tick is skipped
                if (!PlayerActivity.this.firstTick) {
                    PlayerActivity.this.firstTick = true;
                    return;
                }
                // The service call runs on a separate thread named Ping, and no ping is sent while
                // a download is in process.
                new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        if (!PlayerActivity.this.downloadStatus.equals("process")) {
                            try {
                                Intent intent = new Intent("ATTRACTIVE_SERVICE", null, PlayerActivity.this, AttractiveService.class);
                                intent.putExtra("cmd", "download_ping");
                                intent.putExtra("reporty", !PlayerActivity.this.downloadStatus.equals("process") && PlayerActivity.this.needsPing ? "" : PlayerActivity.this.reportLog.toString());
                                if (PlayerActivity.this.needsPing) {
                                    PlayerActivity.this.needsPing = false;
                                    PlayerActivity.this.elapsedSeconds = 0;
                                }
                                PlayerActivity.this.startService(intent);
                            } catch (Exception e) {
                                ErrorReporter.report(e, new StringBuilder("ERROR updatePlaylistAndPing: "));
                            }
                        }
                    }
                }, "Ping").start();
            } catch (Exception e) {
                AppLog.log("ERROR PING(" + e.getCause() + "): " + e.getMessage());
            }
        }

        @Override
        public final void onFinish() {
            // Restarting the timer keeps pinging indefinitely until it is cancelled.
            start();
        }
    }

    @Override
    public final void onTrackChanged() {
    }

    @Override
    public final void onComplete() {
        scheduleNext(0);
    }

    @Override
    public final void onError(Exception exc) {
        AppLog.log("onError: " + exc.getMessage());
        boolean hasKey = true;
        try {
            JSONObject currentItem = currentItem();
            if (currentItem == null || !currentItem.has("key")) {
                hasKey = false;
            }
            if (!(hasKey ? currentItem.getString("key") : "").equals("")) {
                this.errorCount++;
                AppLog.log("Erro ao exibir vídeo: " + this.errorCount + " de " + this.playlist.length() + " item(s)");
            }
        } catch (Exception e) {
        }
        scheduleNext(0);
    }

    /**
     * Bound to the looper of the thread that first loads this class; every NextRunnable run and
     * the teardown in onDestroy go through it.
     */
    public static Handler playerHandler = new Handler(Looper.myLooper());
    /**
     * Static and replaced in each onCreate; NextRunnable, the receiver and reloadPlaylist all
     * reach the player through this field.
     */
    public static AudioPlayer mediaPlayer;
    public static String command = null;
    public static ServerClock serverClock;
    public static String weekDay = null;
    public PlayerConnection connection = new PlayerConnection();
    /**
     * Read from the modules info count field; it caps playedCount and gates the mid-list playlist
     * swap.
     */
    public int count = 0;
    public int cycleCount = 0;
    public int elapsedSeconds = 0;
    public int errorCount = 0;
    public boolean firstTick = false;
    public String lastPidClient = "";
    public boolean needsPing = false;
    public NextRunnable nextRunnable = new NextRunnable();
    public int playedCount = 0;
    /**
     * A five-hour timer ticking every five minutes (300000 ms).
     */
    public PingTimer pingTimer = new PingTimer(18000000, 300000);
    /**
     * Last download state from the service; process suppresses pings and cache clears.
     */
    public String downloadStatus = "";
    public int index = 0;
    public PlayerReceiver receiver;
    public RelativeLayout rootLayout;
    public final ReportLog reportLog = new ReportLog(1);
    public String pidClient = "";
    public String pidSongs = "";
    public JSONArray playlist;
    public boolean playlistUpdated = false;
    public boolean serviceBound;
    public int skipCount = 0;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        active = false;
        AppLog.log("onDestroy: PlayerActivity");
        // Teardown is queued on playerHandler, so it runs after any message already being handled
        // there.
        playerHandler.post(new Runnable() {

            @Override
            public final void run() {
                PlayerActivity.this.pingTimer.cancel();
                PlayerActivity.playerHandler.removeCallbacks(PlayerActivity.this.nextRunnable);
                Player player = VideoPlayerView.player;
                if (player != null) {
                    player.release();
                }
                PlayerActivity.mediaPlayer.release();
                if (PlayerActivity.this.receiver != null) {
                    PlayerActivity.this.unregisterReceiver(PlayerActivity.this.receiver);
                }
                if (PlayerActivity.this.serviceBound) {
                    PlayerActivity.this.unbindService(PlayerActivity.this.connection);
                    PlayerActivity.this.serviceBound = false;
                }
            }
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        AttractiveService.paused = true;
        finish();
    }

    /**
     * Maps the clean_* names to service commands and passes any other string unchanged;
     * reloadPlaylist's clear_cache goes through as is. Nothing is sent while a download is in
     * process.
     */
    public final void clearCachePlaylist(String str, boolean force) {
        if (!this.downloadStatus.equals("process")) {
            try {
                String cmd = null;
                Intent intent = new Intent("ATTRACTIVE_SERVICE", null, this, AttractiveService.class);
                if (str.equals("clean_playlist")) {
                    cmd = "clear_cache";
                } else if (str.equals("clean_modules")) {
                    cmd = "clear_modules";
                } else if (str.equals("clean_all")) {
                    cmd = "clear_all";
                }
                intent.putExtra("cmd", cmd != null ? cmd : str);
                intent.putExtra("force", force);
                startService(intent);
            } catch (Exception e) {
                ErrorReporter.report(e, new StringBuilder("ERROR clearCachePlaylist: "));
            }
        }
    }

    /**
     * Static so NextRunnable can call it with the activity; nulling receiver keeps goToMain and
     * onDestroy from unregistering it a second time.
     */
    public static void openConfig(PlayerActivity activity) {
        activity.pingTimer.cancel();
        try {
            if (activity.receiver != null) {
                activity.unregisterReceiver(activity.receiver);
                activity.receiver = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro login.unregisterReceiver: "));
        }
        Intent intent = new Intent(activity.getBaseContext(), ConfigActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    /**
     * Same teardown as openConfig; a non-null str such as pls_error is passed to MainActivity as
     * its cmd extra.
     */
    public final void goToMain(String str) {
        this.pingTimer.cancel();
        try {
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro fim.unregisterReceiver: "));
        }
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        if (str != null) {
            intent.putExtra("cmd", str);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Re-reads the cached playlist; a cache that is empty, unreadable or has a null first entry
     * keeps the current list. changed is true only when a previous list existed and its JSON text
     * differs.
     */
    public final void reloadPlaylist() {
        JSONArray newPlaylist = new JSONArray();
        try {
            String playlistJson = Cache.readPlaylist();
            if (playlistJson != null && !playlistJson.isEmpty()) {
                newPlaylist = new JSONArray(playlistJson);
            }
        } catch (Exception e) {
            newPlaylist = new JSONArray();
            ErrorReporter.report(e, new StringBuilder("ERROR loadUpdatedPlaylist: "));
        }
        if (!newPlaylist.isNull(0)) {
            boolean changed = this.playlist != null && !this.playlist.toString().equals(newPlaylist.toString());
            if (changed) {
                AppLog.log("Atualizando Playlist...");
            }
            this.playlist = newPlaylist;
            try {
                String modulesInfo = Cache.readModulesInfo();
                if (modulesInfo != null && !modulesInfo.isEmpty()) {
                    JSONObject info = new JSONObject(modulesInfo);
                    // pidClient and count are refreshed here, but lastPidClient is left as the
                    // receiver set it.
                    this.pidClient = info.has("pid_cli") ? info.getString("pid_cli") : "";
                    this.count = info.has("count") ? info.getInt("count") : 0;
                }
            } catch (Exception e) {
            }
            if (mediaPlayer.isReleased()) {
                mediaPlayer.restartPlaylist();
            }
            // When the service has reported a download state, a mid 0 marker report is logged, and
            // a changed list asks the service to clear its cache without force.
            if (!this.downloadStatus.isEmpty()) {
                JSONObject report = new JSONObject();
                try {
                    report.put("mid", "0");
                    report.put("duration", "0");
                    report.put("time", System.currentTimeMillis());
                    this.reportLog.add(report);
                } catch (Exception e) {
                    ErrorReporter.report(e, new StringBuilder("ERROR loadUpdatedPlaylist: "));
                }
                if (changed) {
                    clearCachePlaylist("clear_cache", false);
                }
            }
        }
    }

    /**
     * Removing before posting keeps at most one NextRunnable pending; a delay of 0 runs it on the
     * handler's next turn.
     */
    public final void scheduleNext(int delay) {
        try {
            playerHandler.removeCallbacks(this.nextRunnable);
            playerHandler.postDelayed(this.nextRunnable, delay);
        } catch (Exception e) {
            AppLog.log("ERROR 3: " + e.getMessage());
            goToMain(null);
        }
    }

    /**
     * Returns null when index is out of range, the entry is null or it is not a JSON object.
     */
    public final JSONObject currentItem() {
        try {
            if (!this.playlist.isNull(this.index)) {
                return this.playlist.getJSONObject(this.index);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.clean);
        active = true;
        AppLog.log("Tela Player=====================================================================================================");
        this.rootLayout = findViewById(R.id.full);
        serverClock = new ServerClock(getApplicationContext());
        try {
            // A mid 0 marker report is logged only when the cache held playlist text.
            String playlistJson = Cache.readPlaylist();
            if (playlistJson == null || playlistJson.isEmpty()) {
                this.playlist = new JSONArray();
            } else {
                this.playlist = new JSONArray(playlistJson);
                JSONObject report = new JSONObject();
                try {
                    report.put("mid", "0");
                    report.put("duration", "0");
                    report.put("time", System.currentTimeMillis());
                    this.reportLog.add(report);
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
            this.playlist = new JSONArray();
        }
        try {
            String modulesInfo = Cache.readModulesInfo();
            if (modulesInfo != null && !modulesInfo.isEmpty()) {
                JSONObject info = new JSONObject(modulesInfo);
                this.pidClient = info.has("pid_cli") ? info.getString("pid_cli") : "";
                // Starting lastPidClient equal to pidClient means a finished download with the
                // same pid_cli does not force a mid-list swap.
                this.lastPidClient = this.pidClient;
                this.count = info.has("count") ? info.getInt("count") : 0;
                this.pidSongs = info.has("pid_songs") ? info.getString("pid_songs") : "";
            }
        } catch (Exception e) {
        }
        // The audio player must exist before scheduleNext, since NextRunnable and the receiver
        // call it.
        mediaPlayer = new AudioPlayer(getBaseContext());
        mediaPlayer.loadPlaylist();
        IntentFilter intentFilter = new IntentFilter("ATTRACTIVE_PLAYER_RECEIVER");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.receiver = new PlayerReceiver();
        // From Android 13 on, the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, intentFilter);
        }
        this.firstTick = false;
        this.pingTimer.start();
        scheduleNext(0);
        // The binding is undone in onDestroy while serviceBound is true.
        bindService(new Intent(this, AttractiveService.class), this.connection, Context.BIND_AUTO_CREATE);
        this.serviceBound = true;
    }
}
