/*
 * Runs the short retry after a failed pack request: over twelve seconds it updates a countdown
 * message each second, then posts the pack request again with the service's download handler.
 */
package br.com.solronor;

import util.AppLog;

import android.os.CountDownTimer;

public final class RetryTimer extends CountDownTimer
{
    public final DownloadPackHandler handler;
    /**
     * Seconds shown in the message. From 10 down to 1 it reads as a countdown; once it reaches 0,
     * the message switches to connecting with attempt number retryCount+1, e.g. [2] on the first
     * retry, since onFailure already raised retryCount to 1.
     */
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
            handler.attractiveService.sendMsg("Conectando-se ao servidor[" + (handler.attractiveService.retryCount + 1) + "]...");
        } else
        {
            handler.attractiveService.sendMsg("Falha na conexão... Tentando novamente em " + remaining + " segundos");
        }
        remaining = remaining - 1;
    }
}
