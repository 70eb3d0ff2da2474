/*
 * Receives the answer to a player status report. On success and failure alike it posts the owner's
 * download runnable to the owner's handler again, so the download loop goes on whether or not the
 * server confirmed the status. Only the log line tells the two outcomes apart.
 */
package br.com.solronor;

import util.AppLog;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public final class PlayerStatusHandler extends AsyncHttpResponseHandler
{
	public final DownloadRunnable downloadRunnable;
	
    public PlayerStatusHandler(DownloadRunnable downloadrunnable)
    {
        super();
        downloadRunnable = downloadrunnable;
    }
    
    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable)
    {
        AppLog.log(AttractiveService.timestamp() + " Status do Player não Confirmado");
        downloadRunnable.owner.handler.post(downloadRunnable.owner.downloadRunnable);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
    {
        AppLog.log(AttractiveService.timestamp() + " Confirmando Status do Player");
        downloadRunnable.owner.handler.post(downloadRunnable.owner.downloadRunnable);
    }
}
