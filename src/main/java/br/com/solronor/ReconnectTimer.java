/*
 * Waits one minute after repeated failures with no cached playlist, then shows a connecting
 * message and posts the pack request again; its single tick does nothing.
 */
package br.com.solronor;

import util.AppLog;

import android.os.CountDownTimer;

public final class ReconnectTimer extends CountDownTimer
{
    public final DownloadPackHandler handler;

    public ReconnectTimer(DownloadPackHandler downloadpackhandler)
    {
        super(60000L, 60000L);
        handler = downloadpackhandler;
    }

    @Override
    public final void onFinish()
    {
        handler.attractiveService.sendMsg("Conectando-se ao servidor...");
        AttractiveService.client.post(AppLog.defaultServerUrl(), AppLog.createParams(), handler.attractiveService.downloadHandler);
    }

    @Override
    public final void onTick(long l)
    {
    }
}
