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
        handler.attractiveService.showStatus("Conectando-se ao servidor...");
        AttractiveService.client.post("http://signage.example/service/", AppLog.requestParams(), handler.attractiveService.downloadPackHandler);
    }

    @Override
    public final void onTick(long l)
    {
    }
}
