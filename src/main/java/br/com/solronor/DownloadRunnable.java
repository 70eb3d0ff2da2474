/*
 * Runs a download pass one step per run on the owner service's handler, and the queue, index,
 * flags and timestamps all live on that shared AttractiveService. At index 0 it counts the items
 * that need fetching. With none, it may prune unused files, reports and ends the pass; otherwise
 * it falls through to item 0. Later runs skip up-to-date items and re-post themselves, or hand the
 * item to ImageDownloadHandler for a network fetch. When the index reaches the queue length, it
 * rebuilds the playlist from entries whose modules are cached, falls back to the previous
 * playlist, and resets the pass.
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.Cache;
import app.cache.MediaUtils;

/**
 * One step of the download loop. Each run counts pending items (at index 0), sends a status report
 * every five minutes, or handles the item at downloadCount.
 */
public final class DownloadRunnable implements Runnable {
    /**
     * Shared state read and written here: handler, downloadQueue, downloadCount, requestTime,
     * downloading, forceDownload, pinging and oldPlaylist.
     */
    public final AttractiveService owner;

    @Override
    public final void run() {
        // Drops any pending post of this runnable, so each run leaves at most the one post it
        // makes itself.
        this.owner.handler.removeCallbacks(this);
        // forceStop is a static flag on the service. When it is set, the run returns without
        // re-posting, so the pass stops here.
        if (AttractiveService.forceStop) {
            AppLog.log("Forçando parada de processo...");
            return;
        }
        long server;
        Long loading;
        String arquivo;
        File fl;
        boolean exists;
        String ca;
        if (this.owner.downloadCount == 0) {
            // Starts the five-minute report timer that the branch below measures against.
            this.owner.requestTime = System.currentTimeMillis();
            try {
                Long lastUp;
                JSONObject item;
                int total = 0;
                // downloadQueue is keyed by the strings "0", "1", … up to length()-1. A missing
                // key throws and ends in the outer catch.
                for (int i = 0; i < this.owner.downloadQueue.length(); i++) {
                    item = this.owner.downloadQueue.getJSONObject(String.valueOf(i));
                    String url = item.getString("url");
                    arquivo = item.getString("file");
                    // upd is stored as a string. A non-numeric value throws here and aborts the
                    // whole count in the outer catch.
                    lastUp = Long.valueOf(item.getString("upd"));
                    fl = new File(arquivo);
                    server = 0;
                    // server stays 0 when there is no clock row or its "server" value is null, so
                    // any server URL with a positive upd counts as outdated.
                    if (!(AttractiveService.getClockRow(this.owner) == null || AttractiveService.getClockRow(this.owner).isNull("server"))) {
                        server = AttractiveService.getClockRow(this.owner).getLong("server");
                    }
                    // Loading-screen URLs are compared against the stored loading date instead of
                    // the server clock.
                    if (MediaUtils.isLoadingUrl(url)) {
                        loading = Cache.getDateLoading();
                        if (loading != null) {
                            server = loading.longValue();
                        }
                    }
                    exists = fl.exists();
                    // An item counts if its path resolves inside the data directory and the file
                    // is missing, or it is a server URL whose upd is newer than server. For
                    // example, upd 1700 against server 1600 counts, and upd 1500 does not.
                    if (isInsideDataDir(fl) && (!exists || (MediaUtils.isServerUrl(url) && lastUp.longValue() > server))) {
                        total++;
                    }
                }
                // With a non-zero total the method does not return; it falls through to the item
                // step below with downloadCount still 0, so item 0 is handled in this same run.
                if (total != 0) {
                    this.owner.downloading = true;
                    this.owner.sendPlayerResult("download_process");
                    AppLog.log("Fila de Download: " + total);
                    if (!AttractiveService.isPlaylistLoaded(this.owner)) {
                        AttractiveService.setPlaylistLoaded(this.owner);
                    }
                } else {
                    AppLog.log("Nenhuma mídia para ser baixada");
                    this.owner.downloading = false;
                    // With nothing to download and forceDownload set, files in the data directory
                    // that the current playlist does not use are deleted.
                    if (this.owner.forceDownload) {
                        JSONArray playlist = AttractiveService.getPlaylist(this.owner);
                        int t = playlist.length();
                        JSONObject usedFiles = new JSONObject();
                        for (int x = 0; x < t; x++) {
                            try {
                                if (playlist.getJSONObject(x).has("module") && playlist.getJSONObject(x).has("url")) {
                                    String path = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(playlist.getJSONObject(x).getString("url")));
                                    if (path != null) {
                                        // Keys are base names only, for example
                                        // "/sdcard/SignageApp/a.mp4" gives "a.mp4", so files are
                                        // matched by name and not by folder.
                                        usedFiles.put(path.substring(path.lastIndexOf("/") + 1), "1");
                                    }
                                }
                            } catch (Exception e2) {
                                AppLog.log("ERROR runnableDownload(verificando midias usadas): " + e2.getMessage());
                                e2.printStackTrace();
                            }
                        }
                        File fd = new File(Cache.dataDir);
                        // If the directory cannot be listed, listFiles returns null, the loop
                        // throws into the outer catch, and the result messages below are not sent.
                        File[] arquivos = fd.listFiles();
                        for (File file : arquivos) {
                            // atualizar stays -1 only for regular files other than playlist.json
                            // and songs.json (case-insensitive). Directories and those two files
                            // are never deleted.
                            int atualizar = -1;
                            String arquivoDiv = file.getName();
                            if (!file.isFile()) {
                                atualizar = atualizar + 1;
                            } else if (arquivoDiv.equalsIgnoreCase("playlist.json")) {
                                atualizar = atualizar + 1;
                            } else if (arquivoDiv.equalsIgnoreCase("songs.json")) {
                                atualizar = atualizar + 1;
                            }
                            if (atualizar == -1) {
                                String arquivo2 = null;
                                try {
                                    // getString throws for an absent key, which leaves arquivo2
                                    // null and marks the file unused.
                                    arquivo2 = usedFiles.getString(arquivoDiv);
                                } catch (Exception e) {
                                    // arquivo não usado pela playlist
                                }
                                if (arquivo2 == null) {
                                    if (file.delete()) {
                                        ca = "Arquivo:\"" + arquivoDiv + "\" excluido!";
                                    } else {
                                        ca = "Arquivo:\"" + arquivoDiv + "\" impossível excluir!";
                                    }
                                    AppLog.log(ca);
                                }
                            }
                        }
                    }
                    // Reports "download_finish" or "download_empty" depending on pidChanged, then
                    // returns without re-posting, so this pass is over.
                    if (this.owner.pidChanged()) {
                        this.owner.sendPlayerResult("download_finish");
                    } else {
                        this.owner.sendPlayerResult("download_empty");
                    }
                    this.owner.sendResult("updating_process");
                    return;
                }
            } catch (Exception e4) {
                ErrorReporter.report(e4, new StringBuilder("ERROR runnableDownload.downloads: "));
            }
        } else if (System.currentTimeMillis() > this.owner.requestTime + 300000) {
            this.owner.requestTime = System.currentTimeMillis();
            try {
                // This run ends after posting the report and does not itself post the next step.
                // The runnable is re-posted directly only when the post call throws.
                AttractiveService.client.post(AppLog.defaultServerUrl(), AppLog.createParams(), new PlayerStatusHandler(this));
            } catch (final Exception e3) {
                e3.printStackTrace();
                this.owner.handler.post(this.owner.downloadRunnable);
            }
            return;
        }
        try {
            server = 0;
            // Every item has been taken, so the playlist is validated and the pass is closed.
            if (this.owner.downloadQueue.length() == this.owner.downloadCount) {
                AppLog.log("runnableDownload: end");
                final JSONArray arr1 = new JSONArray();
                try {
                    final JSONArray newList = AttractiveService.getPlaylist(this.owner);
                    int t3 = newList.length();
                    JSONObject usedFiles = new JSONObject();
                    for (int i = 0; i < t3; i++) {
                        try {
                            arquivo = null;
                            // An entry is kept only if it names a module that Cache has, and, when
                            // it has a url, that url resolves to a local path.
                            if (newList.getJSONObject(i).has("module")) {
                                if (newList.getJSONObject(i).has("url")) {
                                    String path = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(newList.getJSONObject(i).getString("url")));
                                    if (path != null) {
                                        usedFiles.put(path.substring(path.lastIndexOf("/") + 1), "1");
                                    }
                                    arquivo = path;
                                }
                                if ((!newList.getJSONObject(i).has("url") || arquivo != null) && Cache.hasModule(newList.getJSONObject(i).getString("module"))) {
                                    arr1.put(newList.getJSONObject(i));
                                }
                            }
                        } catch (Exception e2) {
                            AppLog.log("ERROR runnableDownload(verificando midias usadas): " + e2.getMessage());
                            e2.printStackTrace();
                        }
                    }
                    // When no current entry survives but a previous playlist exists, the same
                    // filter is applied to the old one. usedFiles and t3 are replaced with its
                    // values.
                    if (!MediaUtils.isNotEmptyJson(arr1) && MediaUtils.isNotEmptyJson(this.owner.oldPlaylist)) {
                        final JSONArray oldlist = this.owner.oldPlaylist;
                        t3 = oldlist.length();
                        usedFiles = new JSONObject();
                        for (int x = 0; x < t3; x++) {
                            try {
                                arquivo = null;
                                if (oldlist.getJSONObject(x).has("module")) {
                                    if (oldlist.getJSONObject(x).has("url")) {
                                        String path = MediaUtils.resolveLocalPath(MediaUtils.unescapeSlashes(oldlist.getJSONObject(x).getString("url")));
                                        if (path != null) {
                                            usedFiles.put(path.substring(path.lastIndexOf("/") + 1), "1");
                                        }
                                        arquivo = path;
                                    }
                                    if ((!oldlist.getJSONObject(x).has("url") || arquivo != null) && Cache.hasModule(oldlist.getJSONObject(x).getString("module"))) {
                                        arr1.put(oldlist.getJSONObject(x));
                                    }
                                }
                            } catch (Exception e2) {
                                AppLog.log("ERROR runnableDownload(verificando midias usadas): " + e2.getMessage());
                                e2.printStackTrace();
                            }
                        }
                        // Both branches write the whole old playlist, not the filtered arr1. They
                        // differ only in the count that is logged.
                        if (MediaUtils.isNotEmptyJson(arr1) && arr1.length() > 0) {
                            if (!Cache.createPlaylistFile(this.owner.oldPlaylist.toString())) {
                                AppLog.log("Não foi possível recuperar a playlist antiga!");
                            } else {
                                AppLog.log("Arquivo de playlist recuperado com " + arr1.length() + " itens!");
                            }
                        } else if (!Cache.createPlaylistFile(this.owner.oldPlaylist.toString())) {
                            AppLog.log("Não foi possível recuperar a playlist antiga!");
                        } else {
                            AppLog.log("Arquivo de playlist recuperado com " + this.owner.oldPlaylist.length() + " itens!");
                        }
                    }
                    // Still no usable entry: the playlist and songs files are removed and the
                    // state is reset. While pinging, only "download_empty" is reported; otherwise
                    // startDownloadThread is called. Both paths return before the common reset
                    // below.
                    if (!MediaUtils.isNotEmptyJson(arr1)) {
                        fl = new File(Cache.dataDir + "playlist.json");
                        if (fl.exists()) {
                            if (fl.delete()) {
                                ca = "Arquivo:\"playlist.json\" excluido!";
                            } else {
                                ca = "Arquivo:\"playlist.json\" impossível excluir!";
                            }
                            AppLog.log(ca);
                        }
                        fl = new File(Cache.dataDir + "songs.json");
                        if (fl.exists()) {
                            if (fl.delete()) {
                                ca = "Arquivo:\"songs.json\" excluido!";
                            } else {
                                ca = "Arquivo:\"songs.json\" impossível excluir!";
                            }
                            AppLog.log(ca);
                        }
                        this.owner.downloadQueue = new JSONObject();
                        this.owner.downloading = false;
                        this.owner.forceDownload = false;
                        if (this.owner.pinging) {
                            this.owner.sendPlayerResult("download_empty");
                            return;
                        } else {
                            this.owner.startDownloadThread();
                            return;
                        }
                    } else {
                        // t3 holds the length of whichever list was filtered last. If some entries
                        // were dropped, the file is rewritten with the kept ones, for example "De
                        // 10 para 7".
                        if (t3 > arr1.length()) {
                            if (Cache.createPlaylistFile(arr1.toString())) {
                                ca = "Novo arquivo de playlist criado! De " + t3 + " para " + arr1.length();
                            } else {
                                ca = "Não foi possível criar o arquivo!";
                            }
                            AppLog.log(ca);
                        }
                        // Same pruning as in the count step, but usedFiles holds the names of
                        // entries whose url resolved, whether or not their module passed the
                        // filter.
                        if (this.owner.forceDownload) {
                            File f = new File(Cache.dataDir);
                            for (File file : f.listFiles()) {
                                int atualizar = -1;
                                arquivo = file.getName();
                                if (!file.isFile()) {
                                    atualizar = atualizar + 1;
                                } else if (arquivo.equalsIgnoreCase("playlist.json")) {
                                    atualizar = atualizar + 1;
                                } else if (arquivo.equalsIgnoreCase("songs.json")) {
                                    atualizar = atualizar + 1;
                                }
                                if (atualizar == -1) {
                                    String arquivo2 = null;
                                    try {
                                        arquivo2 = usedFiles.getString(arquivo);
                                    } catch (Exception e17) {
                                        // arquivo não usado pela playlist
                                    }
                                    if (arquivo2 == null) {
                                        if (file.delete()) {
                                            ca = "Arquivo:\"" + arquivo + "\" excluido!";
                                        } else {
                                            ca = "Arquivo:\"" + arquivo + "\" impossível excluir!";
                                        }
                                        AppLog.log(ca);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e19) {
                    AppLog.log("ERROR FIM: " + e19.getMessage());
                }
                // This runs even when the block above failed, so the flags and the index are always
                // reset at the end of a pass. The index is checked before the items are cleared.
                if (this.owner.downloadQueue.length() >= this.owner.downloadCount) {
                    this.owner.downloadCount = 0;
                }
                this.owner.downloadQueue = new JSONObject();
                this.owner.downloading = false;
                this.owner.forceDownload = false;
                this.owner.sendMsg("Download Concluído!");
                this.owner.sendPlayerResult("download_finish");
                this.owner.sendResult("updating_process");
                return;
            } else if (this.owner.downloadQueue.length() > 0) {
                JSONObject item1 = this.owner.downloadQueue.getJSONObject(String.valueOf(this.owner.downloadCount));
                this.owner.downloadCount++;
                arquivo = item1.getString("url");
                String final_arquivo = item1.getString("file");
                final Long up = Long.valueOf(item1.getString("upd"));
                // Integer percentage after the increment. With 3 items, the first gives 1*100/3 =
                // 33% and the last gives 100%.
                this.owner.progressText = String.valueOf(this.owner.downloadCount * 100 / this.owner.downloadQueue.length()) + "%";
                fl = new File(final_arquivo);
                // Every fetch uses this one temporary file in the data directory, and the handler
                // is also given the final file.
                final File fo_temp = new File(Cache.dataDir + "attractive.download");
                if (!(AttractiveService.getClockRow(this.owner) == null || AttractiveService.getClockRow(this.owner).isNull("server"))) {
                    server = AttractiveService.getClockRow(this.owner).getLong("server");
                }
                if (MediaUtils.isLoadingUrl(arquivo)) {
                    loading = Cache.getDateLoading();
                    if (loading != null) {
                        server = loading.longValue();
                    }
                }
                exists = fl.exists();
                // A path that resolves outside the data directory is logged and never fetched. The
                // run then treats the item as done and moves on.
                boolean inside = isInsideDataDir(fl);
                if (!inside) {
                    AppLog.log("Arquivo fora do diretório de dados: " + final_arquivo);
                }
                if (inside && (!exists || (MediaUtils.isServerUrl(arquivo) && up.longValue() > server))) {
                    ImageDownloadHandler link = new ImageDownloadHandler(this, fo_temp, fl, arquivo);
                    // Any url not starting with "tpl_" is fetched directly. Server URLs get
                    // "?<upd>" appended, so each new upd value gives a different URL.
                    if (arquivo.indexOf("tpl_") != 0) {
                        String token = "";
                        if (MediaUtils.isServerUrl(arquivo)) {
                            token = "?" + up;
                        }
                        AttractiveService.client.get(arquivo + token, link);
                        // Returns without re-posting; the next step depends on the handler, which
                        // holds this runnable.
                        return;
                    }
                    // "tpl_" names are fetched by a POST to the default server, with params built
                    // from the name.
                    AttractiveService.client.post(AppLog.defaultServerUrl(), AppLog.createParams(arquivo), link);
                    return;
                }
                this.owner.sendMsg("Download iniciado... " + this.owner.progressText + " concluído!");
                // Ends the pass without the end-of-queue cleanup when the index has gone past the
                // queue length.
                if (this.owner.downloadQueue.length() < this.owner.downloadCount) {
                    AppLog.log("runnable Download: force end");
                    this.owner.downloading = false;
                    this.owner.sendPlayerResult("updating_process");
                    this.owner.sendResult("updating_process");
                    return;
                }
            }
            // Schedules the next step right away when the item was skipped or the queue was empty.
            this.owner.handler.post(this.owner.downloadRunnable);
        } catch (final Exception e20) {
            // An exception here is only reported, and nothing is posted, so the pass halts until
            // something posts the runnable again.
            ErrorReporter.report(e20, new StringBuilder("ERROR BAIXANDO: "));
        }
    }

    public DownloadRunnable(AttractiveService attractiveService) {
        this.owner = attractiveService;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison.
     * "/sdcard/SignageApp/../x" becomes "/sdcard/x" and fails. Adding the separator keeps a
     * sibling such as "/sdcard/SignageAppOld" from passing the prefix test. IOException reaches
     * the caller's catch.
     */
    private static boolean isInsideDataDir(File file) throws IOException {
        String base = new File(Cache.dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
