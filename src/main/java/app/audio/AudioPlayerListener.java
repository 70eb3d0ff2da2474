/*
 * Callbacks a player event listener forwards for track changes, playback end and errors.
 */
package app.audio;

public interface AudioPlayerListener {
    void onTrackChanged();

    void onComplete();

    void onError(Exception exc);
}
