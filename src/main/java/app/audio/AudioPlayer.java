package app.audio;

import app.log.AppLog;
import app.log.ErrorReporter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.cache.Cache;
import app.cache.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;

import org.json.JSONArray;

import v0.e0_2;
import v0.y0_2;

/**
 * Tracks its own fade volume and paused state. The player is rebuilt after completion and after
 * failed error recovery.
 */
public final class AudioPlayer implements AudioPlayerListener {
    public Context context;

    public Handler handler;

    public y0_2 player;

    public boolean reloadPending;

    public final Timer fadeTimer;
    public boolean paused;
    public float volume;


    @Override
    public void onTrackChanged() {
        // A reload that restartPlaylist deferred happens here, at the next track change.
        if (this.reloadPending) {
            this.reloadPending = false;
            this.player.D();
            loadPlaylist();
        } else {
            // Logged position adds 1, so index 0 prints as 1 of the total.
            AppLog.log("AudioPlayer: " + (player.M() + 1) + "/" + player.X());
        }
    }

    @Override
    public void onComplete() {
        AppLog.log("AudioPlayer: Concluído");
        // Completion rebuilds the player and rereads songs.json, so playback starts over with the
        // current list.
        release();
        initPlayer();
        loadPlaylist();
    }

    @Override
    public void onError(Exception ex) {
        AppLog.log("AudioPlayer Error: " + ex.getMessage());
        try {
            // After recovery the player is left paused at volume 0, so play() fades in. If
            // recovery throws, the player is rebuilt instead.
            if (this.player.a0()) {
                v0.d exoPlayer = this.player;
                int index = exoPlayer.Y();
                if(index != -1)
                    exoPlayer.g0(index);
            } else {
                this.player.k(0, 0);
            }
            this.player.b();
            this.player.f(false);
            this.volume = 0.0f;
            this.paused = true;
        } catch (Exception retryError) {
            AppLog.log("AudioPlayer Error: Erro ao preparar musica após erro. " + retryError.getMessage());
            retryError.printStackTrace();
            release();
            initPlayer();
            loadPlaylist();
        }
    }

    public void initPlayer() {
        // Building a player clears any pending reload.
        this.reloadPending = false;
        y0_2.a_2 builder = new y0_2.a_2(this.context);
        x0.d attributes = new x0.d(2, 1);
        u2.a_2.e(!builder.t);
        builder.j = attributes;
        builder.k = true;
        u2.a_2.e(!builder.t);
        builder.t = true;
        y0_2 newPlayer = new y0_2(builder);
        this.player = newPlayer;
        // releaseOnEnd is false, so this class decides when to release after completion or errors.
        newPlayer.U(new PlayerEventListener(this, newPlayer, false));
        AppLog.log("AudioPlayer: iniciado");
    }

    public AudioPlayer(Context context) {
        this.paused = false;
        this.volume = 1.0f;
        // Fade steps are posted to the constructing thread's looper, so that thread needs one.
        this.handler = new Handler(Looper.myLooper());
        this.fadeTimer = new Timer(true);
        this.context = context;
        initPlayer();
    }

    public boolean isReleased() {
        return this.player == null;
    }

    /**
     * Fade-out lowers volume by 0.1 every 100 ms, so from 1.0 it takes about 1 s. paused is only
     * set once volume reaches 0.
     */
    public void pause() {
        if (this.player != null && !this.paused) {
            AppLog.log("AudioPlayer: Pause " + (this.player.M() + 1) + "/" + this.player.X());
            this.handler.post(new Runnable() {
                public final void run() {
                    AudioPlayer audioPlayer = AudioPlayer.this;
                    audioPlayer.volume = audioPlayer.volume - 0.1f;
                    audioPlayer.player.r0(audioPlayer.volume);
                    // Repeated 0.1 float steps need not land exactly on 0, so volume is clamped.
                    if (audioPlayer.volume <= 0.0f) {
                        audioPlayer.volume = 0.0f;
                        audioPlayer.player.f(false);
                        audioPlayer.fadeTimer.cancel();
                        audioPlayer.paused = true;
                        return;
                    }
                    audioPlayer.handler.postDelayed(this, 100);
                }
            });
        }
    }

    /**
     * paused clears at once. Volume then rises by 0.1 every 100 ms from its current value up to
     * 1.0.
     */
    public void play() {
        if (this.player != null && this.paused) {
            AppLog.log("AudioPlayer: Play " + (this.player.M() + 1) + "/" + this.player.X());
            this.player.f(true);
            this.paused = false;
            this.handler.post(new Runnable() {
                public final void run() {
                    AudioPlayer audioPlayer = AudioPlayer.this;
                    audioPlayer.volume = audioPlayer.volume + 0.1f;
                    audioPlayer.player.r0(audioPlayer.volume);
                    if (audioPlayer.volume >= 1.0f) {
                        audioPlayer.volume = 1.0f;
                        audioPlayer.fadeTimer.cancel();
                        return;
                    }
                    audioPlayer.handler.postDelayed(this, 100);
                }
            });
        }
    }

    /**
     * Does nothing once player is null, and isReleased() then returns true.
     */
    public void release() {
        y0_2 current = this.player;
        if (current != null) {
            current.D();
            this.player.a();
            this.player = null;
            AppLog.log("AudioPlayer: Finalizado");
        }
    }

    /**
     * If either check says the player is busy, the reload waits for the next track change.
     * Otherwise a new player is built and loaded now.
     */
    public void restartPlaylist() {
        boolean mustReload = false;

        v0.d current = this.player;
        if (current != null) {
            if (current.r()) {
                mustReload = true;
            } else {
                y0_2 exoPlayer = this.player;
                exoPlayer.t0();
                if (exoPlayer.d_3.D.g) {
                    mustReload = true;
                }
            }
        }

        if (mustReload) {
            this.reloadPending = true;
        } else {
            initPlayer();
            loadPlaylist();
        }
    }

    public void loadPlaylist() {
        AppLog.log("AudioPlayer: Carregando playlist");
        // Paths of listed songs are kept so that cache cleanup deletes every other file in
        // songsDir.
        HashSet<String> uriSet = new HashSet<>();
        ArrayList<e0_2> playlist = new ArrayList<>();
        try {
            String songsJsonFile = Cache.readRootFile("songs.json");
            if (songsJsonFile != null && !songsJsonFile.isEmpty()) {
                JSONArray songsArray = new JSONArray(songsJsonFile);
                if (songsArray.length() > 0) {
                    int count = 0;
                    for (int index = 0; index < songsArray.length(); index++) {
                        String url = songsArray.getString(index);
                        String localUrl = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(url));
                        // Entries without a local path are skipped, so count numbers only the kept
                        // songs.
                        if (localUrl != null) {
                            count++;
                            e0_2.c_2 itemBuilder = new e0_2.c_2();
                            itemBuilder.b = Uri.parse(localUrl);
                            e0_2 item = itemBuilder.a();
                            playlist.add(item);
                            uriSet.add(localUrl);
                            AppLog.log("AudioPlayer: " + count + " " + localUrl);
                        }
                    }
                    File songsCacheFolder = new File(Cache.songsDir);
                    File[] files = songsCacheFolder.listFiles();
                    if (files != null) {
                        AppLog.log("Iniciando limpeza de cache de músicas...");
                        for (File file : files) {
                            // The match uses the absolute path, so a cached file survives only if
                            // resolveLocalPath returned that exact form.
                            if (file.isFile() && !uriSet.contains(file.getAbsolutePath())) {
                                String fileName = file.getName();
                                if (file.delete()) {
                                    AppLog.log("Arquivo " + fileName + " excluído com sucesso!");
                                } else {
                                    AppLog.log("Arquivo " + fileName + " erro ao tentar excluí-lo!");
                                }
                            }
                        }
                        AppLog.log("...limpeza de cache de músicas finalizada");
                    }
                }
            }
        } catch (Exception e) {
            // Songs added before an error are still loaded below.
            ErrorReporter.report(e, new StringBuilder("AudioPlayer: Erro ao carregado playlist: "));
        }
        // With nothing to play, the player is released.
        if (playlist.size() <= 0) {
            AppLog.log("AudioPlayer: Não há nenhuma música para ser executada");
            playlist = null;
        }
        if (playlist != null) {
            y0_2 exoPlayer = this.player;
            exoPlayer.t0();
            exoPlayer.d_3.t0(playlist);
            // Loaded paused at volume 0, so play() fades in.
            this.player.z(2);
            this.player.b();
            this.player.f(false);
            this.paused = true;
            this.volume = 0.0f;
            return;
        }
        release();
    }
}
