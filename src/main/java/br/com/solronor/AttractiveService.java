/*
 * Runs a background service that asks a server for a "pack" (playlist, songs, download lists,
 * clock time and remote commands), writes it into cache files and reports progress to activities
 * through broadcasts. Commands arrive in onStartCommand as a "cmd" extra. "start" and
 * "download_pack" post directly with downloadHandler, while "reporty" and "download_ping" post a
 * RunnableReporty on the handler, whose response callback fills playlist and downloadQueue and
 * hands them to downloadRunnable. The flags downloading, forceStop and forceDownload are shared
 * across these paths, and the cache-clearing methods do nothing while downloading is true. Results
 * go out on the actions "ATTRACTIVE_RECEIVER" and "ATTRACTIVE_PLAYER_RECEIVER".
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.Cache;
import app.cache.LocalDatabase;
import app.cache.MediaUtils;

import app.util.TlsSocketFactory;

public class AttractiveService extends IntentService {

	/**
	 * Replaced by the "Playlist" array of each pack response that has one, and read by other
	 * classes through getPlaylist.
	 */
	public JSONArray playlist = new JSONArray();
	public JSONObject config = null;
	public String cid = null;
	/**
	 * Static and shared, so timestamp() applies its pattern again on every call.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat();
	/**
	 * Static, so every service instance shares one client, and each constructor run configures it
	 * again.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();
	public Handler handler = new Handler();

	/**
	 * Cleared when a new non-empty playlist arrives and set through setPlaylistLoaded. It is sent
	 * to the player as the "updated" extra.
	 */
	public boolean playlistLoaded = false;
	/**
	 * Holds entries keyed "0", "1", … in insertion order, each with url, file and upd. It is
	 * replaced by an empty object whenever a new non-empty playlist arrives.
	 */
	public JSONObject downloadQueue = new JSONObject();
	public int downloadCount = 0;
	public String currentCmd = null;
	public ServiceBinder binder = new ServiceBinder();
	/**
	 * Set by the "download_force" command or by a server clean command, and sent to the player as
	 * the "force" extra.
	 */
	public boolean forceDownload = false;
	/**
	 * While true, no further pack request is started from onStartCommand and every clear method
	 * skips its work. It is set back to false here only when a pack brings an empty playlist.
	 */
	public boolean downloading = false;
	public boolean pinging = false;
	public boolean reportPending = false;
	public int retryCount = 0;
	public DownloadPackHandler downloadHandler = new DownloadPackHandler(this);

	/**
	 * Static, so it outlives a single instance. It is set when "start" arrives while the player is
	 * open, and it makes RunnableReporty skip both its request and its response.
	 */
	public static boolean forceStop = false;
	public static boolean paused = false;
	public String progressText = "";
	public boolean connected = false;
	public boolean playing = false;

	public AttractiveService() {
		super("AttractiveService");
		AppLog.log("Server: " + AppLog.defaultServerUrl());
		AppLog.log("Agent: " + System.getProperty("http.agent"));
		try {
			client.setUserAgent(System.getProperty("http.agent"));
			// With zero retries, a failed request goes straight to the failure callback.
			client.setMaxRetriesAndTimeout(0, 0);
			// Responses slower than 10 seconds fail.
			client.setResponseTimeout(10000);
			try {
				// Has its own try, so a failing TLS factory only logs and leaves the rest of the
				// client setup in place.
				client.setSSLSocketFactory(new TlsSocketFactory());
			} catch (Exception e) {
				AppLog.log("ERROR setSSLSocketFactory(): " + e.getMessage());
			}
		} catch (Exception e) {
			ErrorReporter.report(e, new StringBuilder("ERROR AttractiveService(): "));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onHandleIntent(Intent intent) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			finalize();
			// The true argument also interrupts requests already running. Because the client is
			// static, this affects requests started by any instance.
			client.cancelAllRequests(true);
			AppLog.log("Serviço finalizado!");
		} catch (Throwable e) {
			AppLog.log("ERROR AttractiveService.onDestroy(): " + e.getMessage());
		}
	}

	public void sendMsg(String s) {
		try {
			Intent response = new Intent("ATTRACTIVE_RECEIVER");
			response.putExtra("msg", s);
			sendBroadcast(response);
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR Msg: "));
		}
	}

	public void sendResult(String s) {
		try {
			Intent response = new Intent("ATTRACTIVE_RECEIVER");
			response.putExtra("result", s);
			sendBroadcast(response);
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR Response: "));
		}
	}

	/**
	 * Strings beginning with "download_" are sent as "download_status" with the prefix removed, so
	 * "download_error" becomes download_status "error". Any other string is sent as "result".
	 */
	public void sendPlayerResult(String s) {
		try {
			Intent response = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
			final String pref = "download_";
			if (s.indexOf(pref) == 0) {
				response.putExtra("download_status", s.substring(pref.length()));
			} else {
				response.putExtra("result", s);
			}
			response.putExtra("updated", playlistLoaded);
			response.putExtra("force", forceDownload);
			sendBroadcast(response);
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR ResponseBackground: "));
		}
	}

	/**
	 * Derives the local file name from the URL kind and appends a queue entry. For example, in the
	 * "tpl_" branch a stripped url "tpl_a" with version "3" gives destDir + "tpl_a_3.json". An
	 * empty url adds nothing.
	 */
	public void addDownload(String url, String destDir) {
		if (url.isEmpty()) {
			return;
		}
		try {
			String name = "";
			String version = "0";
			if (url.indexOf("tpl_") == 0) {
				version = MediaUtils.getQueryVersion(url);
				url = MediaUtils.stripVersionQuery(url);
				name = destDir + url + "_" + version + ".json";
			} else if (MediaUtils.isLoadingUrl(url)) {
				version = MediaUtils.getQueryVersion(url);
				url = MediaUtils.stripVersionQuery(url);
				// The substring skips the last slash and the seven characters after it, then the
				// rest is lowercased.
				name = destDir + "loading_" + version + url.substring(url.lastIndexOf("/") + 8).toLowerCase();
			} else if (MediaUtils.isServerUrl(url)) {
				version = MediaUtils.getQueryVersion(url);
				url = MediaUtils.stripVersionQuery(url);
				if (MediaUtils.isModuleUrl(url) || Cache.isMp3(url)) {
					name = destDir + MediaUtils.cacheFileNameWithSuffix(url, version);
				} else {
					name = destDir + MediaUtils.cacheFileName(url);
				}
			} else {
				if (url.indexOf("//") == 0) {
					url = "http:" + url;
				}
				name = destDir + MediaUtils.cacheFileName(url);
			}
			// Drops names whose canonical path leaves destDir, for example one built from a url
			// containing "../".
			if (!isInsideDir(name, destDir)) {
				AppLog.log("Arquivo fora do diretório de destino ignorado: " + name);
				return;
			}
			JSONObject o = new JSONObject();
			o.put("url", url);
			o.put("file", name);
			o.put("upd", version);
			// Using the current length as key keeps the keys 0 to n-1 as long as entries are only
			// added here.
			downloadQueue.put(String.valueOf(downloadQueue.length()), o);
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR Download.add():"));
		}
	}

	/**
	 * Both paths are canonicalized and the separator is appended before comparing. So with dir
	 * "/a/mod", the target "/a/mod2/x" is rejected because the prefix is "/a/mod/". A path equal
	 * to dir itself also returns false.
	 */
	private static boolean isInsideDir(String path, String dir) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Handles each command directly. Because super is not called, IntentService never queues the
	 * intent to onHandleIntent. Every path returns START_NOT_STICKY, so the system does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset on every command, so only a "download_ping" leaves it true.
		pinging = false;

		String cmd = "";
		Bundle extra = null;
		try {
			if (intent != null) {
				extra = intent.getExtras();
			}
			if (extra != null) {
				String c = extra.getString("cmd");
				if (c != null && !c.isEmpty()) {
					cmd = c;
				}
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR AttractiveService.onHandleIntent()[0]: "));
		}
		try {
			if (cmd.isEmpty()) {
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("start")) {
				// While the player is open, "start" only sets forceStop and asks the player to
				// close. iniciar is not run by this call.
				if (PlayerActivity.active) {
					forceStop = true;
					AppLog.log("Esperando o fechamento do Player...");
					sendPlayerResult("close");
					return Service.START_NOT_STICKY;
				}
				forceStop = false;
				iniciar();
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("download_pack") || cmd.equals("download_force")) {
				// Without a "url" extra, the default server URL is used.
				String url = intent.hasExtra("url") ? intent.getStringExtra("url") : AppLog.defaultServerUrl();
				if (cmd.equals("download_force")) {
					forceDownload = true;
				}
				// A second pack command while one is running only updates forceDownload.
				if (!downloading) {
					downloading = true;
					client.post(url, AppLog.createParams(), downloadHandler);
				}
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("download_stop")) {
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("clear_cache")) {
				// extra is non-null here, because a non-empty cmd can only come from it.
				boolean force = extra.getBoolean("force");
				clearPlaylistCache(force);
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("clear_modules")) {
				clearModules();
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("clear_all")) {
				clearAll();
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("download_ping")) {
				String reporty = null;
				if (intent.hasExtra("reporty")) {
					reporty = intent.getStringExtra("reporty");
				}
				final RequestParams params = AppLog.createParams("ping");
				params.add("r", reporty);
				params.toString();
				// The ping itself is sent by RunnableReporty, posted to run on the handler's
				// thread.
				pinging = true;
				handler.post(new RunnableReporty(reporty));
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("reporty")) {
				String reporty = null;
				if (intent.hasExtra("reporty")) {
					reporty = intent.getStringExtra("reporty");
				}
				if (intent.hasExtra("url")) {
					intent.getStringExtra("url");
				}
				handler.post(new RunnableReporty(reporty));
				return Service.START_NOT_STICKY;
			}
			if (cmd.equals("stop")) {
				AppLog.log("Parando...");
				return Service.START_NOT_STICKY;
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR AttractiveService.onHandleIntent()[1]: "));
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Clears modules, then the whole playlist cache, then every file in songsDir. Each part is
	 * skipped while downloading. If songsDir cannot be listed, listFiles gives null, and the
	 * resulting exception is caught and reported.
	 */
	public void clearAll() {
		clearModules();
		clearPlaylistCache(true);
		if (!downloading) {
			try {
				File directory = new File(Cache.songsDir);
				File[] files = directory.listFiles();
				AppLog.log("Iniciando limpeza de músicas...");
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].exists()) {
						if (files[i].delete()) {
							AppLog.log("Arquivo:\"" + files[i].getName() + "\" excluido!");
						} else {
							AppLog.log("Arquivo:\"" + files[i].getName() + "\" impossível excluir!");
						}
					}
				}
				AppLog.log("...limpeza de músicas finalizada");
			} catch (Exception ex) {
				ErrorReporter.report(ex, new StringBuilder("ERROR FIM: "));
			}
		}
	}

	public void clearModules() {
		if (!downloading) {
			try {
				// playlist.json and songs.json are deleted along with the module files.
				File file = new File(Cache.dataDir + "playlist.json");
				if (file.exists()) {
					AppLog.log(file.delete() ? "Arquivo:\"playlist.json\" excluido!" : "Arquivo:\"playlist.json\" impossível excluir!");
				}
				file = new File(Cache.dataDir + "songs.json");
				if (file.exists()) {
					AppLog.log(file.delete() ? "Arquivo:\"songs.json\" excluido!" : "Arquivo:\"songs.json\" impossível excluir!");
				}
				File directory = new File(Cache.modulesDir);
				File[] files = directory.listFiles();
				AppLog.log("Iniciando limpeza de módulos...");
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].exists()) {
						if (files[i].delete()) {
							AppLog.log("Arquivo:\"" + files[i].getName() + "\" excluido!");
						} else {
							AppLog.log("Arquivo:\"" + files[i].getName() + "\" impossível excluir!");
						}
					}
				}
				AppLog.log("...limpeza de módulos finalizada");
			} catch (Exception ex) {
				ErrorReporter.report(ex, new StringBuilder("ERROR FIM: "));
			}
		}
	}

	/**
	 * Builds a set of file names referenced by the cached playlist's "url" entries and deletes
	 * every file in dataDir outside it. For example, an entry resolving to ".../img/a.png" keeps
	 * "a.png" and deletes "b.png". With clearAll the set is empty and playlist.json and songs.json
	 * lose their protection, so all files in dataDir are deleted.
	 */
	public void clearPlaylistCache(boolean clearAll) {
		if (!downloading) {
			try {
				JSONArray playlist;
				try {
					String data = Cache.readPlaylist();
					if (clearAll || data == null || data.isEmpty() || data.equals("")) {
						playlist = new JSONArray();
					} else {
						playlist = new JSONArray(data);
					}
				} catch (Exception ex) {
					// An unreadable or malformed cached playlist counts as empty, so nothing is
					// protected except the two JSON files.
					playlist = new JSONArray();
				}
				int count = playlist.length();
				String url;
				JSONObject files = new JSONObject();
				for (int i = 0; i < count; i++) {
					url = null;
					try {
						url = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(playlist.getJSONObject(i).getString("url")));
					} catch (Exception ex) {
					}
					if (url != null) {
						// Only the last path segment is kept, so entries match files by name
						// alone.
						files.put(url.substring(url.lastIndexOf("/") + 1), "1");
					}
				}
				File directory = new File(Cache.dataDir);
				File[] files2 = directory.listFiles();
				AppLog.log("Iniciando limpeza do cache da playlist...");
				if (files2 != null && files2.length > 0) {
					for (int i = 0; i < files2.length; i++) {
						url = files2[i].getName();
						if (!files2[i].isFile()) {
							continue;
						}
						if (!clearAll && (url.equalsIgnoreCase("playlist.json") || url.equalsIgnoreCase("songs.json"))) {
							continue;
						}
						String cached = null;
						try {
							cached = files.getString(url);
						} catch (Exception ex) {
						}
						if (cached == null && files2[i].exists()) { // nao esta na playlist, entao apagar
							if (files2[i].delete()) {
								AppLog.log("Arquivo:\"" + url + "\" excluido!");
							} else {
								AppLog.log("Arquivo:\"" + url + "\" impossível excluir!");
							}
						}
					}
				}
				AppLog.log("...limpeza do cache da playlist finalizada");
			} catch (Exception ex) {
				ErrorReporter.report(ex, new StringBuilder("ERROR FIM: "));
			}
		}
	}

	/**
	 * Gives bound clients direct access to this service instance.
	 */
	public final class ServiceBinder extends Binder {
		public AttractiveService getService() {
			return AttractiveService.this;
		}
	}

	/**
	 * Loads the screen config and "cid" from the local database on first use, then posts the pack
	 * request handled by downloadHandler. Unlike the pack command, it does not set downloading.
	 */
	public void iniciar() {
		try {
			sendMsg("Conectando-se ao servidor...");
			if (config == null) {
				LocalDatabase db = new LocalDatabase(this);
				config = db.getScreenSize();
				JSONObject o = db.getConfig();
				if (o.has("cid")) {
					cid = o.getString("cid");
				}
			}
			client.post(AppLog.defaultServerUrl(), AppLog.createParams(), downloadHandler);
		} catch (Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("ERROR iniciar(): "));
		}
	}

	/**
	 * Picks the exponent as floor(log base 1024 of v) and takes the unit letter from "KMGTPE". For
	 * example, 1536 gives exp 1 and "1.5 KB", and 1048576 gives exp 2 and "1.0 MB". The format
	 * uses the default locale, so the decimal mark may be a comma.
	 */
	public static String formatSize(long v) {
		if (v < 1024L) {
			return v + " B";
		}
		double size = v;
		int exp = (int) (Math.log(size) / Math.log(1024.0));
		String unit = "" + "KMGTPE".charAt(exp - 1);
		return String.format("%.1f %sB", size / Math.pow(1024.0, exp), unit);
	}

	/**
	 * Both ids start empty, so this is false until a written playlist brings a different pid from
	 * the one before it.
	 */
	public boolean pidChanged() {
		return !currentPid.equals(previousPid);
	}

	public String currentPid = "";
	public String previousPid = "";
	public JSONArray oldPlaylist;
	public Long requestTime = 0L;

	public DownloadRunnable downloadRunnable = new DownloadRunnable(this);

	/**
	 * Starts an EmptyPlaylistTimer bound to this service.
	 */
	public void startDownloadThread() {
		new EmptyPlaylistTimer(this).start();
	}

	// Reports the player status to the server and processes the returned pack.
	public final class RunnableReporty implements Runnable {

		/**
		 * Sent as the "r" parameter. When it is null or empty, a failed request also tells the
		 * player "download_error".
		 */
		public String report = null;

		public RunnableReporty(String report) {
			handler.removeCallbacks(this);
			this.report = report;
		}

		@Override
		public void run() {
			if (forceStop) {
				AppLog.log("Forçando parada de processo...");
				return;
			}

			// Requests the pack carrying the report text. The response is handled asynchronously
			// in the callbacks below.
			RequestParams params = AppLog.createParams("pack");
			params.add("r", this.report);

			client.post(AppLog.defaultServerUrl(), params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					AppLog.log("RunnableReporty.onSuccess()");
					if (forceStop) {
						AppLog.log("Forçando parada de processo...");
						return;
					}
					reportPending = false;
					JSONObject json = new JSONObject();
					try {
						// The player is told the report was confirmed before the body is parsed.
						Intent reportyIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
						reportyIntent.putExtra("result", "reporty");
						reportyIntent.putExtra("reporty", report);
						AttractiveService.this.sendBroadcast(reportyIntent);
						try {
							try {
								String body = new String(response, "UTF-8");
								if (!body.isEmpty() && !body.equals("")) {
									// Parsing starts at the first "{", skipping any leading text.
									// A body without "{" makes substring(-1) throw, which leaves
									// json empty.
									json = new JSONObject(body.substring(body.indexOf("{")));
								} else {
									json = new JSONObject();
								}
							} catch (Exception ex) {
								json = new JSONObject();
							}
							// Everything below runs only when the response has "Playlist".
							// Otherwise control goes straight to the command broadcast after these
							// blocks.
							if (json.has("Playlist")) {
								try {
									// Keeps the cached playlist as it was before this pack
									// replaces it.
									String data = Cache.readPlaylist();
									if (data == null || data.isEmpty() || data.equals("")) {
										oldPlaylist = new JSONArray();
									} else {
										oldPlaylist = new JSONArray(data);
									}
								} catch (Exception ex) {
									oldPlaylist = new JSONArray();
								}
								try {
									if (json.has("Playlist")) {

										playlist = json.getJSONArray("Playlist");
									} else {
										playlist = new JSONArray();
									}
									AppLog.log("Download do Pack Concluído:");
								} catch (Exception ex) {
									playlist = new JSONArray();
									AppLog.log("ERROR ao carregar PACK baixado: " + ex.getMessage());
									ex.printStackTrace();
								}

								if (json.has("time") && !json.isNull("time") && !json.getString("time").isEmpty()) {
									try {
										LocalDatabase dB2 = new LocalDatabase(getApplicationContext());
										// The clock row is read before the new server time is
										// saved, so it holds the previous row.
										clockRow = dB2.getClockRow();
										dB2.saveServerTime(json.getLong("time"));
										AppLog.log("---- Hora Sincronizada");
									} catch (Exception ex) {
										AppLog.log("ERROR Deu Erro No DB Hora Certa: " + ex.getMessage());
									}
								}
								if (json.has("cmd") && !json.isNull("cmd")) {
									String cmd = json.getString("cmd");
									AppLog.log("RunnableReporty CMD: " + cmd);
									// These commands end the response early, so the playlist is
									// not written and the final command broadcast is not sent.
									// Other commands continue into playlist processing.
									if ((cmd.equals("clean_modules")) || (cmd.equals("clean_playlist")) || (cmd.equals("clean_all"))) {
										forceDownload = true;
										sendPlayerResult(cmd);
										return;
									} else if (cmd.equals("reset")) {
										Cache.clearDatabase(getApplicationContext());
										Cache.clearCache("reset");
										sendPlayerResult("login");
										return;
									} else if (cmd.equals("login")) {
										sendPlayerResult("login");
										return;
									} else if (cmd.equals("restart") || cmd.equals("stop")) {
										Cache.clearCache("configs");
										sendPlayerResult("restart");
										return;
									}
								}
								try {
									// A non-empty playlist starts a new download cycle, so the
									// queue, the count and the loaded flag are reset first.
									if (MediaUtils.isNotEmptyJson(playlist)) {
										playlistLoaded = false;
										downloadQueue = new JSONObject();
										downloadCount = 0;
										if (Cache.createPlaylistFile(playlist.toString())) {
											// The pid pair and info.json change only when the
											// playlist file was written.
											previousPid = currentPid;
											currentPid = json.has("pid") ? json.getString("pid") : "";
											JSONObject setupJson = new JSONObject();
											try {
												setupJson.put("pid", (json.has("pid") ? json.getString("pid") : ""));
												setupJson.put("pid_cli", (json.has("pid_cli") ? json.getString("pid_cli") : ""));
												setupJson.put("pid_songs", (json.has("pid_songs") ? json.getString("pid_songs") : ""));
												setupJson.put("count", (json.has("count") ? json.getString("count") : ""));
												Cache.createFile("info.json", "modules", setupJson.toString());
											} catch (Exception ex) {
											}
											AppLog.log("---- Arquivo de playlist criado");
										}
										// If "Songs" is missing or null, or its file cannot be
										// written, any existing songs.json is deleted and the song
										// cache is cleared.
										if (!json.isNull("Songs") && Cache.createFile("songs.json", "", json.getJSONArray("Songs").toString())) {
											AppLog.log("---- Arquivo do MediaPlayer criado");
										} else {
											File musicFile = new File(Cache.dataDir + "songs.json");
											if (musicFile.exists()) {
												if (musicFile.delete()) {
													AppLog.log("Arquivo do MediaPlayer excluído!");
													Cache.clearSongs();
												}
											}
										}
										// Download options
										JSONObject downloadOptions = new JSONObject();
										// isNull is also true for a missing key, so an absent
										// "Download" leaves the options empty.
										if (!json.isNull("Download")) {
											downloadOptions = json.getJSONObject("Download");
										}
										JSONArray modules = new JSONArray();
										if (!downloadOptions.isNull("modules")) {
											modules = downloadOptions.getJSONArray("modules");
										}
										if (modules != null && modules.length() > 0) {
											int c = modules.length();
											String url;
											for (int i = 0; i < c; i++) {
												url = modules.isNull(i) ? "" : modules.getString(i);
												if (!url.isEmpty()) {
													// Module URLs are stored under dataDir + "modules/".
													addDownload(url, Cache.dataDir + "modules/");
												}
											}
										}
										// Download holds numbered entries "0", "1", … and may hold
										// "modules". For example, keys modules, 0, 1, 2 give length
										// 4, and the loop reads "0" to "2".
										if (downloadOptions.length() > 0) {
											int last = downloadOptions.length() - (downloadOptions.has("modules") ? 1 : 0);
											for (int i = 0; i < last; i++) {
												String url = downloadOptions.isNull(String.valueOf(i)) ? "" : downloadOptions.getString(String.valueOf(i));
												if (!url.isEmpty()) {
													// mp3 URLs go to songsDir and all others to dataDir.
													if (Cache.isMp3(url)) {
														addDownload(url, Cache.songsDir);
													} else {
														addDownload(url, Cache.dataDir);
													}
												}
											}
										}
										// Queue processing passes to downloadRunnable on the
										// handler. downloading stays true here.
										handler.post(downloadRunnable);
										return;
									} else {
										// An empty playlist ends the download cycle and tells both
										// receivers.
										downloading = false;
										sendPlayerResult("download_empty");
										sendResult("updating_process");
										return;
									}
								} catch (Exception ex) {
									AppLog.log("ERROR PINGPACK 2.0: " + ex.getMessage());
								}
							}
						} catch (Exception ex) {
							AppLog.log("ERROR PINGPACK 2.1: " + ex.getMessage());
						}
					} catch (Exception ex) {
						ErrorReporter.report(ex, new StringBuilder("ERROR PINGPACK 2.2: "));
					}
					// Reached only when the response lacks "Playlist" or a step above threw. In
					// that case any "cmd" is sent to the player with the raw "Configs" text.
					AppLog.log(timestamp() + " Confirmando Status do Player");
					try {
						if (json.has("cmd") && !json.isNull("cmd")) {
							String config = "";
							String cmd = "";
							try {
								cmd = json.getString("cmd");
								if (json.has("Configs")) {
									config = json.getString("Configs");
								}
								AppLog.log("CMD DATA: " + cmd);
							} catch (Exception e1) {
								AppLog.log("ERROR PINGPACK 2.3: " + e1.getMessage());
							}
							Intent cmdIntent = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
							cmdIntent.putExtra("result", cmd);
							cmdIntent.putExtra("configs", config);
							sendBroadcast(cmdIntent);
						}
					} catch (Exception ex) {
						ErrorReporter.report(ex, new StringBuilder("ERROR PINGPACK 2.4: "));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
					AppLog.log("ERROR RunnableReporty.onFailure()");
					String log;
					if (forceStop) {
						log = "Forçando parada de processo...";
					} else {
						if ((report == null) || report.equals("")) {
							sendPlayerResult("download_error");
						}
						log = timestamp() + " Status do Player não Confirmado";
					}
					AppLog.log(log);
				}
			});
		}
	}

	/**
	 * These static accessors let other classes read and set a given instance's state.
	 */
	public static JSONArray getPlaylist(AttractiveService service) {
		return service.playlist;
	}

	public static JSONObject getClockRow(AttractiveService service) {
		return service.clockRow;
	}

	public static boolean isPlaylistLoaded(AttractiveService service) {
		return service.playlistLoaded;
	}

	public static void setPlaylistLoaded(AttractiveService service) {
		service.playlistLoaded = true;
	}

	public static String getCid(AttractiveService service) {
		return service.cid;
	}

	public JSONObject clockRow = null;

	/**
	 * Returns the current time as HH:mm:ss through the shared formatter.
	 */
	public static String timestamp() {
		Calendar mCal = Calendar.getInstance();
		timeFormat.applyPattern("HH:mm:ss");
		return timeFormat.format(mCal.getTime());
	}
}
