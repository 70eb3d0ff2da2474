/*
 * Handles the end of one queued file download. onSuccess checks the temporary file's size and
 * detected format, clears the older cache entry matching the URL, and moves the file onto
 * targetFile. When the owner's config has "w" and "h", it then decodes cached images and may
 * re-encode them in place. onFailure logs the status and headers and removes the partial file.
 * Both paths read the owner's progressText, handler and downloadRunnable, and they end by posting
 * that runnable, so the next download is started from the handler rather than from inside this
 * callback.
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import media.MediaHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

import app.cache.Cache;
import app.cache.MediaUtils;

/**
 * Receives a download into a temporary file, checks it, moves it onto the final cache path and,
 * for images, may shrink it in place. Every outcome ends by posting the service's downloadRunnable
 * so the download queue moves on.
 */
public final class ImageDownloadHandler extends FileAsyncHttpResponseHandler {
    /**
     * Source URL. It is logged and passed to the Cache and MediaUtils checks that pick which old
     * entry to delete.
     */
    public final String url;
    /**
     * Gives access to the owner service, whose config, progress text, handler and downloadRunnable
     * both callbacks use.
     */
    public final DownloadRunnable task;
    /**
     * Final location. Both the rename and every later image decode, overwrite and delete act on
     * this path, never on the temporary file.
     */
    public final File targetFile;

    /**
     * file is the temporary download destination handed to the base handler. targetFile is the
     * final cache path. url is the source URL, which is used both for logging and to decide which
     * cache entry to replace.
     */
    public ImageDownloadHandler(DownloadRunnable task, File file, File targetFile, String url) {
        // The base handler writes the response body into this temporary file, and it is the file
        // handed back to onSuccess and onFailure.
        super(file);
        this.task = task;
        this.targetFile = targetFile;
        this.url = url;
    }

    /**
     * Runs once the body is fully written to the temporary file. It first settles the file's fate
     * (delete empty or unsupported, clear the old cache entry, rename onto targetFile), then
     * optionally downsamples or recompresses the image at targetFile. Each stage logs one outcome
     * line. Failures inside the image stage delete the target rather than leave an unreadable file
     * in the cache.
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, File file) {
        long originalSize;
        FileOutputStream fileOutputStream;
        String target;
        // Sent before any checks, so progress is reported even when the file is then rejected.
        this.task.owner.sendMsg("Download iniciado... " + this.task.owner.progressText + " concluído!");
        boolean renamed = false;
        target = this.targetFile.toString();
        // Format is detected from the final path and the response headers. A null result marks the
        // file unsupported and selects the delete branch further down.
        String format = MediaHelper.detectFormat(target, headers);
        String contType = MediaHelper.getMimeType(headers);
        StringBuilder builder = new StringBuilder("Download Concluído:\n---- URL: ")
                .append(this.url)
                .append("\n---- MimeType: ").append(contType)
                .append("\n---- Tamanho: ")
                .append(AttractiveService.formatSize(file.length()))
                .append("[");
        String errDesc;
        if (format == null) {
            errDesc = "Não Suportado";
        } else {
            errDesc = "OK";
        }
        builder.append(errDesc).append("]");
        AppLog.log(builder.toString());
        // Holds the single outcome line logged after the first stage. The image stage's exception
        // handlers later reuse it for their own messages.
        String errorMsg = "";
        // Checked first, so an empty body is never renamed even if its format was recognised.
        // File.length() also returns 0 for a missing file, which is why exists() is tested to tell
        // "empty" from "not found".
        if (file.length() == 0) {
            if (file.exists()) {
                if (file.delete()) {
                    errorMsg = "---- Arquivo Vazio Excluído: " + file;
                } else {
                    errorMsg = "---- ERROR Não foi possível Excluir o Arquivo Vazio: " + file;
                }
            } else {
                errorMsg = "---- ERROR Inesperado Arquivo Baixado: " + file + " Não encontrado!";
            }
        } else if (format != null) {
            try {
                // Old cache entries are cleared before the rename so the new file replaces them.
                // The three URL and path tests are tried in order, and only the first match acts.
                if (MediaUtils.isLoadingUrl(this.url)) {
                    // Each successful delete asks Cache for another loading file, up to three in
                    // total. The chain stops at the first empty path or failed delete, and only a
                    // failure of the first delete is logged.
                    String loadImagePath = Cache.getLoadingFile();
                    if (!loadImagePath.isEmpty()) {
                        if (new File(loadImagePath).delete()) {
                            AppLog.log("Imagem loading: " + loadImagePath + " excluida!!!");
                            String loadImagePathNo1 = Cache.getLoadingFile();
                            if (!loadImagePathNo1.isEmpty() && new File(loadImagePathNo1).delete()) {
                                AppLog.log("Imagem loading: " + loadImagePathNo1 + " excluida!!!");
                                String loadImagePathNo2 = Cache.getLoadingFile();
                                if (!loadImagePathNo2.isEmpty() && new File(loadImagePathNo2).delete()) {
                                    AppLog.log("Imagem loading: " + loadImagePathNo2 + " excluida!!!");
                                }
                            }
                        } else {
                            AppLog.log("Não foi possível excluir a imagem de loading: " + loadImagePath + "!!!");
                        }
                    }
                } else if (MediaUtils.isInSongsDir(this.targetFile.toString())) {
                    Cache.deleteSongFile(this.url);
                } else if (MediaUtils.isModuleUrl(this.url)) {
                    // Template module URLs go to deleteTemplateFile; every other module URL goes
                    // to deleteImageFile.
                    boolean isImg = true;
                    if (MediaUtils.isTemplate(this.url)) {
                        isImg = false;
                    }
                    if (isImg) {
                        Cache.deleteImageFile(this.url);
                    } else {
                        Cache.deleteTemplateFile(this.url);
                    }
                }
            } catch (Exception ex) {
                // A cleanup failure is only reported; the rename below still runs.
                ErrorReporter.report(ex, new StringBuilder("ERROR Loading: "));
            }
            // Videos are checked before the rename. If the metadata read throws or gives no
            // duration, the duration becomes "0", which still passes the check below, so the file
            // is kept.
            if (Cache.isVideo(this.url)) {
                String duration;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.toString());
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    duration = "0";
                } finally {
                    try {retriever.release();} catch (Exception ex) {}
                }
                AppLog.log("---- Duracao: " + duration);
                // A null duration is read as 0. Any value of 0 or more keeps the file, so only a
                // negative duration leads to deletion.
                int number = Integer.valueOf(duration == null ? "0" : duration);
                if (number > -1) {
                    if (file.renameTo(this.targetFile)) {
                        errorMsg = "---- Renomeando arquivo para: " + target;
                    } else {
                        errorMsg = "---- ERROR Não foi possível renomear o Arquivo: " + file + " Para: " + target;
                    }
                } else if (file.delete()) {
                    errorMsg = "---- ERROR Arquivo Corrompido excluído com sucesso";
                } else {
                    errorMsg = "---- ERROR Arquivo Corrompido não foi possível excluí-lo";
                }
            } else {
                // Outside the video case the file is renamed without content checks. A failed
                // rename leaves the temporary file in place and is only logged.
                renamed = file.renameTo(this.targetFile);
                if (renamed) {
                    errorMsg = "---- Renomeando arquivo para: " + target;
                } else {
                    errorMsg = "---- ERROR Não foi possível renomear o Arquivo: " + file + " Para: " + target;
                }
            }
        } else if (file.exists()) {
            if (file.delete()) {
                errorMsg = "---- Arquivo Não Suportado Excluído: " + file;
            } else {
                errorMsg = "---- ERROR Não foi possível Excluir o Arquivo Não Suportado: " + file;
            }
        } else {
            errorMsg = "---- ERROR Inesperado Arquivo Baixado: " + file + " Não encontrado!";
        }
        AppLog.log(errorMsg);
        try {
            // The image stage needs a config with non-null "w" and "h", and a target that
            // Cache.isImage accepts. It always reads from target, whatever the rename above did.
            if (this.task.owner.config != null && !this.task.owner.config.isNull("w") && !this.task.owner.config.isNull("h") && Cache.isImage(target)) {
                // set when the image could not be read or must not be compressed
                boolean redim = false;
                // The larger configured side, capped at 1280. For example, w=1920 and h=1080 give
                // 1280, while w=800 and h=600 give 800.
                int maxSize = Math.min(Math.max(this.task.owner.config.getInt("w"), this.task.owner.config.getInt("h")), 1280);
                // Taken before any re-encode. It drives the 524288-byte threshold and the "from"
                // size in the log lines.
                originalSize = this.targetFile.length();
                AppLog.log("---- Processando imagem:");
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                // The first decode only fills outWidth and outHeight, without allocating pixels,
                // so the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                try {
                    BitmapFactory.decodeFile(target, options);
                    // The sample size is computed from the full bounds and maxSize. The decode
                    // below uses it, so outWidth and outHeight then hold the reduced size, and the
                    // logs multiply them back. For example, 2560x1440 at inSampleSize 2 decodes to
                    // 1280x720 and is logged as 2560x1440.
                    options.inSampleSize = Cache.calculateSampleSize(options, maxSize);
                    // Bounds of 1 or less are treated as an unreadable image. The target is
                    // deleted, and redim blocks any compression.
                    if (options.outWidth <= 1 || options.outHeight <= 1) {
                        String errMsg;
                        if (this.targetFile.exists()) {
                            if (this.targetFile.delete()) {
                                errMsg = "-------- ERROR na leitura da " +
                                        "imagem! Arquivo excluído com sucesso!";
                            } else {
                                errMsg = "-------- ERROR na leitura da " +
                                        "imagem! Não foi possível excluir o arquivo!";
                            }
                        } else {
                            errMsg = "-------- ERROR Inesperado " +
                                    "Arquivo de Imagem: '" + target + "' não encontrado!";
                        }
                        AppLog.log(errMsg);
                        redim = true;
                    } else {
                        options.inJustDecodeBounds = false;
                        try {
                            // This full decode produces the bitmap the compression steps write
                            // out. It stays null on every path that sets redim.
                            bitmap = BitmapFactory.decodeFile(target, options);
                            // A bounds read can succeed while the pixel decode still returns null.
                            // That case is handled like an unreadable file.
                            if (bitmap == null || options.outWidth <= 1 || options.outHeight <= 1) {
                                String errMsg;
                                if (this.targetFile.exists()) {
                                    if (this.targetFile.delete()) {
                                        errMsg = "-------- ERROR " +
                                                "na leitura da imagem! Arquivo " +
                                                "excluído com sucesso!";
                                    } else {
                                        errMsg = "-------- ERROR " +
                                                "na leitura da imagem! Não foi po" +
                                                "ssível excluir o arquivo!";
                                    }
                                } else {
                                    errMsg = "-------- ERROR " +
                                            "Inesperado Arquivo de " +
                                            "Imagem: '" + target + "' não encontrado!";
                                }
                                AppLog.log(errMsg);
                                redim = true;
                            } else {
                                AppLog.log("-------- Dimens" +
                                        "ão: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) +
                                        "\n-------- " +
                                        "Redimencionar: " + (options.inSampleSize > 1 ? options.inSampleSize + " vezes" : "Não"));
                            }
                        } catch (Exception ex) {
                            // Unlike the branches above, this handler writes errorMsg, the outer
                            // variable, rather than a local message.
                            if (this.targetFile.exists()) {
                                if (this.targetFile.delete()) {
                                    errorMsg = "-------- ERROR " +
                                            "Exception na leitura da " +
                                            "imagem! Arquivo excluído com sucesso! " +
                                            ex.getMessage();
                                } else {
                                    errorMsg = "-------- ERRO" +
                                            "R Exception na leitura da imag" +
                                            "em! Não foi possível excluir o arquivo! " +
                                            ex.getMessage();
                                }
                            } else {
                                errorMsg = "-------- " +
                                        "ERROR Exception Inesperado " +
                                        "Arquivo de Imagem: '" + target + "' não encontrado! " +
                                        ex.getMessage();
                            }
                            AppLog.log(errorMsg);
                            ex.printStackTrace();
                            redim = true;
                        }
                    }
                } catch (Exception ex) {
                    // Catches failures from the bounds decode or the sample-size computation. It
                    // deletes the target just like a read error does.
                    String errMsg;
                    if (this.targetFile.exists()) {
                        if (this.targetFile.delete()) {
                            errMsg = "-------- ERROR Exception na leitura da imagem! Arquivo excluído com sucesso!";
                        } else {
                            errMsg = "-------- ERROR Exception na leitura da imagem! Não foi possível excluir o arquivo!";
                        }
                    } else {
                        errMsg = "-------- ERROR Exception Inesperado Arquivo de Imagem: '" + target + "' não encontrado!";
                    }
                    AppLog.log(errMsg);
                    ex.printStackTrace();
                    redim = true;
                }
                // Images under Cache.modulesDir are never re-encoded, although they can still be
                // deleted by the read checks above.
                if (target.indexOf(Cache.modulesDir) != -1) {
                    redim = true;
                }
                // Re-encoding happens when the bitmap was downsampled or the original file exceeds
                // 524288 bytes. For example, a 300 KB file at sample size 1 is left untouched,
                // while a 600 KB file at sample size 1 is re-encoded at full size.
                if (!redim && (options.inSampleSize > 1 || originalSize > 524288)) {
                    AppLog.log("---- Compactando imagem:");
                    if (!redim) {
                        // Opening the stream truncates the file at once. The bitmap already in
                        // memory becomes the only copy of the image, so a later failure ends with
                        // the file deleted. An open failure is caught by the FileNotFoundException
                        // handler at the end.
                        fileOutputStream = new FileOutputStream(target);
                        // GIFs take a two-pass route: WEBP at quality 0, then a check of the
                        // result, then, only if still too large, a PNG re-encode. Both passes
                        // write under the same name.
                        if (Cache.isGifImage(target)) {
                            boolean result = false;
                            try {
                                result = bitmap.compress(Bitmap.CompressFormat.WEBP, 0, fileOutputStream);
                                AppLog.log("-------- Redimencionando[GIF]: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + options.outHeight + "" + " ]\n" +
                                        "-------- Comprimindo: " + (result ? "OK => " + AttractiveService.formatSize(originalSize) + " to " + AttractiveService.formatSize(this.targetFile.length()) : "ERROR"));
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                // A compression that fails without throwing leaves a truncated file.
                                if (!result) {
                                    // The file is removed here, but result stays false, which
                                    // skips the second pass.
                                    this.targetFile.delete();
                                }
                            } catch (Exception ex) {
                                // The stream is closed before the delete so the partly written
                                // file can be removed. result stays false, so no second pass
                                // follows.
                                fileOutputStream.close();
                                File outputFile = new File(target);
                                if (outputFile.exists()) {
                                    if (outputFile.delete()) {
                                        errorMsg = "-------- ERROR Exception ao redimencionar[GIF]" +
                                                ". Arquivo excluído com sucesso!";
                                    } else {
                                        errorMsg = "-------- ERROR Exception ao redimencionar" +
                                                "[GIF]. Não foi possível excluir o arquivo!";
                                    }
                                } else {
                                    errorMsg = "-------- ERROR Exception Inesperado" +
                                            " ao redimencionar[GIF]: '" + target + "' não encontrado!";
                                }
                                AppLog.log(errorMsg);
                            }
                            if (result) {
                                // The WEBP just written becomes the new baseline. Its size is what
                                // the later error and conversion messages report.
                                originalSize = this.targetFile.length();
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                // Re-reads only the bounds of the written WEBP, to confirm it
                                // decodes and to size the optional second pass.
                                BitmapFactory.decodeFile(target, options);
                                if (options.outWidth > 1 && options.outHeight > 1) {
                                    AppLog.log("-------- Compressão[GIF] realizada com Sucesso!");
                                } else {
                                    if (this.targetFile.exists()) {
                                        if (this.targetFile.delete()) {
                                            errorMsg = "-------- ERROR na com" +
                                                    "pressão do arquivo: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Arquivo excluído com sucesso!";
                                        } else {
                                            errorMsg = "-------- ERROR na com" +
                                                    "pressão do arquivo: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Não foi possível excluir o arquivo!";
                                        }
                                    } else {
                                        errorMsg = "-------- ERROR Inesperado" +
                                                " na compressão do arquivo: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ") não encontrado!";
                                    }
                                    AppLog.log(errorMsg);
                                    redim = true;
                                }
                                // Recomputed for the WEBP's bounds. The PNG pass runs only if this
                                // gives more than 1 and the bounds check above did not fail.
                                options.inSampleSize = Cache.calculateSampleSize(options, maxSize);
                                if (!redim && options.inSampleSize > 1) {
                                    AppLog.log("-------- Compactando[GIF]...");
                                    options.inJustDecodeBounds = false;
                                    // Decodes the WEBP with the new sample size. The null and
                                    // bounds check here uses 0 rather than 1 as the limit.
                                    Bitmap bitmap2 = BitmapFactory.decodeFile(target, options);
                                    if (bitmap2 == null || options.outWidth <= 0 || options.outHeight <= 0) {
                                        File outputFile = new File(target);
                                        if (outputFile.exists()) {
                                            if (outputFile.delete()) {
                                                errorMsg = "-------- E" +
                                                        "RROR Exception na conversão do arquivo[GIF to" +
                                                        " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Arquivo excluído com sucesso!";
                                            } else {
                                                errorMsg = "-------- E" +
                                                        "RROR Exception na conversão do arquivo[GIF to" +
                                                        " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Não foi possível excluir o arquivo!";
                                            }
                                        } else {
                                            errorMsg = "-------- ERROR Exce" +
                                                    "ption Inesperado na conversão do arquivo[GIF to" +
                                                    " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ") não encon" +
                                                    "trado!";
                                        }
                                        AppLog.log(errorMsg);
                                    } else {
                                        // Reopening truncates the WEBP. From this point only
                                        // bitmap2 in memory holds the image.
                                        fileOutputStream = new FileOutputStream(target);
                                        try {
                                            // PNG is lossless, so the 0 quality hint is ignored.
                                            // Any size reduction comes from the smaller decoded
                                            // bitmap alone.
                                            boolean convert = bitmap2.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
                                            AppLog.log("-------- Convertendo [GIF] para " +
                                                    "[PNG]: " +
                                                    (convert ? "OK(" + AttractiveService.formatSize(originalSize) + " para " + AttractiveService.formatSize(this.targetFile.length()) + ")" : "ERROR"));
                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                            // A compression that fails without throwing leaves a truncated file.
                                            if (!convert) {
                                                this.targetFile.delete();
                                            }
                                        } catch (Exception ex) {
                                            // Same cleanup as the first pass: close, then delete
                                            // what was partly written.
                                            fileOutputStream.close();
                                            File outputFile = new File(target);
                                            if (outputFile.exists()) {
                                                if (outputFile.delete()) {
                                                    errorMsg = "-------- E" +
                                                            "RROR Exception na conversão do arquivo[GIF to" +
                                                            " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Arquivo excluído com sucesso!";
                                                } else {
                                                    errorMsg = "-------- E" +
                                                            "RROR Exception na conversão do arquivo[GIF to" +
                                                            " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ")! Não foi possível excluir o arquivo!";
                                                }
                                            } else {
                                                errorMsg = "-------- ERROR Exce" +
                                                        "ption Inesperado na conversão do arquivo[GIF to" +
                                                        " PNG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ") não encon" +
                                                        "trado!";
                                            }
                                            AppLog.log(errorMsg);
                                        }
                                    }
                                }
                            }
                        } else {
                            try {
                                // Every image that is not a GIF, whatever its original format, is
                                // rewritten as JPEG at quality 90 under its existing file name.
                                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                AppLog.log("-------- Redimencionando[JPG]: " + (options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + options.outHeight + "\n-------- Comprimindo: " + (result ? "OK => " + AttractiveService.formatSize(originalSize) + " to " + AttractiveService.formatSize(this.targetFile.length()) : "ERROR"));
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                // A compression that fails without throwing leaves a truncated file.
                                if (!result) {
                                    this.targetFile.delete();
                                }
                            } catch (Exception ex) {
                                fileOutputStream.close();
                                // A new File is built from target, but it points at the same path
                                // as targetFile.
                                File outputFile = new File(target);
                                if (outputFile.exists()) {
                                    if (outputFile.delete()) {
                                        errorMsg = "-------- ERROR Exception a" +
                                                "o redimencionar[JPG]'" + target + "'(" + AttractiveService.formatSize(originalSize) + "). Arquivo excluído com sucesso!";
                                    } else {
                                        errorMsg = "-------- ERROR Exception a" +
                                                "o redimencionar[JPG]'" + target + "'(" + AttractiveService.formatSize(originalSize) + "). Não foi possível excluir o arquivo!";
                                    }
                                } else {
                                    errorMsg = "-------- ERROR Exception" +
                                            " Inesperado ao redimencionar[JPG]: '" + target + "'(" + AttractiveService.formatSize(originalSize) + ") não encontrado!";
                                }
                                AppLog.log(errorMsg);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // JSONException can only come from the getInt calls that read "w" and "h".
            AppLog.log("ERROR Teste[2]: " + ex.getMessage());
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            // Raised when the output stream for target cannot be opened, which skips that
            // re-encode.
            AppLog.log("ERROR Teste[3]: " + ex.getMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            // Raised by flush or close on the output stream, including the close calls inside the
            // catch blocks.
            AppLog.log("ERROR Teste[4]: " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other failure in the image stage is sent to ErrorReporter. Control still reaches
            // the post below.
            ErrorReporter.report(ex, new StringBuilder("ERROR (AttractiveServiceException) => "));
        }
        // Requests a collection after the decoded bitmaps go out of use. The VM may ignore the
        // request.
        System.gc();
        // Posting defers the next queue step to the handler's thread until after this callback
        // returns, instead of running it nested inside it.
        this.task.owner.handler.post(this.task.owner.downloadRunnable);
    }

    /**
     * Called when the request fails. It logs the status, the throwable's message and every header,
     * deletes the temporary file, and then advances the queue just as onSuccess does. targetFile
     * and the cache are left untouched, so an earlier cached copy stays in use.
     */
    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        AppLog.log("ERROR DOWNLOAD -> statusCode: " + statusCode + " | Throwable: " + throwable.getMessage() + "\nHeader Info START\nURL: " + this.url);
        // Headers can be null, for example when no response arrived, so the loop is guarded.
        if (headers != null) {
            for (Header header : headers) {
                AppLog.log(header.getName() + ": " + header.getValue());
            }
        }
        AppLog.log("Header Info END");
        // Removes whatever partial body was written. The result of delete is not checked.
        if (file.exists()) {
            file.delete();
        }
        // Same progress text as on success, so this message does not tell a failure apart from a
        // completed download.
        this.task.owner.sendMsg("Download iniciado... " + this.task.owner.progressText + " concluído!");
        this.task.owner.handler.post(this.task.owner.downloadRunnable);
    }
}
