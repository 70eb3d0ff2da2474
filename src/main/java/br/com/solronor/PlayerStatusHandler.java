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
    public final void onFailure(int i, Header aheader[], byte abyte0[], Throwable throwable)
    {
        AppLog.log((new StringBuilder(String.valueOf(AttractiveService.timestamp()))).append(" Status do Player não Confirmado").toString());
        downloadRunnable.owner.handler.post(downloadRunnable.owner.downloadRunnable);
    }

    @Override
    public final void onSuccess(int i, Header aheader[], byte abyte0[])
    {
        AppLog.log((new StringBuilder(String.valueOf(AttractiveService.timestamp()))).append(" Confirmando Status do Player").toString());
        downloadRunnable.owner.handler.post(downloadRunnable.owner.downloadRunnable);
    }
}
