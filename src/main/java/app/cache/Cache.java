/*
 * Manages an on-disk media cache through static helpers that share three directory strings, which
 * callers set before use. URL helpers classify a link by the extension in its last path segment.
 * Lookup and delete helpers turn a URL into a cache name with MediaUtils.cacheFileName and match
 * files named either base.ext or base_<digits>.ext. Other helpers wipe whole folders, clear the
 * configs table, read and write text files, and decode images with downsampling. Each method
 * catches its own failures and logs or reports them, so callers get false, "" or null instead of
 * an exception.
 */
package app.cache;

import util.AppLog;
import util.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.regex.Pattern;

public final class Cache {
    /**
     * Root folder for playlist.json, songs.json and every file handled by createFile and readFile;
     * clearCache joins it to file names by plain concatenation, so it must end with a separator
     * for those paths to land inside it.
     */
    public static String dataDir;
    /**
     * Folder scanned by deleteSongFile and clearSongs, and emptied of regular files by clearCache
     * for "all" or "playlist".
     */
    public static String songsDir;
    /**
     * Folder for modules, templates, images and the loading image; getLoadingFile returns it
     * concatenated with a file name, so it is expected to end with a separator.
     */
    public static String modulesDir;
    /**
     * Stored by setActivity; no method in this class reads it.
     */
    public static Activity activity;

    public static void setActivity(Activity activity) {
        Cache.activity = activity;
    }

    public static boolean isVideo(String url) {
        try {
            int lastIndexOf = url.lastIndexOf("/");
            // A url with no slash, or whose only slash is at index 0, has no usable segment and is
            // rejected.
            if (lastIndexOf <= 0) {
                return false;
            }
            String substring = url.substring(lastIndexOf + 1);
            // The pattern matches any string that contains a digit, so the query is stripped only
            // when the segment has a digit and a '?' past its first character.
            if (Pattern.compile("(.*)?(\\d+)").matcher(substring).find() && (lastIndexOf = substring.indexOf("?")) > 0) {
                substring = substring.substring(0, lastIndexOf);
            }
            // The extension starts at the first dot, so "a.b.mp4" yields ".b.mp" and is rejected;
            // a leading dot or no dot returns false.
            lastIndexOf = substring.indexOf(".");
            if (lastIndexOf <= 0) {
                return false;
            }
            // The extension is padded with one space, cut to at most five characters and trimmed,
            // so the four-letter ".mpeg" fits: ".avi" becomes ".avi " and then ".avi", while
            // ".mpeg4" is cut to ".mpeg" and still counts.
            String trim = (substring.substring(lastIndexOf) + " ").substring(0, (substring.substring(lastIndexOf) + " ").length() < 5 ? (substring.substring(lastIndexOf) + " ").length() : 5).trim();
            return (trim.equalsIgnoreCase(".mp4") || trim.equalsIgnoreCase(".mpg") || trim.equalsIgnoreCase(".mpeg") || trim.equalsIgnoreCase(".wmv")) ? true : trim.equalsIgnoreCase(".avi");
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR isVideo(): "));
            return false;
        }
    }

    /**
     * Same segment and query handling as isVideo, but keeps at most four extension characters and
     * accepts ".mp3" or ".wma"; "track.mp3x" is cut to ".mp3" and passes.
     */
    public static boolean isMp3(String url) {
        if (url.isEmpty() || url.equals("")) {
            return false;
        }
        try {
            int lastIndexOf = url.lastIndexOf("/");
            if (lastIndexOf <= 0) {
                return false;
            }
            url = url.substring(lastIndexOf + 1);
            if (Pattern.compile("(.*)?(\\d+)").matcher(url).find() && (lastIndexOf = url.indexOf("?")) > 0) {
                url = url.substring(0, lastIndexOf);
            }
            lastIndexOf = url.indexOf(".");
            if (lastIndexOf <= 0) {
                return false;
            }
            url = url.substring(lastIndexOf);
            url = url.substring(0, url.length() < 4 ? url.length() : 4);
            if (!url.equalsIgnoreCase(".mp3")) {
                if (!url.equalsIgnoreCase(".wma")) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // The url in the message is the value it held at the failing step, which may already
            // be cut down to its segment or extension.
            ErrorReporter.report(e, new StringBuilder().append("ERROR isMP3(").append(url).append("): "));
        }
        return false;
    }

    public static boolean isGifImage(String url) {
        return isImageFile(url, "gif");
    }

    public static boolean isImage(String url) {
        return isImageFile(url, null);
    }

    /**
     * Extracts the extension as isVideo does, up to five characters. It then checks it against the
     * five image types when extension is null, or against "." plus extension otherwise, so an
     * extension longer than four letters can never match.
     */
    public static boolean isImageFile(String url, String extension) {
        try {
            // With no slash, lastIndexOf gives -1 and the whole string is used as the segment.
            url = url.substring(url.lastIndexOf("/") + 1);
            if (Pattern.compile("(.*)?(\\d+)").matcher(url).find()) {
                int indexOf = url.indexOf("?");
                if (indexOf > 0) {
                    url = url.substring(0, indexOf);
                }
            }
            // A name without a dot makes substring(-1) throw, which the catch reports and turns
            // into false.
            String suffix = (url.substring(url.indexOf(".")) + " ").substring(0, (url.substring(url.indexOf(".")) + " ").length() < 5 ? (url.substring(url.indexOf(".")) + " ").length() : 5).trim();
            if (extension == null) {
                if (suffix.equalsIgnoreCase(".jpg") || suffix.equalsIgnoreCase(".jpeg") || suffix.equalsIgnoreCase(".png")
                        || suffix.equalsIgnoreCase(".webp") || suffix.equalsIgnoreCase(".gif")) {
                    return true;
                }
            } else if (suffix.equalsIgnoreCase("." + extension)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR isImage(): "));
            return false;
        }
    }

    /**
     * Deletes from songsDir the cached copy of a url and every stamped variant. Example: if
     * cacheFileName gives "dir/abc.mp3", then "abc.mp3" and "abc_17.mp3" are removed but
     * "abc_x.mp3" is kept. The name is split at its first dot, and a name with no dot or a leading
     * dot deletes nothing.
     */
    public static void deleteSongFile(String url) {
        try {
            String cacheFileName = MediaUtils.cacheFileName(url);
            int lastIndexOf = cacheFileName.lastIndexOf("/");
            if (lastIndexOf > 0) {
                cacheFileName = cacheFileName.substring(lastIndexOf + 1);
            }
            lastIndexOf = cacheFileName.indexOf(".");
            if (lastIndexOf > 0) {
                String baseName = cacheFileName.substring(0, lastIndexOf);
                String extension = cacheFileName.substring(lastIndexOf + 1);
                File[] listFiles = new File(songsDir).listFiles();
                if (listFiles != null) {
                    // Matches stamped copies such as name_123.ext
                    Pattern compile = Pattern.compile(baseName + "_\\d+\\." + extension);
                    int length = listFiles.length;
                    int i = 0;
                    while (i < length) {
                        File file = listFiles[i];
                        if (file.isFile()) {
                            String name = file.getName();
                            // matches() requires the whole name to fit the pattern, unlike
                            // getModuleUrl, hasModule and getComponentsUrl, which use find().
                            if (name.equals(baseName + "." + extension) || compile.matcher(name).matches()) {
                                // A failed delete is only logged; the scan goes on with the next
                                // file.
                                if (file.delete()) {
                                    AppLog.log("Arquivo " + name + " exclu\u00eddo com sucesso!");
                                } else {
                                    AppLog.log("Arquivo " + name + " erro ao tentar exclu\u00ed-lo!");
                                }
                            }
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.deleteSongFile: "));
        }
    }

    /**
     * Same matching as deleteSongFile, but scans modulesDir and accepts any extension.
     */
    public static void deleteImageFile(String url) {
        try {
            String cacheFileName = MediaUtils.cacheFileName(url);
            int lastIndexOf = cacheFileName.lastIndexOf("/");
            if (lastIndexOf > 0) {
                cacheFileName = cacheFileName.substring(lastIndexOf + 1);
            }
            lastIndexOf = cacheFileName.indexOf(".");
            if (lastIndexOf > 0) {
                String baseName = cacheFileName.substring(0, lastIndexOf);
                String extension = cacheFileName.substring(lastIndexOf + 1);
                File[] listFiles = new File(modulesDir).listFiles();
                if (listFiles != null) {
                    Pattern compile = Pattern.compile(baseName + "_\\d+\\." + extension);
                    int length = listFiles.length;
                    int i = 0;
                    while (i < length) {
                        File file = listFiles[i];
                        if (file.isFile()) {
                            String name = file.getName();
                            if (name.equals(baseName + "." + extension) || compile.matcher(name).matches()) {
                                if (file.delete()) {
                                    AppLog.log("Arquivo " + name + " exclu\u00eddo com sucesso!");
                                } else {
                                    AppLog.log("Arquivo " + name + " erro ao tentar exclu\u00ed-lo!");
                                }
                            }
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.deleteImageFile: "));
        }
    }

    /**
     * Same as deleteImageFile, but acts only when the cache name's extension is exactly "json";
     * any other name deletes nothing.
     */
    public static void deleteTemplateFile(String url) {
        try {
            String cacheFileName = MediaUtils.cacheFileName(url);
            int lastIndexOf = cacheFileName.lastIndexOf("/");
            if (lastIndexOf > 0) {
                cacheFileName = cacheFileName.substring(lastIndexOf + 1);
            }
            lastIndexOf = cacheFileName.indexOf(".");
            if (lastIndexOf > 0) {
                String baseName = cacheFileName.substring(0, lastIndexOf);
                String extension = cacheFileName.substring(lastIndexOf + 1);
                if (extension.equals("json")) {
                    File[] listFiles = new File(modulesDir).listFiles();
                    if (listFiles != null) {
                        Pattern compile = Pattern.compile(baseName + "_\\d+\\." + extension);
                        int length = listFiles.length;
                        int i = 0;
                        while (i < length) {
                            File file = listFiles[i];
                            if (file.isFile()) {
                                String name = file.getName();
                                if (name.equals(baseName + "." + extension) || compile.matcher(name).matches()) {
                                    if (file.delete()) {
                                        AppLog.log("Arquivo " + name + " exclu\u00eddo com sucesso!");
                                    } else {
                                        AppLog.log("Arquivo " + name + " erro ao tentar exclu\u00ed-lo!");
                                    }
                                }
                            }
                            i++;
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.deleteTemplateFile: "));
        }
    }

    /**
     * Deletes every regular file directly inside songsDir and logs each result; subfolders and
     * their contents stay. A missing folder makes listFiles return null, and nothing happens.
     */
    public static void clearSongs() {
        try {
            File[] listFiles = new File(songsDir).listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isFile()) {
                        String prefix = "Arquivo ";
                        String name = file.getName();
                        StringBuilder append;
                        String suffix;
                        if (file.delete()) {
                            append = new StringBuilder(prefix).append(name);
                            suffix = " exclu\u00eddo com sucesso!";
                        } else {
                            append = new StringBuilder(prefix).append(name);
                            suffix = " erro ao tentar exclu\u00ed-lo!";
                        }
                        AppLog.log(append.append(suffix).toString());
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.clearSongs: "));
        }
    }

    /**
     * Accepts "reset" or "all" for both groups, or just "playlist" or "modules"; any other value
     * only writes the start and end log lines. The end line is logged even when the cleanup
     * throws.
     */
    public static void clearCache(String type) {
        AppLog.log("INICIANDO LIMPEZA DE CACHE-------------------------");
        try {
            String suffix;
            StringBuilder stringBuilder;
            if (type.equals("reset")) {
                type = "all";
            }
            if (type.equals("all") || type.equals("playlist")) {
                // playlist.json and songs.json are removed by name first so each gets its own log
                // line; the loop below would otherwise delete them along with the other regular
                // files in dataDir.
                File file = new File(Cache.dataDir + "playlist.json");
                if (file.exists()) {
                    AppLog.log(file.delete() ? "Arquivo:\"playlist.json\" excluido!"
                            : "Arquivo:\"playlist.json\" imposs\u00edvel excluir!");
                }
                file = new File(Cache.dataDir + "songs.json");
                if (file.exists()) {
                    AppLog.log(file.delete() ? "Arquivo:\"songs.json\" excluido!"
                            : "Arquivo:\"songs.json\" imposs\u00edvel excluir!");
                }
                // Only regular files are removed, so subfolders of dataDir, including the modules
                // folder read by readModulesInfo, survive the playlist cleanup.
                File[] listFiles = new File(Cache.dataDir).listFiles();
                for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                    if (listFiles[i].isFile()) {
                        stringBuilder = new StringBuilder("Arquivo(Playlist):\"").append(listFiles[i]);
                        suffix = "\" excluido!";
                        if (!listFiles[i].delete()) {
                            suffix = "\" imposs\u00edvel excluir!";
                        }
                        AppLog.log(stringBuilder.append(suffix).toString());
                    }
                }
                listFiles = new File(Cache.songsDir).listFiles();
                for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                    if (listFiles[i].isFile()) {
                        stringBuilder = new StringBuilder("Arquivo(Playlist):\"").append(listFiles[i]);
                        suffix = "\" excluido!";
                        if (!listFiles[i].delete()) {
                            suffix = "\" imposs\u00edvel excluir!";
                        }
                        AppLog.log(stringBuilder.append(suffix).toString());
                    }
                }
            }
            if (type.equals("all") || type.equals("modules")) {
                // Every entry, directories included, is passed to delete; a folder that is not
                // empty stays and is logged as not deleted.
                File[] moduleFiles = new File(Cache.modulesDir).listFiles();
                for (int i = 0; i < moduleFiles.length; i++) {
                    stringBuilder = new StringBuilder("Arquivo(Modules):\"").append(moduleFiles[i]);
                    suffix = "\" excluido!";
                    if (!moduleFiles[i].delete()) {
                        suffix = "\" imposs\u00edvel excluir!";
                    }
                    AppLog.log(stringBuilder.append(suffix).toString());
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR: N\u00e3o foi possivel limpar o cache. "));
        }
        AppLog.log("-------------------------LIMPEZA DE CACHE FINALIZADA");
    }

    /**
     * Removes every row of the configs table through LocalDatabase. A failure in opening the
     * database or in the DELETE is ignored with no log entry, and the database is closed before
     * its helper.
     */
    public static void clearDatabase(Context context) {
        AppLog.log("Limpando banco de dados");
        try {
            SQLiteOpenHelper localDatabase = new LocalDatabase(context);
            SQLiteDatabase readableDatabase = localDatabase.getReadableDatabase();
            try {
                readableDatabase.execSQL("DELETE FROM configs");
            } catch (Exception e) {
            }
            if (readableDatabase.isOpen()) {
                readableDatabase.close();
            }
            localDatabase.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Returns the number embedded in the loading image's name. It returns null when there is no
     * loading file, when the number is not above 1451602800000, or when parsing fails.
     */
    public static Long getDateLoading() {
        try {
            String loadingFile = getLoadingFile();
            if (!loadingFile.equals("")) {
                // The stamp is read from the file's name: "loading_1500000000000.png" gives
                // "1500000000000.png", then "1500000000000".
                loadingFile = new File(loadingFile).getName().split("_", 2)[1];
                // Keeps the text up to the first dot; a non-numeric result makes Long.valueOf
                // throw, which is reported and turns into null.
                loadingFile = loadingFile.substring(0, loadingFile.indexOf("."));
                if (Long.valueOf(loadingFile).longValue() > Long.valueOf("1451602800000").longValue()) {
                    return Long.valueOf(loadingFile);
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.getDateLoading: "));
        }
        return null;
    }

    /**
     * Returns modulesDir plus the name of the first regular file whose name contains
     * loading_<digits>. followed by jpg, png or gif, or "" when none exists. Because find() is
     * used, the pattern may sit anywhere in the name, and listing order decides which of several
     * matches wins.
     */
    public static String getLoadingFile() {
        try {
            File[] listFiles = new File(Cache.modulesDir).listFiles();
            if (listFiles != null) {
                Pattern compile = Pattern.compile("loading" + "_\\d+\\." + "(jpg|png|gif)");
                for (File file : listFiles) {
                    if (file.isFile() && compile.matcher(file.getName()).find()) {
                        return Cache.modulesDir + file.getName();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.getComponentsUrl: "));
        }
        return "";
    }

    /**
     * Writes content as playlist.json directly in dataDir, replacing any earlier file, and returns
     * createFile's result.
     */
    public static boolean createPlaylistFile(String content) {
        return createFile("playlist.json", "", content);
    }

    /**
     * Returns the joined lines of playlist.json in dataDir, or null when that file does not exist.
     */
    public static String readPlaylist() {
        return readRootFile("playlist.json");
    }

    /**
     * Reads info.json from the modules subfolder of dataDir; readFile adds the slash before the
     * folder.
     */
    public static String readModulesInfo() {
        return readFile("modules", "info.json");
    }

    public static String getModuleUrl(String name) {
        String modulePath = "";
        String templateName = "tpl_" + name;
        if (templateName != null) {
            try {
                if (!templateName.equals("") && !templateName.isEmpty()) {
                    String cacheFileName = MediaUtils.cacheFileName(templateName);
                    int lastIndexOf = cacheFileName.lastIndexOf("/");
                    if (lastIndexOf > 0) {
                        cacheFileName = cacheFileName.substring(lastIndexOf + 1);
                    }
                    lastIndexOf = cacheFileName.indexOf(".");
                    if (lastIndexOf > 0) {
                        String substring = cacheFileName.substring(0, lastIndexOf);
                        cacheFileName = cacheFileName.substring(lastIndexOf + 1);
                        if (cacheFileName.equals("json")) {
                            File[] listFiles = new File(Cache.modulesDir).listFiles();
                            if (listFiles != null) {
                                Pattern compile = Pattern.compile(substring + "_\\d+\\." + cacheFileName);
                                int length = listFiles.length;
                                for (int i = 0; i < length; i++) {
                                    File file = listFiles[i];
                                    // find() lets the stamped pattern match anywhere in a name;
                                    // the loop stops at the first hit in listing order.
                                    if (file.isFile() && (file.getName().equals(substring + "." + cacheFileName) || compile.matcher(file.getName()).find())) {
                                        modulePath = "modules/" + file.getName();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e, new StringBuilder("ERROR Cache.hasModule: "));
            }
        }
        // When nothing matched, modulePath is still "" and readRootFile is called with an empty
        // name.
        return readRootFile(modulePath);
    }

    /**
     * Same lookup as getModuleUrl, but it only reports whether a matching regular file exists. A
     * null or empty name, or a cache name whose extension is not json, gives false.
     */
    public static boolean hasModule(String name) {
        try {
            if (!(name == null || name.equals("") || name.isEmpty())) {
                name = MediaUtils.cacheFileName("tpl_" + name);
                int lastIndexOf = name.lastIndexOf("/");
                if (lastIndexOf > 0) {
                    name = name.substring(lastIndexOf + 1);
                }
                lastIndexOf = name.indexOf(".");
                if (lastIndexOf > 0) {
                    String substring = name.substring(0, lastIndexOf);
                    name = name.substring(lastIndexOf + 1);
                    if (name.equals("json")) {
                        File[] listFiles = new File(Cache.modulesDir).listFiles();
                        if (listFiles != null) {
                            Pattern compile = Pattern.compile(substring + "_\\d+\\." + name);
                            int length = listFiles.length;
                            int i = 0;
                            while (i < length) {
                                File file = listFiles[i];
                                if (file.isFile() && (file.getName().equals(substring + "." + name) || compile.matcher(file.getName()).find())) {
                                    return true;
                                }
                                i++;
                            }
                        }
                        return false;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.hasModule: "));
            return false;
        }
    }

    /**
     * Returns directory plus the name of the first regular file that matches the url's cache name,
     * exactly or with a _<digits> stamp. It returns "" when the url is empty, nothing matches or
     * an error occurs. The directory is concatenated as given, so it must end with a separator to
     * form a real path.
     */
    public static String getComponentsUrl(String url, String directory) {
        try {
            if (!(url.equals("") || url.isEmpty())) {
                String cacheFileName = MediaUtils.cacheFileName(url);
                int lastIndexOf = cacheFileName.lastIndexOf("/");
                if (lastIndexOf > 0) {
                    cacheFileName = cacheFileName.substring(lastIndexOf + 1);
                }
                lastIndexOf = cacheFileName.indexOf(".");
                if (lastIndexOf > 0) {
                    String baseName = cacheFileName.substring(0, lastIndexOf);
                    cacheFileName = cacheFileName.substring(lastIndexOf + 1);
                    File[] listFiles = new File(directory).listFiles();
                    if (listFiles != null) {
                        Pattern compile = Pattern.compile(baseName + "_\\d+\\." + cacheFileName);
                        int length = listFiles.length;
                        int i = 0;
                        while (i < length) {
                            File file = listFiles[i];
                            // Any extension is accepted here, unlike the module lookups, which
                            // require json.
                            if (file.isFile() && (file.getName().equals(baseName + "." + cacheFileName) || compile.matcher(file.getName()).find())) {
                                return directory + file.getName();
                            }
                            i++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR Cache.getComponentsUrl: "));
        }
        return "";
    }

    /**
     * Reads fileName directly under dataDir, returning null if it does not exist.
     */
    public static String readRootFile(String fileName) {
        return readFile("", fileName);
    }

    /**
     * Returns the ratio of the larger of options.outWidth and outHeight to maxSize, rounded up to
     * a whole divisor, or 1 when the side already fits. Example: 3000x2000 with maxSize 1280 gives
     * 2.34, so 3; 2560 gives exactly 2.0, so 2. The options must already hold bounds from a decode
     * run with inJustDecodeBounds.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int maxSize) {
        int sampleSize = 1;
        int largestSide = options.outWidth;
        int height = options.outHeight;
        if (largestSide > height) {
            largestSide = options.outWidth;
        } else {
            largestSide = options.outHeight;
        }
        if (largestSide > maxSize) {
            float ratio = (float) largestSide / maxSize;
            // A fractional ratio is rounded up and an exact one is kept, so the result is the
            // ceiling of the ratio.
            if (ratio > ((int) ratio)) {
                sampleSize = (int) (ratio + 1.0f);
            } else {
                sampleSize = (int) ratio;
            }
        }
        return sampleSize;
    }

    /**
     * Decodes an image file downsampled toward a larger side of 1280 pixels and returns null on
     * any failure. Each failure path also deletes the file at path when it exists, removing an
     * unreadable cached image, and logs whether that delete worked or the file was missing.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        File file = new File(path);
        Exception error;
        try {
            // First pass only reads the image bounds
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Non-positive bounds mean the decoder could not read an image header, because the
            // file is missing or is not a valid image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                if (file.exists()) {
                    if (file.delete()) {
                        AppLog.log("decodeFile ERROR: N\u00e3o foi poss\u00edvel ler a imagem! Arquivo exclu\u00eddo com sucesso!");
                    } else {
                        AppLog.log("decodeFile ERROR: N\u00e3o foi poss\u00edvel ler a imagem! N\u00e3o foi poss\u00edvel excluir o arquivo!");
                    }
                } else {
                    AppLog.log("decodeFile ERROR: Imagem '" + path + "' n\u00e3o encontrada!");
                }
                return null;
            }
            // Must be reset before the second pass, or decodeFile would again fill in only the
            // bounds and return no bitmap.
            options.inJustDecodeBounds = false;
            try {
                // The sample size comes from the bounds read in the first pass, so the order of
                // the two decodes matters.
                options.inSampleSize = calculateSampleSize(options, 1280);
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null && options.outWidth > 0 && options.outHeight > 0) {
                    return bitmap;
                }
                if (file.exists()) {
                    if (file.delete()) {
                        AppLog.log("decodeFile ERROR: N\u00e3o foi poss\u00edvel ler a imagem! Arquivo exclu\u00eddo com sucesso!");
                        return null;
                    }
                    AppLog.log("decodeFile ERROR: N\u00e3o foi poss\u00edvel ler a imagem! N\u00e3o foi poss\u00edvel excluir o arquivo!");
                    return null;
                }
                AppLog.log("decodeFile ERROR: Imagem '" + path + "' n\u00e3o encontrada!");
                return null;
            } catch (Exception e) {
                // If building or writing this log throws, control falls through to the shared
                // handler below with the new exception.
                try {
                    StringBuilder builder;
                    if (file.exists()) {
                        if (file.delete()) {
                            builder = new StringBuilder();
                            builder.append("decodeFile ERROR Exception: N\u00e3o foi poss\u00edvel ler a imagem! Arquivo exclu\u00eddo com sucesso! ");
                        } else {
                            builder = new StringBuilder();
                            builder.append("decodeFile ERROR Exception: N\u00e3o foi poss\u00edvel ler a imagem! N\u00e3o foi poss\u00edvel excluir o arquivo! ");
                        }
                    } else {
                        builder = new StringBuilder();
                        builder.append("decodeFile ERROR Exception: Imagem '");
                        builder.append(path);
                        builder.append("' n\u00e3o encontrada! ");
                    }
                    AppLog.log(builder.append(e.getMessage()).toString());
                    e.printStackTrace();
                    return null;
                } catch (Exception e2) {
                    error = e2;
                }
            }
        } catch (Exception e) {
            error = e;
        }
        // Reached only from the two catch blocks above, so error is always set; it repeats the
        // delete-and-log step with that exception's message.
        AppLog.log(file.exists()
                ? (file.delete()
                ? new StringBuilder("decodeFile ERROR Exception: N\u00e3o foi poss\u00edvel ler a imagem! Arquivo exclu\u00eddo com sucesso! ")
                : new StringBuilder("decodeFile ERROR Exception: N\u00e3o foi poss\u00edvel ler a imagem! N\u00e3o foi poss\u00edvel excluir o arquivo! "))
                .append(error.getMessage()).toString()
                : "decodeFile ERROR Exception: Imagem '" + path + "' n\u00e3o encontrada! " + error.getMessage());
        error.printStackTrace();
        return null;
    }

    /**
     * Writes content to dataDir + folder + "/" + fileName, or to dataDir + fileName when folder is
     * empty, deleting any existing file first. Returns true when the file exists afterwards, and
     * false after logging any exception. Because the old file is removed before writing, a failed
     * write leaves neither the old nor the new content.
     */
    public static boolean createFile(String fileName, String folder, String content) {
        String separator;
        StringBuilder append = new StringBuilder().append(dataDir).append(folder);
        String empty = "";
        if (folder.length() > 0) {
            separator = "/";
        } else {
            separator = empty;
        }
        File file = new File(append.append(separator).toString(), fileName);
        try {
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // getBytes() encodes with the platform default charset, which is UTF-8 on Android.
                fileOutputStream.write(content.getBytes());
                fileOutputStream.flush();
            } finally {
                // The finally block closes the stream even when write or flush throws.
                fileOutputStream.close();
            }
            if (file.exists()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            AppLog.log("ERRO createFile(" + file + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads dataDir/folder/fileName, giving the folder a leading slash only when it is not empty.
     * Returns null if the file does not exist, the joined text on success, and on a read error
     * whatever was read so far, possibly "".
     */
    public static String readFile(String folder, String fileName) {
        String content = "";
        if (!folder.equals("")) {
            folder = "/" + folder;
        }
        File file = new File(Cache.dataDir + folder, fileName);
        try {
            if (!file.exists()) {
                return null;
            }
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            try {
                // Lines are joined without separators
                while (bufferedReader.ready()) {
                    content = content + bufferedReader.readLine();
                }
            } finally {
                bufferedReader.close();
                fileReader.close();
            }
            return content;
        } catch (Exception e) {
            AppLog.log("readFile(" + file + "): " + e.getMessage());
            return content;
        }
    }
}
