/*
 * Adapts ExoPlayer's Player.Listener to AudioPlayerListener: item transitions become
 * onTrackChanged, reaching STATE_ENDED becomes onComplete, and errors that leave the player ended
 * or idle become onError. When releaseOnEnd is set, the listener releases the player itself before
 * notifying on end or error. All other player events are ignored.
 */
package app.audio;

import java.util.List;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.video.VideoSize;

public final class PlayerEventListener
        implements Player.Listener {
    public AudioPlayerListener listener;
    public Player player;
    /**
     * When true, the listener releases the player before calling onComplete or onError, and the
     * owner must not use that player again.
     */
    public boolean releaseOnEnd;

    /**
     * Two-argument form, used by VideoPlayerView: the listener releases the player on end or
     * error.
     */
    public PlayerEventListener(AudioPlayerListener audioPlayerListener, Player p) {
        listener = audioPlayerListener;
        player = p;
        releaseOnEnd = true;
    }

    /**
     * Three-argument form, used by AudioPlayer: releaseOnEnd is false, so the caller keeps
     * ownership and releases the player itself.
     */
    public PlayerEventListener(AudioPlayerListener audioPlayerListener, Player p, boolean r) {
        listener = audioPlayerListener;
        player = p;
        releaseOnEnd = false;
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public final void onMetadata(Metadata metadata) {

    }

    @Override
    public final void onCues(List cues) {

    }

    @Override
    public final void onVolumeChanged(float volume) {

    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Only the ended state is forwarded; buffering, ready and idle changes are ignored.
        if (state == Player.STATE_ENDED) {
            if (releaseOnEnd)
                player.release();

            // Called after any release, so when releaseOnEnd is true the handler sees a player
            // that is already released.
            listener.onComplete();
        }
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public final void onRenderedFirstFrame() {

    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {

    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // Fires on every item change, whether automatic or from a seek, and AudioPlayer uses it to
        // run a pending reload.
        listener.onTrackChanged();
    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands commands) {

    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public final void onCues(CueGroup cueGroup) {

    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {

    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Errors are forwarded only once the player has stopped in the ended or idle state; an
        // error reported in any other state is dropped here.
        if(player.getPlaybackState() == Player.STATE_ENDED || player.getPlaybackState() == Player.STATE_IDLE) {
            if(releaseOnEnd)
                player.release();

            listener.onError(error);
        }
    }
}
