/*
 * Counts down five minutes (300000 ms) after a pack with no playlist, showing the seconds left
 * once a second, then starts PlaylistRetryTimer to request the pack again.
 */
package br.com.solronor;

import android.os.CountDownTimer;

public final class EmptyPlaylistTimer extends CountDownTimer
{
    public final AttractiveService attractiveService;

    public EmptyPlaylistTimer(AttractiveService attractiveservice)
    {
        super(300000L, 1000L);
        attractiveService = attractiveservice;
    }

    @Override
    public final void onFinish()
    {
        attractiveService.sendMsg("Conectando-se ao servidor...");
        (new PlaylistRetryTimer(this)).start();
    }

    @Override
    public final void onTick(long millisUntilFinished)
    {
        attractiveService.sendMsg("Playlist Vazia!\nTentaremos novamente em " + millisUntilFinished / 1000L + " segundos");
    }
}
