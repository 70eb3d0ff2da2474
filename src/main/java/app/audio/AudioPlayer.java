/*
 * Plays a looping music playlist listed in the cached songs.json, with short volume fades on pause
 * and play. loadPlaylist builds the ExoPlayer queue from local files and deletes other cached song
 * files, while initPlayer and release create and drop the one player. The listener callbacks
 * rebuild or advance the player on end, on error or when a reload is pending. After any load the
 * player is prepared but held paused at volume 0, so a later play() fades in.
 */
package app.audio;

import util.AppLog;
import util.ErrorReporter;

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

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;

public final class AudioPlayer implements AudioPlayerListener {
    public Context context;

    public Handler handler;

    public ExoPlayer player;

    /**
     * Set by restartPlaylist when the player is busy and consumed on the next track change, which
     * reloads the playlist into the same player.
     */
    public boolean reloadPending;

    public final Timer fadeTimer;
    public boolean paused;
    public float volume;


    @Override
    public void onTrackChanged() {
        // A deferred restart reloads without releasing: stop clears playback, then loadPlaylist
        // replaces the items on this player.
        if (this.reloadPending) {
            this.reloadPending = false;
            this.player.stop();
            loadPlaylist();
        } else {
            AppLog.log("AudioPlayer: " + (player.getCurrentMediaItemIndex() + 1) + "/" + player.getMediaItemCount());
        }
    }

    @Override
    public void onComplete() {
        AppLog.log("AudioPlayer: Concluído");
        // Playback reached STATE_ENDED; the listener was built with releaseOnEnd false, so the
        // player is released here and a fresh one is loaded.
        release();
        initPlayer();
        loadPlaylist();
    }

    @Override
    public void onError(Exception ex) {
        AppLog.log("AudioPlayer Error: " + ex.getMessage());
        try {
            // Skips the failing item, moving to the next one if there is one and otherwise back to
            // the start of the first; for example an error on item 3 of 5 moves to item 4's
            // default position.
            if (this.player.hasNextMediaItem()) {
                int index = this.player.getNextMediaItemIndex();
                if(index != C.INDEX_UNSET)
                    this.player.seekToDefaultPosition(index);
            } else {
                this.player.seekTo(0, 0);
            }
            // The player is prepared again but left paused at volume 0, so play() must be called
            // to resume with a fade-in.
            this.player.prepare();
            this.player.setPlayWhenReady(false);
            this.volume = 0.0f;
            this.paused = true;
        } catch (Exception retryError) {
            AppLog.log("AudioPlayer Error: Erro ao preparar musica após erro. " + retryError.getMessage());
            retryError.printStackTrace();
            // If recovery itself throws, the player is discarded and rebuilt from songs.json.
            release();
            initPlayer();
            loadPlaylist();
        }
    }

    public void initPlayer() {
        this.reloadPending = false;
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context);
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build();
        // The true argument lets ExoPlayer handle audio focus for media playback.
        builder.setAudioAttributes(attributes, true);
        ExoPlayer newPlayer = builder.build();
        this.player = newPlayer;
        // The three-argument constructor leaves releaseOnEnd false, so this class, not the
        // listener, releases the player.
        newPlayer.addListener(new PlayerEventListener(this, newPlayer, false));
        AppLog.log("AudioPlayer: iniciado");
    }

    public AudioPlayer(Context context) {
        this.paused = false;
        this.volume = 1.0f;
        // Bound to the calling thread's looper, so the constructor must run on a thread that has
        // one, and every fade step runs there.
        this.handler = new Handler(Looper.myLooper());
        this.fadeTimer = new Timer(true);
        this.context = context;
        initPlayer();
    }

    /**
     * True after release, including when loadPlaylist found no songs.
     */
    public boolean isReleased() {
        return this.player == null;
    }

    /**
     * Fade-out lowers volume by 0.1 every 100 ms, so from 1.0 it takes about 1 s. paused is only
     * set once volume reaches 0. A fade-in still under way is stopped first.
     */
    public void pause() {
        if (this.player != null && !this.paused) {
            AppLog.log("AudioPlayer: Pause " + (this.player.getCurrentMediaItemIndex() + 1) + "/" + this.player.getMediaItemCount());
            this.handler.removeCallbacksAndMessages(null);
            this.handler.post(new Runnable() {
                public final void run() {
                    volume = volume - 0.1f;
                    player.setVolume(volume);
                    // Clamped to 0 because repeated 0.1 float steps need not land exactly on 0.
                    if (volume <= 0.0f) {
                        volume = 0.0f;
                        player.setPlayWhenReady(false);
                        fadeTimer.cancel();
                        paused = true;
                        return;
                    }
                    handler.postDelayed(this, 100);
                }
            });
        }
    }

    public void play() {
        // Acts only when paused. It starts playback at once and raises volume from its current
        // value by 0.1 every 100 ms, so from 0 it reaches 1.0 in about ten steps.
        if (this.player != null && this.paused) {
            AppLog.log("AudioPlayer: Play " + (this.player.getCurrentMediaItemIndex() + 1) + "/" + this.player.getMediaItemCount());
            this.player.setPlayWhenReady(true);
            this.paused = false;
            this.handler.post(new Runnable() {
                public final void run() {
                    volume = volume + 0.1f;
                    player.setVolume(volume);
                    if (volume >= 1.0f) {
                        volume = 1.0f;
                        fadeTimer.cancel();
                        return;
                    }
                    handler.postDelayed(this, 100);
                }
            });
        }
    }

    public void release() {
        ExoPlayer current = this.player;
        if (current != null) {
            // A fade still under way would reach the released player.
            this.handler.removeCallbacksAndMessages(null);
            // Stopped before release, and player is then nulled so isReleased and the null checks
            // in pause and play see it as gone.
            current.stop();
            this.player.release();
            this.player = null;
            AppLog.log("AudioPlayer: Finalizado");
        }
    }

    /**
     * If either check says the player is busy, the reload waits for the next track change.
     * Otherwise the current player is released and a new one is built and loaded now.
     */
    public void restartPlaylist() {
        boolean mustReload = false;

        Player current = this.player;
        if (current != null) {
            if (current.isPlaying()) {
                mustReload = true;
            } else {
                if (this.player.isLoading()) {
                    mustReload = true;
                }
            }
        }

        if (mustReload) {
            this.reloadPending = true;
        } else {
            release();
            initPlayer();
            loadPlaylist();
        }
    }

    public void loadPlaylist() {
        AppLog.log("AudioPlayer: Carregando playlist");
        HashSet<String> uriSet = new HashSet<>();
        ArrayList<MediaItem> playlist = new ArrayList<>();
        try {
            // songs.json is expected to hold a JSON array of URL strings; a missing or empty file
            // gives an empty playlist.
            String songsJsonFile = Cache.readRootFile("songs.json");
            if (songsJsonFile != null && !songsJsonFile.isEmpty()) {
                JSONArray songsArray = new JSONArray(songsJsonFile);
                if (songsArray.length() > 0) {
                    int count = 0;
                    for (int index = 0; index < songsArray.length(); index++) {
                        String url = songsArray.getString(index);
                        // Each URL is unescaped and mapped to a local path. A null result leaves
                        // that entry out, so the playlist can be shorter than the array.
                        String localUrl = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(url));
                        if (localUrl != null) {
                            count++;
                            MediaItem.Builder itemBuilder = new MediaItem.Builder();
                            itemBuilder.setUri(Uri.parse(localUrl));
                            MediaItem item = itemBuilder.build();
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
                            // Deletes each plain file in the songs folder whose absolute path is
                            // not among the resolved paths, which matches only if resolveLocalPath
                            // returns paths in that form. This step is reached only when the array
                            // has entries.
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
            // A read or parse error keeps any items added before it, and the cleanup may not have
            // run.
            ErrorReporter.report(e, new StringBuilder("AudioPlayer: Erro ao carregado playlist: "));
        }
        if (playlist.size() <= 0) {
            AppLog.log("AudioPlayer: Não há nenhuma música para ser executada");
            playlist = null;
        }
        if (playlist != null) {
            this.player.setMediaItems(playlist);
            this.player.setRepeatMode(Player.REPEAT_MODE_ALL);
            this.player.prepare();
            this.player.setPlayWhenReady(false);
            this.paused = true;
            this.volume = 0.0f;
            return;
        }
        // No playable song: the player is released and left null, so later play and pause calls do
        // nothing.
        release();
    }
}
