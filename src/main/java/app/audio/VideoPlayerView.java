package app.audio;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ui.e_2;

import java.util.Collections;

import v0.e0_2;
import v0.q0_2;
import v0.y0_2;

public final class VideoPlayerView extends e_2 {
    /**
     * Static, so each new view replaces the shared player, and setVideoPath and setVolume act on
     * the latest one.
     */
    public static y0_2 player;

    public VideoPlayerView(Context context) {
        super(context);
        try {
            y0_2.a_2 builder = new y0_2.a_2(context.getApplicationContext());
            u2.a_2.e(!builder.t);
            builder.t = true;
            player = new y0_2(builder);
            setPlayer(player);
            y0_2 current = player;
            // The context serves as the listener. releaseOnEnd is true, so the player is released
            // on end or error.
            current.U(new PlayerEventListener((AudioPlayerListener) context, current));
            setUseController(false);
        } catch (Exception error) {
            // Construction failures reach the context only if it implements the listener.
            if (context instanceof AudioPlayerListener) {
                ((AudioPlayerListener) context).onError(error);
            }
        }
    }

    public void setVideoPath(String url) {
        y0_2 current = player;
        // Does nothing while no player has been built.
        if (current instanceof q0_2) {
            e0_2.c_2 itemBuilder = new e0_2.c_2();
            // A null url yields a null URI.
            itemBuilder.b = url == null ? null : Uri.parse(url);
            e0_2 mediaItem = itemBuilder.a();

            current.getClass();
            current.o0(Collections.singletonList(mediaItem));
            player.b();
            player.f(true);
        }
    }

    public void setVolume(float volume) {
        player.r0(volume);
    }
}
