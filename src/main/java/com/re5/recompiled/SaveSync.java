package com.re5.recompiled;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Os saves do jogo e a pasta externa escolhida pelo usuário: cada raiz de save do jogo
 * fica na pasta externa com o mesmo nome (userdata/...). push leva o jogo para a pasta;
 * pull traz da pasta para o jogo só o que for mais novo.
 */
final class SaveSync {
    private static final String TAG = "RE5SaveSync";
    private static final String PREF_DIR = "save_dir";
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    private SaveSync() {
    }

    /** As raízes de save no jogo: a pasta userdata da Steam (a mesma que o LanIdentity usa). */
    static List<File> roots(Context c) {
        return Collections.singletonList(new File(GameStorage.gameDir(c),
                "user/drive_c/Program Files (x86)/Steam/userdata"));
    }

    /** {arquivos, bytes} dos saves que estão no jogo. */
    static long[] stats(Context c) {
        long[] st = {0, 0};
        for (File r : roots(c)) count(r, st);
        return st;
    }

    private static void count(File f, long[] st) {
        if (f.isFile()) {
            st[0]++;
            st[1] += f.length();
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) count(k, st);
    }

    /** A pasta externa escolhida, ou null quando não há nenhuma. */
    static File externalDir(Context c) {
        String p = c.getSharedPreferences("re5_settings", Context.MODE_PRIVATE)
                .getString(PREF_DIR, "");
        return p.isEmpty() ? null : new File(p);
    }

    /** Guarda a pasta externa; null deixa de usar uma. */
    static void setExternalDir(Context c, File dir) {
        c.getSharedPreferences("re5_settings", Context.MODE_PRIVATE).edit()
                .putString(PREF_DIR, dir == null ? "" : dir.getAbsolutePath()).apply();
    }

    /** A pasta externa é lida por caminho: precisa do acesso a todos os arquivos (Android 11+). */
    static boolean hasAccess() {
        return Environment.isExternalStorageManager();
    }

    /**
     * O caminho da pasta de um Uri de árvore do provedor de armazenamento externo:
     * "primary:X" é o armazenamento principal, "UUID:X" um volume removível em /storage/UUID.
     * Outros provedores (e a raiz "home") dão null.
     */
    static File pathFromTree(Uri tree) {
        if (!EXTERNAL_STORAGE.equals(tree.getAuthority())
                || !DocumentsContract.isTreeUri(tree)) {
            return null;
        }
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        if (colon <= 0) return null;
        String volume = id.substring(0, colon);
        String path = id.substring(colon + 1);
        if (volume.equals("primary")) {
            return new File(Environment.getExternalStorageDirectory(), path);
        }
        if (volume.equals("home")) return null;
        return new File(new File("/storage", volume), path);
    }

    /** Copia os saves do jogo para a pasta externa; o número de arquivos, ou -1 na falha. */
    static int push(Context c) {
        File ext = externalDir(c);
        if (ext == null) return -1;
        try {
            int n = 0;
            for (File r : roots(c)) n += copyTree(r, new File(ext, r.getName()), false);
            return n;
        } catch (IOException e) {
            Log.w(TAG, "push: " + e);
            return -1;
        }
    }

    /** Copia da pasta externa para o jogo os arquivos mais novos; o número, ou -1 na falha. */
    static int pull(Context c) {
        File ext = externalDir(c);
        if (ext == null) return -1;
        try {
            int n = 0;
            for (File r : roots(c)) n += copyTree(new File(ext, r.getName()), r, true);
            return n;
        } catch (IOException e) {
            Log.w(TAG, "pull: " + e);
            return -1;
        }
    }

    /** Cópia recursiva que mantém a data dos arquivos; onlyNewer pula o que não é mais novo. */
    private static int copyTree(File from, File to, boolean onlyNewer) throws IOException {
        if (from.isFile()) {
            if (onlyNewer && to.isFile() && from.lastModified() <= to.lastModified()) return 0;
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("mkdir " + parent);
            }
            GameStorage.copy(from, to);
            return 1;
        }
        int n = 0;
        File[] kids = from.listFiles();
        if (kids != null) {
            for (File k : kids) n += copyTree(k, new File(to, k.getName()), onlyNewer);
        }
        return n;
    }
}
