/*
 * Shows video through one ExoPlayer shared by every instance, with no on-screen controls. Each new
 * view releases the previous player, builds another and attaches a listener that releases it on
 * end or error and reports to the hosting context. setVideoPath then plays one URL at a time.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Collections;

public final class VideoPlayerView extends PlayerView {
    /**
     * Static, so each new view releases and replaces the shared player, and setVideoPath and
     * setVolume act on the latest one.
     */
    public static ExoPlayer player;

    public VideoPlayerView(Context context) {
        super(context);
        try {
            ExoPlayer.Builder builder = new ExoPlayer.Builder(context.getApplicationContext());
            if (player != null) {
                player.release();
            }
            player = builder.build();
            setPlayer(player);
            // The context must implement AudioPlayerListener; if this cast fails, the catch below
            // finds it is not one and reports nothing.
            player.addListener(new PlayerEventListener((AudioPlayerListener) context, player));
            setUseController(false);
        } catch (Exception error) {
            if (context instanceof AudioPlayerListener) {
                ((AudioPlayerListener) context).onError(error);
            }
        }
    }

    public void setVideoPath(String url) {
        ExoPlayer current = player;
        // False only while player is null.
        if (current instanceof Player) {
            MediaItem.Builder itemBuilder = new MediaItem.Builder();
            itemBuilder.setUri(url == null ? null : Uri.parse(url));
            MediaItem mediaItem = itemBuilder.build();

            // Replaces any queued item with this one, and playback starts as soon as it is ready.
            current.setMediaItems(Collections.singletonList(mediaItem));
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }
}
