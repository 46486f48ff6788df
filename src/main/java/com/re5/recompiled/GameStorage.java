package com.re5.recompiled;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Onde o jogo mora (a pasta "game" do app, no mesmo volume do /sdcard) e as
 * tarefas de arquivo em volta dela: tamanho, apagar e mover uma instalação antiga.
 */
public final class GameStorage {

    /** Progresso de moveTree: o arquivo atual e os bytes já movidos do total. */
    public interface Progress {
        void onProgress(String file, long done, long total);
    }

    private GameStorage() {
    }

    /** A pasta do jogo: apagada junto com o app ao desinstalar. */
    public static File gameDir(Context context) {
        return new File(context.getExternalFilesDir(null), "game");
    }

    /** Instalação antiga, de antes da pasta do app: /sdcard/re5. */
    public static File legacyDir() {
        return new File(Environment.getExternalStorageDirectory(), "re5");
    }

    /** O game.rar baixado para a pasta Download. */
    public static File downloadedRar() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "game.rar");
    }

    /** Instalado: o re5dx9.exe e a pasta nativePC_MT. */
    public static boolean isInstalled(File dir) {
        return new File(dir, "re5dx9.exe").isFile()
                && new File(dir, "nativePC_MT").isDirectory();
    }

    /** A pasta tem alguma coisa dentro. */
    public static boolean hasData(File dir) {
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    /** Tamanho de um arquivo, ou a soma de tudo numa pasta; 0 quando não existe. */
    public static long sizeOf(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) total += sizeOf(k);
        return total;
    }

    public static boolean deleteTree(File f) {
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete() || !f.exists();
    }

    /**
     * Move cada arquivo de {@code from} para o mesmo caminho em {@code to}: renomeia, ou copia e
     * apaga quando o rename não dá. Um arquivo que não sai dali interrompe com IOException; o que
     * já foi movido fica onde está. As pastas que ficaram vazias em {@code from} são apagadas.
     */
    public static void moveTree(File from, File to, Progress progress) throws IOException {
        long[] done = {0};
        try {
            moveFiles(from, to, "", sizeOf(from), done, progress);
        } finally {
            pruneEmpty(from);
        }
    }

    private static void moveFiles(File dir, File to, String rel, long total, long[] done,
                                  Progress progress) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String name = rel + k.getName();
            File dst = new File(to, name);
            if (k.isDirectory()) {
                moveFiles(k, to, name + "/", total, done, progress);
                continue;
            }
            long len = k.length();
            File parent = dst.getParentFile();
            if (parent != null) parent.mkdirs();
            if (dst.isFile()) dst.delete();
            if (!k.renameTo(dst)) {
                try {
                    copy(k, dst);
                } catch (IOException e) {
                    dst.delete();
                    throw new IOException(L.t("Não foi possível mover ") + name + ": "
                            + e.getMessage(), e);
                }
                if (!k.delete()) {
                    throw new IOException(L.t("Não foi possível apagar o original: ") + name);
                }
            }
            done[0] += len;
            progress.onProgress(name, done[0], total);
        }
    }

    /** Copia um arquivo, com a data de modificação dele. */
    static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        dst.setLastModified(src.lastModified());
    }

    /** Apaga as pastas vazias de baixo para cima, a própria raiz inclusive. */
    private static void pruneEmpty(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) if (k.isDirectory()) pruneEmpty(k);
        String[] left = dir.list();
        if (left != null && left.length == 0) dir.delete();
    }
}
