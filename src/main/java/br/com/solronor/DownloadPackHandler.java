/*
 * Handles the server's reply to a pack request for the AttractiveService, updating the service's
 * shared playlist fields and deciding what it does next. A success parses the body into the new
 * playlist, syncs the server time, applies any cache command, writes the playlist, info and songs
 * files, queues every listed download and posts the download runnable. A failure retries through
 * RetryTimer, then falls back to the cached playlist or to ReconnectTimer. Both paths stop at once
 * while the static forceStop flag is set. When a good reply brings no playlist, the cached one is
 * kept through an update notice, or EmptyPlaylistTimer waits before asking again.
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.Cache;
import app.cache.LocalDatabase;
import app.cache.MediaUtils;

public final class DownloadPackHandler extends AsyncHttpResponseHandler
{
	/**
	 * Service whose public fields (playlist, oldPlaylist, retryCount, pids, download queue) this
	 * handler reads and overwrites; the timers reach the service back through this field.
	 */
	public final AttractiveService attractiveService;

    public DownloadPackHandler(AttractiveService attractiveService)
    {
        super();
        this.attractiveService = attractiveService;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable)
    {
        AppLog.log("ERROR down_pack.onFailure()");
        // A forced stop ends the attempt here, before any state changes or new timer starts, so
        // the retry chain dies out.
        if(AttractiveService.forceStop)
        {
            AppLog.log("Forçando parada de processo...");
            return;
        }
        // oldPlaylist is reloaded from the cache file so the fallback below sees what was last
        // saved; an empty, missing or malformed file counts as no cache.
        try
        {
            String data = Cache.readPlaylist();
            if(data == null || data.isEmpty() || data.equals(""))
            {
                attractiveService.oldPlaylist = new JSONArray();
            } else
            {
                attractiveService.oldPlaylist = new JSONArray(data);
            }
        }
        catch(Exception exception)
        {
            attractiveService.oldPlaylist = new JSONArray();
        }
        // The in-memory playlist is emptied, since this request brought none.
        attractiveService.playlist = new JSONArray();
        // retryCount is 0 on the first failure and 1 on the second, so two quick retries run
        // through RetryTimer; the third failure in a row reaches the fallback below.
        if(attractiveService.retryCount < 2)
        {
            attractiveService.retryCount++;
            (new RetryTimer(this)).start();
            return;
        }
        // With a cached playlist the service is told to play it; otherwise the counter is reset so
        // that, after ReconnectTimer's minute, a new failure gets its two quick retries again.
        if(MediaUtils.isNotEmptyJson(attractiveService.oldPlaylist))
        {
            attractiveService.sendMsg("Não foi possível se Conectar ao Servidor. Iniciando Cache...");
            attractiveService.sendResult("play");
        } else
        {
            attractiveService.sendMsg("No momento não foi possível se conectar ao servidor! Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!");
            attractiveService.retryCount = 0;
            (new ReconnectTimer(this)).start();
        }
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
    {
        AppLog.log("down_pack.onSuccess()");
        if (AttractiveService.forceStop) {
            AppLog.log("Forçando parada de processo...");
        } else {
            // Any answer marks the service connected and clears the failure count, so the next
            // failure starts its retries anew.
            attractiveService.connected = true;
            if (attractiveService.retryCount > 0)
            {
                attractiveService.retryCount = 0;
            }
            try
            {
                JSONObject jsonobject;
                try
                {
                    String body = new String(responseBody, "UTF-8");
                    if (body.isEmpty() || body.equals("")) {
                        jsonobject = new JSONObject();
                    } else {
                        // Parsing starts at the first brace and drops anything before it; for
                        // ok{"pid":"7"} the object is {"pid":"7"}. With no brace, indexOf gives
                        // -1, substring throws, and the catch below yields an empty object.
                        jsonobject = new JSONObject(body.substring(body.indexOf("{")));
                    }
                }
                catch (Exception exception)
                {
                    // a response that cannot be parsed is treated as an empty pack
                    jsonobject = new JSONObject();
                }
                try
                {
                    // A missing or non-array Playlist leaves an empty playlist, which later sends
                    // control to the fallback at the end.
                    if (jsonobject.has("Playlist"))
                    {
                        attractiveService.playlist = jsonobject.getJSONArray("Playlist");
                    } else
                    {
                        attractiveService.playlist = new JSONArray();
                    }
                    AppLog.log("Download do Pack Concluído:");
                }
                catch(Exception exception)
                {
                    attractiveService.playlist = new JSONArray();
                }
                // The clock row is read before the new server time is saved, so clockRow holds the
                // stored value as it was before this sync; a database error is only logged and
                // processing goes on.
                if (jsonobject.has("time") && !jsonobject.isNull("time") && !jsonobject.getString("time").isEmpty())
                {
                    try
                    {
                        LocalDatabase database = new LocalDatabase(attractiveService.getApplicationContext());
                        attractiveService.clockRow = database.getClockRow();
                        database.saveServerTime(jsonobject.getLong("time"));
                        AppLog.log("---- Hora Sincronizada");
                    }
                    catch (Exception exception1)
                    {
                        AppLog.log((new StringBuilder("ERROR Deu Erro No DB Hora Certa: ")).append(exception1.getMessage()).toString());
                    }
                }
                // Clean commands set forceDownload, clear their cache area and then carry on with
                // the pack. Reset, login and stop end the method at once, so no files are written,
                // no downloads are queued and no fallback timer is started. Any other value is
                // logged and ignored.
                if (jsonobject.has("cmd") && !jsonobject.isNull("cmd")) {
                    String cmd = jsonobject.getString("cmd");
                    AppLog.log("down_pack CMD: " + cmd);
                    if (cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all")) {
                        attractiveService.forceDownload = true;
                    }
                    if (cmd.equals("clean_modules")) {
                        Cache.clearCache("modules");
                    } else if (cmd.equals("clean_playlist")) {
                        Cache.clearCache("playlist");
                    } else if (cmd.equals("clean_all")) {
                        Cache.clearCache("all");
                    } else if (cmd.equals("reset")) {
                        // The database is cleared before the cache, and the service is sent back
                        // to login.
                        Cache.clearDatabase(attractiveService.getApplicationContext());
                        Cache.clearCache("reset");
                        attractiveService.sendResult("login");
                        return;
                    } else {
                        if (cmd.equals("login")) {
                            attractiveService.sendResult("login");
                            return;
                        }
                        if (cmd.equals("stop")) {
                            attractiveService.sendMsg("Congelado!");
                            return;
                        }
                    }
                }
                // The cache still holds the previous playlist at this point, because the new one
                // is written only later, so oldPlaylist is what was in use before this reply.
                try
                {
                    String playlistJson = Cache.readPlaylist();
                    if (playlistJson == null || playlistJson.isEmpty() || playlistJson.equals("")) {
                        AppLog.log("Não há nenhuma playlist em cache");
                        attractiveService.oldPlaylist = new JSONArray();
                    }
                    else {
                        attractiveService.oldPlaylist = new JSONArray(playlistJson);
                    }
                }
                catch (Exception exception2)
                {
                    AppLog.log("Não há nenhuma playlist em cache");
                    attractiveService.oldPlaylist = new JSONArray();
                }
                try
                {
                    // Only a non-empty playlist goes on to file writing and downloads; an empty
                    // one skips to the fallback after the catch blocks.
                    if (MediaUtils.isNotEmptyJson(attractiveService.playlist))
                    {
                        attractiveService.playlistLoaded = false;
                        if (Cache.createPlaylistFile(attractiveService.playlist.toString()))
                        {
                        	// The old current pid becomes previousPid only when the playlist file
                        	// was written; a missing pid becomes an empty string.
                        	attractiveService.previousPid = attractiveService.currentPid;
                            String value;
                            if (jsonobject.has("pid")) {
                                value = jsonobject.getString("pid");
                            } else {
                                value = "";
                            }
                            attractiveService.currentPid = value;
                            // info.json in the modules folder records pid, pid_cli, pid_songs and
                            // count, each as a string and "" when absent; a failure here is
                            // ignored and the playlist still counts as written.
                            JSONObject setupJson = new JSONObject();
                            try
                            {
                                if (jsonobject.has("pid")) {
                                    value = jsonobject.getString("pid");
                                } else {
                                    value = "";
                                }
                                setupJson.put("pid", value);
                                if (jsonobject.has("pid_cli")) {
                                    value = jsonobject.getString("pid_cli");
                                } else {
                                    value = "";
                                }
                                setupJson.put("pid_cli", value);
                                if (jsonobject.has("pid_songs")) {
                                    value = jsonobject.getString("pid_songs");
                                } else {
                                    value = "";
                                }
                                setupJson.put("pid_songs", value);
                                if (jsonobject.has("count")) {
                                    value = jsonobject.getString("count");
                                } else {
                                    value = "";
                                }
                                setupJson.put("count", value);
                                Cache.createFile("info.json", "modules", setupJson.toString());
                            }
                            catch(Exception exception4)
                            {
                            }
                            AppLog.log("---- Arquivo de playlist criado");
                        }
                        // isNull is true for a missing key too, so without Songs, or if writing
                        // fails, any old songs.json is deleted and the songs are cleared; a Songs
                        // value that is not an array throws and lands in the catch below.
                        if(!jsonobject.isNull("Songs") && Cache.createFile("songs.json", "", jsonobject.getJSONArray("Songs").toString()))
                        {
                            AppLog.log("---- Arquivo do MediaPlayer criado");
                        } else
                        {
                            File musicFile = new File(Cache.dataDir + "songs.json");
                            if(musicFile.exists() && musicFile.delete())
                            {
                                AppLog.log("Arquivo do MediaPlayer excluído!");
                                Cache.clearSongs();
                            }
                        }
                        // The queue and counter are reset before addDownload fills them, so only
                        // this pack's files are queued.
                        attractiveService.downloadQueue = new JSONObject();
                        attractiveService.downloadCount = 0;
                        JSONObject downloadOptions;
                        if(!jsonobject.isNull("Download"))
                        {
                        	downloadOptions = jsonobject.getJSONObject("Download");
                        } else
                        {
                        	downloadOptions = new JSONObject();
                        }
                        JSONArray modules;
                        // Every non-empty URL in Download.modules is saved under the modules
                        // folder; null entries are skipped.
                        if(!downloadOptions.isNull("modules"))
                        {
                        	modules = downloadOptions.getJSONArray("modules");
                        } else
                        {
                        	modules = new JSONArray();
                        }
                        if(modules != null && modules.length() > 0)
                        {
                            int i = 0;
                            for(int c = modules.length(); i < c; i++)
                            {
                                String url;
                                if(modules.isNull(i))
                                {
                                    url = "";
                                }
                                else
                                {
                                    url = modules.getString(i);
                                }
                                if(!url.isEmpty())
                                {
                                	attractiveService.addDownload(url, Cache.dataDir + "modules/");
                                }
                            }

                        }
                        if(downloadOptions.length() > 0)
                        {
                            // Apart from modules, Download holds URLs under the keys "0" to "n-1",
                            // where n is its key count minus modules. For
                            // {"modules":[],"0":"a.mp3","1":"b.png"}, last is 2: a.mp3 goes to the
                            // songs folder and b.png to the data folder. A missing index is
                            // skipped, and keys past last are never read.
                            int last = downloadOptions.length() - (downloadOptions.has("modules") ? 1 : 0);
                            for(int i = 0; i < last; i++)
                            {
                                String url;
                                if(downloadOptions.isNull(String.valueOf(i)))
                                {
                                    url = "";
                                }
                                else
                                {
                                    url = downloadOptions.getString(String.valueOf(i));
                                }
                                if(!url.isEmpty())
                                {
                                    if(Cache.isMp3(url))
                                    {
                                    	attractiveService.addDownload(url, Cache.songsDir);
                                    } else
                                    {
                                    	attractiveService.addDownload(url, Cache.dataDir);
                                    }
                                }
                            }
                        }
                        attractiveService.sendMsg("Iniciando Download da Playlist... ");
                        // The download runnable is posted to the service's handler and the method
                        // returns, so the fallback below runs only after an error or an empty
                        // playlist.
                        attractiveService.handler.post(attractiveService.downloadRunnable);
                        return;
                    }
                }
                catch(Exception exception3)
                {
                    AppLog.log((new StringBuilder("ERROR PACK 1 (URL):")).append(exception3.getMessage()).toString());
                }
            }
            catch(Exception exception6) {
                // Errors outside the inner blocks, such as a failed getString on cmd, are reported
                // and also lead to the fallback.
                ErrorReporter.report(exception6, new StringBuilder("ERROR PACK 2"));
            }
            // With an old playlist the player is stopped and both receivers get
            // "updating_process"; with none, EmptyPlaylistTimer waits five minutes before asking
            // again.
            if(MediaUtils.isNotEmptyJson(attractiveService.oldPlaylist))
            {
                attractiveService.playing = false;
                attractiveService.sendPlayerResult("updating_process");
                attractiveService.sendResult("updating_process");
            } else
            {
                (new EmptyPlaylistTimer(attractiveService)).start();
            }
        }
    }
}
