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
	public final AttractiveService attractiveService;

    public DownloadPackHandler(AttractiveService attractiveservice)
    {
        super();
        attractiveService = attractiveservice;
    }

    @Override
    public final void onFailure(int i, Header aheader[], byte abyte0[], Throwable throwable)
    {
        AppLog.log("ERROR down_pack.onFailure()");
        if(AttractiveService.forceStop)
        {
            AppLog.log("Forçando parada de processo...");
            return;
        }
        try
        {
            String s = Cache.readPlaylist();
            if(s == null || s.isEmpty() || s.equals(""))
            {
                attractiveService.oldPlaylist = new JSONArray();
            } else
            {
                attractiveService.oldPlaylist = new JSONArray(s);
            }
        }
        catch(Exception exception)
        {
            attractiveService.oldPlaylist = new JSONArray();
        }
        attractiveService.playlist = new JSONArray();
        if(attractiveService.retryCount < 2)
        {
            attractiveService.retryCount++;
            (new RetryTimer(this)).start();
            return;
        }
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
    public final void onSuccess(int i, Header aheader[], byte abyte0[])
    {
        AppLog.log("down_pack.onSuccess()");
        if (AttractiveService.forceStop) {
            AppLog.log("Forçando parada de processo...");
        } else {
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
                    String s = new String(abyte0, "UTF-8");
                    if (s.isEmpty() || s.equals("")) {
                        jsonobject = new JSONObject();
                    } else {
                        jsonobject = new JSONObject(s.substring(s.indexOf("{")));
                    }
                }
                catch (Exception exception)
                {
                    // a response that cannot be parsed is treated as an empty pack
                    jsonobject = new JSONObject();
                }
                try
                {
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
                if (jsonobject.has("time") && !jsonobject.isNull("time") && !jsonobject.getString("time").isEmpty())
                {
                    try
                    {
                        LocalDatabase localdatabase = new LocalDatabase(attractiveService.getApplicationContext());
                        attractiveService.clockRow = localdatabase.getClockRow();
                        localdatabase.saveServerTime(jsonobject.getLong("time"));
                        AppLog.log("---- Hora Sincronizada");
                    }
                    catch (Exception exception1)
                    {
                        AppLog.log((new StringBuilder("ERROR Deu Erro No DB Hora Certa: ")).append(exception1.getMessage()).toString());
                    }
                }
                if (jsonobject.has("cmd") && !jsonobject.isNull("cmd")) {
                    String s1 = jsonobject.getString("cmd");
                    AppLog.log((new StringBuilder("down_pack CMD: ")).append(s1).toString());
                    if (s1.equals("clean_modules") || s1.equals("clean_playlist") || s1.equals("clean_all")) {
                        attractiveService.forceDownload = true;
                    }
                    if (s1.equals("clean_modules")) {
                        Cache.clearCache("modules");
                    } else if (s1.equals("clean_playlist")) {
                        Cache.clearCache("playlist");
                    } else if (s1.equals("clean_all")) {
                        Cache.clearCache("all");
                    } else if (s1.equals("reset")) {
                        Cache.clearDatabase(attractiveService.getApplicationContext());
                        Cache.clearCache("reset");
                        attractiveService.sendResult("login");
                        return;
                    } else {
                        if (s1.equals("login")) {
                            attractiveService.sendResult("login");
                            return;
                        }
                        if (s1.equals("stop")) {
                            attractiveService.sendMsg("Congelado!");
                            return;
                        }
                    }
                }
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
                    if (MediaUtils.isNotEmptyJson(attractiveService.playlist))
                    {
                        attractiveService.playlistLoaded = false;
                        if (Cache.createPlaylistFile(attractiveService.playlist.toString()))
                        {
                        	attractiveService.previousPid = attractiveService.currentPid;
                            String s1;
                            if (jsonobject.has("pid")) {
                                s1 = jsonobject.getString("pid");
                            } else {
                                s1 = "";
                            }
                            attractiveService.currentPid = s1;
                            JSONObject jsonobject1 = new JSONObject();
                            try
                            {
                                if (jsonobject.has("pid")) {
                                    s1 = jsonobject.getString("pid");
                                } else {
                                    s1 = "";
                                }
                                jsonobject1.put("pid", s1);
                                if (jsonobject.has("pid_cli")) {
                                    s1 = jsonobject.getString("pid_cli");
                                } else {
                                    s1 = "";
                                }
                                jsonobject1.put("pid_cli", s1);
                                if (jsonobject.has("pid_songs")) {
                                    s1 = jsonobject.getString("pid_songs");
                                } else {
                                    s1 = "";
                                }
                                jsonobject1.put("pid_songs", s1);
                                if (jsonobject.has("count")) {
                                    s1 = jsonobject.getString("count");
                                } else {
                                    s1 = "";
                                }
                                jsonobject1.put("count", s1);
                                Cache.createFile("info.json", "modules", jsonobject1.toString());
                            }
                            catch(Exception exception4)
                            {
                            }
                            AppLog.log("---- Arquivo de playlist criado");
                        }
                        if(!jsonobject.isNull("Songs") && Cache.createFile("songs.json", "", jsonobject.getJSONArray("Songs").toString()))
                        {
                            AppLog.log("---- Arquivo do MediaPlayer criado");
                        } else
                        {
                            File file1 = new File((new StringBuilder()).append(Cache.dataDir).append("songs.json").toString());
                            if(file1.exists() && file1.delete())
                            {
                                AppLog.log("Arquivo do MediaPlayer excluído!");
                                Cache.clearSongs();
                            }
                        }
                        attractiveService.downloadQueue = new JSONObject();
                        attractiveService.downloadCount = 0;
                        JSONObject jsonobject2;
                        if(!jsonobject.isNull("Download"))
                        {
                        	jsonobject2 = jsonobject.getJSONObject("Download");
                        } else
                        {
                        	jsonobject2 = new JSONObject();
                        }
                        JSONArray jsonarray;
                        if(!jsonobject2.isNull("modules"))
                        {
                        	jsonarray = jsonobject2.getJSONArray("modules");
                        } else
                        {
                        	jsonarray = new JSONArray();
                        }
                        if(jsonarray != null && jsonarray.length() > 0)
                        {
                            int j1 = 0;
                            for(int k1 = jsonarray.length(); j1 < k1; j1++)
                            {
                                String s7;
                                if(jsonarray.isNull(j1))
                                {
                                    s7 = "";
                                }
                                else
                                {
                                    s7 = jsonarray.getString(j1);
                                }
                                if(!s7.isEmpty())
                                {
                                	attractiveService.addDownload(s7,(new StringBuilder()).append(Cache.dataDir).append("modules/").toString());
                                }
                            }

                        }
                        if(jsonobject2.length() > 0)
                        {
                            int i2 = jsonobject2.length() - (jsonobject2.has("modules") ? 1 : 0);
                            for(int l1 = 0; l1 < i2; l1++)
                            {
                                String s8;
                                if(jsonobject2.isNull(String.valueOf(l1)))
                                {
                                    s8 = "";
                                }
                                else
                                {
                                    s8 = jsonobject2.getString(String.valueOf(l1));
                                }
                                if(!s8.isEmpty())
                                {
                                    if(Cache.isMp3(s8))
                                    {
                                    	attractiveService.addDownload(s8, Cache.songsDir);
                                    } else
                                    {
                                    	attractiveService.addDownload(s8, Cache.dataDir);
                                    }
                                }
                            }
                        }
                        attractiveService.sendMsg("Iniciando Download da Playlist... ");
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
                ErrorReporter.report(exception6, new StringBuilder("ERROR PACK 2"));
            }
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
