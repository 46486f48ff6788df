/*
 * Unpacks a .rar or .zip archive into a target folder on a background thread and reports progress,
 * success or failure through a Callback. extractArchive picks the path from the file name's
 * suffix. RAR archives go to an external unrar executable run as a child process, and its output
 * lines are counted as files. ZIP archives are streamed through ZipInputStream. Both paths finish
 * by moving the contents of a top-level "game" subfolder up into the target and calling onSuccess.
 * cancel sets a volatile flag that the worker loops poll, and it also destroys a running unrar
 * process, so it can be called from another thread.
 */
package com.re5.recompiled;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveExtractor {

    private static final String TAG = "ArchiveExtractor";
    /**
     * 64 KiB, used for the asset copy, the content copy and the zip stream buffering.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Volatile because cancel() writes it on the caller's thread while the worker thread reads it.
     * Nothing ever resets it, so once an instance is cancelled, later extractArchive calls on it
     * stop at their first check.
     */
    private volatile boolean isCancelled = false;
    /**
     * Assigned only when extractRarNative starts unrar, and kept so cancel() can destroy that
     * process.
     */
    private Process unrarProcess = null;

    public void cancel() {
        isCancelled = true;
        if (unrarProcess != null) {
            try {
                unrarProcess.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every call happens on the worker thread, not the UI thread. progress carries whole
     * megabytes copied while a RAR is being cached, and otherwise a running file count. Every call
     * in this class passes -1 for totalFiles.
     */
    public interface Callback {
        void onProgress(String currentFile, long progress, int totalFiles);
        void onSuccess(int totalFiles, long totalBytes);
        void onError(String errorMessage);
    }

    /**
     * Looks in this order: libunrar.so in the native library dir, then /data/local/tmp/unrar, then
     * a copy of the "unrar" asset in the code cache dir. If all of them fail, it still returns the
     * nativeBin path, so the later process start throws and extractArchive's catch turns that into
     * onError.
     */
    private static File findExecutableUnrar(Context context) {
        File nativeBin = new File(context.getApplicationInfo().nativeLibraryDir, "libunrar.so");
        if (nativeBin.exists() && nativeBin.canExecute()) return nativeBin;

        File localBin = new File("/data/local/tmp/unrar");
        if (localBin.exists() && localBin.canExecute()) return localBin;

        File extractedBin = new File(context.getCodeCacheDir(), "unrar");
        if (extractFromAssets(context, extractedBin)) {
            // Passing false for ownerOnly marks the copied binary executable for all users, not
            // just the app.
            extractedBin.setExecutable(true, false);
            return extractedBin;
        }
        return nativeBin;
    }

    /**
     * Overwrites outFile with the asset "unrar". Any exception, such as a missing asset, is logged
     * and gives false.
     */
    private static boolean extractFromAssets(Context context, File outFile) {
        try (InputStream is = context.getAssets().open("unrar");
             FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Falha ao extrair asset unrar", e);
            return false;
        }
    }

    /**
     * Returns at once. All work and every callback run on a new thread, and any exception thrown
     * by either path ends in a single onError carrying the exception message.
     */
    public void extractArchive(Context context, Uri archiveUri, String directFilePath, File targetDir, Callback callback) {
        new Thread(() -> {
            try {
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    callback.onError(L.t("Não foi possível criar a pasta: ") + targetDir.getAbsolutePath());
                    return;
                }

                // directFilePath wins over the Uri's display name. Lowercasing lets
                // "GAME.RAR" match. Every name that does not end in ".rar" goes to the ZIP path.
                String fileName = "";
                if (directFilePath != null) fileName = new File(directFilePath).getName();
                else if (archiveUri != null) fileName = ModInstaller.displayName(context, archiveUri);
                if (fileName == null) fileName = "arquivo";
                fileName = fileName.toLowerCase();

                boolean isRar = fileName.endsWith(".rar");

                if (isRar) {
                    extractRarNative(context, archiveUri, directFilePath, fileName, targetDir, callback);
                } else {
                    extractZip(context, archiveUri, targetDir, callback);
                }
            } catch (Exception e) {
                Log.e(TAG, "Falha na extração", e);
                callback.onError(L.t("Erro na descompactação: ") + e.getMessage());
            }
        }).start();
    }

    private void extractRarNative(Context context, Uri archiveUri, String directFilePath, String fileName, File targetDir, Callback callback) throws Exception {
        File unrarBin = findExecutableUnrar(context);

        String targetRarPath = directFilePath;
        File tempRarFile = null;

        // fileName is the Uri's display name, lowercased. When only a Uri named game.rar is given
        // and the provider reports the size of Downloads/game.rar, that file is taken to be the
        // picked one and used, and the Uri's content is then never read. Otherwise the Uri is
        // copied to cache/import_temp.rar, because unrar needs a real file path.
        if (targetRarPath == null && archiveUri != null) {
            File fallbackFile = GameStorage.downloadedRar();
            long pickedSize = -1;
            try (Cursor c = context.getContentResolver().query(
                    archiveUri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) pickedSize = c.getLong(0);
            } catch (Exception ignored) {
            }
            if (fallbackFile.exists() && fileName.equals("game.rar") && pickedSize == fallbackFile.length()) {
                targetRarPath = fallbackFile.getAbsolutePath();
            } else {
                tempRarFile = new File(context.getCacheDir(), "import_temp.rar");
                try (InputStream is = context.getContentResolver().openInputStream(archiveUri);
                     FileOutputStream out = new FileOutputStream(tempRarFile)) {
                    if (is == null) {
                        callback.onError(L.t("Não foi possível abrir o arquivo."));
                        return;
                    }
                    byte[] buf = new byte[BUFFER_SIZE];
                    int r;
                    long copied = 0;
                    while ((r = is.read(buf)) != -1) {
                        if (isCancelled) {
                            if (tempRarFile.exists()) tempRarFile.delete();
                            callback.onError(L.t("Cancelado."));
                            return;
                        }
                        out.write(buf, 0, r);
                        copied += r;
                        // Integer division gives whole megabytes. For example, 5,500,000 bytes
                        // copied reports 5.
                        callback.onProgress(L.t("Copiando arquivo para extração..."), copied / (1024 * 1024), -1);
                    }
                }
                targetRarPath = tempRarFile.getAbsolutePath();
            }
        }

        if (targetRarPath == null) {
            callback.onError(L.t("Arquivo .rar não encontrado."));
            return;
        }

        // Measured before extraction, so onSuccess receives the archive's size, not the number of
        // bytes extracted.
        long fileSize = new File(targetRarPath).length();
        // "x" extracts with folder paths, "-y" answers yes to every prompt, and "-o+" overwrites
        // existing files. The trailing separator makes unrar treat the destination as a folder.
        ProcessBuilder pb = new ProcessBuilder(unrarBin.getAbsolutePath(), "x", "-y", "-o+", targetRarPath, targetDir.getAbsolutePath() + File.separator);
        // Merging stderr into stdout lets the single reader below drain both, so the child never
        // blocks on a full error pipe.
        pb.redirectErrorStream(true);
        unrarProcess = pb.start();

        int currentFileCount = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(unrarProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (isCancelled) {
                    unrarProcess.destroy();
                    callback.onError(L.t("Extração cancelada pelo usuário."));
                    return;
                }
                line = line.trim();
                // Only lines starting with "Extracting " or "Extraindo " count as files. For
                // "Extracting  data/a.arc   OK", the reported name is "data/a.arc   OK", because
                // only the prefix is removed.
                if (line.startsWith("Extracting ") || line.startsWith("Extraindo ")) {
                    currentFileCount++;
                    String cleanedName = line.replace("Extracting ", "").replace("Extraindo ", "").trim();
                    callback.onProgress(cleanedName, currentFileCount, -1);
                }
            }
        }

        // Called after the output has hit end-of-stream, so the process has closed its output.
        int exitValue = unrarProcess.waitFor();

        if (tempRarFile != null && tempRarFile.exists()) tempRarFile.delete();

        // Exit codes 0 and 1 both count as success. Code 1 is what unrar uses for non-fatal
        // warnings.
        if (exitValue != 0 && exitValue != 1) {
            callback.onError(L.t("UnRAR falhou com código de saída: ") + exitValue);
        } else {
            organizeExtractedFolder(targetDir);
            callback.onSuccess(currentFileCount, fileSize);
        }
    }

    /**
     * Moves every child of targetDir/game one level up, then deletes "game". renameTo results are
     * ignored, so an item that fails to move stays behind, and the delete of the then non-empty
     * folder does nothing.
     */
    private void organizeExtractedFolder(File targetDir) {
        File subDirGame = new File(targetDir, "game");
        if (subDirGame.exists() && subDirGame.isDirectory()) {
            File[] files = subDirGame.listFiles();
            if (files != null) {
                for (File f : files) {
                    File dest = new File(targetDir, f.getName());
                    f.renameTo(dest);
                }
            }
            subDirGame.delete();
        }
    }

    private void extractZip(Context context, Uri zipUri, File targetDir, Callback callback) throws Exception {
        InputStream rawInput = context.getContentResolver().openInputStream(zipUri);
        if (rawInput == null) {
            callback.onError(L.t("Não foi possível abrir o arquivo ZIP selecionado."));
            return;
        }

        long totalBytesExtracted = 0;
        int totalFilesExtracted = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(rawInput, BUFFER_SIZE))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (isCancelled) {
                    callback.onError(L.t("Extração cancelada pelo usuário."));
                    return;
                }

                String entryName = entry.getName();
                File outFile = new File(targetDir, entryName);

                // Both paths are resolved canonically, so an entry such as "../x" is skipped.
                // Appending the separator stops a sibling like "/out2/a" from passing as a child
                // of "/out".
                String canonicalDestPath = targetDir.getCanonicalPath();
                String canonicalFilePath = outFile.getCanonicalPath();
                if (!canonicalFilePath.startsWith(canonicalDestPath + File.separator) && !canonicalFilePath.equals(canonicalDestPath)) {
                    zis.closeEntry();
                    continue;
                }

                if (entry.isDirectory()) {
                    if (!outFile.exists()) outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE)) {
                        int len;
                        // read returns bytes of the current entry only and -1 at its end, so this
                        // loop stops at each entry boundary.
                        while ((len = zis.read(buffer)) > 0) {
                            if (isCancelled) {
                                callback.onError(L.t("Extração cancelada."));
                                return;
                            }
                            bos.write(buffer, 0, len);
                            totalBytesExtracted += len;
                        }
                    }
                    totalFilesExtracted++;
                }

                zis.closeEntry();
                // Directories also trigger a progress call, but only regular files raise the
                // count.
                callback.onProgress(entryName, totalFilesExtracted, -1);
            }
        }

        // Runs even when the archive held no files, in which case onSuccess gets 0 and 0.
        organizeExtractedFolder(targetDir);
        callback.onSuccess(totalFilesExtracted, totalBytesExtracted);
    }
}
