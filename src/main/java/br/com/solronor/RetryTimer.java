package br.com.solronor;

import util.AppLog;

import android.os.CountDownTimer;

public final class RetryTimer extends CountDownTimer
{
    public final DownloadPackHandler handler;
    public int remaining = 10;

    public RetryTimer(DownloadPackHandler downloadpackhandler)
    {
        super(12000L, 1000L);
        handler = downloadpackhandler;
    }

    @Override
    public final void onFinish()
    {
        AttractiveService.client.post(AppLog.defaultServerUrl(), AppLog.createParams(), handler.attractiveService.downloadHandler);
    }

    @Override
    public final void onTick(long l)
    {
        if(remaining <= 0)
        {
            handler.attractiveService.sendMsg(new StringBuilder("Conectando-se ao servidor[").append(handler.attractiveService.retryCount + 1).append("]...").toString());
        } else
        {
            handler.attractiveService.sendMsg(new StringBuilder("Falha na conexão... Tentando novamente em ").append(remaining).append(" segundos").toString());
        }
        remaining = remaining - 1;
    }
}
