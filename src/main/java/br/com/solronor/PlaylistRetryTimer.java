/*
 * Waits one second after EmptyPlaylistTimer ends, then posts the default pack request with the
 * service's download handler, so the reply runs through the same success and failure paths.
 */
package br.com.solronor;

import util.AppLog;

import android.os.CountDownTimer;

public final class PlaylistRetryTimer extends CountDownTimer
{
    public final EmptyPlaylistTimer emptyPlaylistTimer;

    public PlaylistRetryTimer(EmptyPlaylistTimer emptyplaylisttimer)
    {
        super(1000L, 1000L);
        emptyPlaylistTimer = emptyplaylisttimer;
    }

    @Override
    public final void onFinish()
    {
    	AttractiveService.client.post(AppLog.defaultServerUrl(), AppLog.createParams(), emptyPlaylistTimer.attractiveService.downloadHandler);
    }

    @Override
    public final void onTick(long l)
    {
    }
}
