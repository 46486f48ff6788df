package com.re5.recompiled;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Cuida da identidade LAN, que o jogo grava em
 * user/drive_c/Users/Player/re5_lan.ini.
 *
 * Duas proteções:
 *  1) Identidade por instalação: re5_lan.ini pertence a uma instalação:
 *     - install_uuid (SharedPreferences): identidade aleatória desta instalação;
 *     - re5_lan.owner: cópia do UUID dona do arquivo. Se o dono não for esta
 *       instalação, o re5_lan.ini de outra é apagado e o jogo cria o seu próprio.
 *  2) Player ID estável por instalação: o ID 100000-999999 é gerado uma vez NESTA
 *     instalação e guardado em SharedPreferences; o maior save de
 *     user/drive_c/.../userdata/#N/ é copiado para o diretório do ID novo.
 */
final class LanIdentity {
    private static final String TAG = "RE5LanIdentity";
    private static final String PREF_UUID = "install_uuid";
    private static final String PREF_ID = "lan_player_id";

    private LanIdentity() {}

    /**
     * Garante que o re5_lan.ini pertence a esta instalação; se for de outra, ele
     * é apagado para o jogo criar um novo.
     */
    static void ensureOwned(Context context, File gameDir) {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
            String uuid = prefs.getString(PREF_UUID, "");
            if (uuid == null || uuid.isEmpty()) {
                // Primeira execução desta instalação (ou dados do app limpos):
                // identidade nova.
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_UUID, uuid).apply();
            }
            File iniFile = new File(gameDir, "user/drive_c/Users/Player/re5_lan.ini");
            File owner = new File(iniFile.getParentFile(), "re5_lan.owner");
            String recorded = "";
            if (owner.isFile()) {
                // Reads at most 256 bytes. The UUID string is 36 characters, so anything longer
                // simply fails to match.
                byte[] buf = new byte[(int) Math.min(owner.length(), 256)];
                try (FileInputStream in = new FileInputStream(owner)) {
                    int n = in.read(buf);
                    // read returns -1 on an empty file, and Math.max keeps the length from going
                    // negative.
                    recorded = new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8).trim();
                }
            }
            // Delete only an existing ini whose marker differs. A missing or empty marker also
            // counts as foreign.
            if (iniFile.isFile() && !uuid.equals(recorded)) {
                Log.w(TAG, "re5_lan.ini de outra instalação ("
                        + (recorded.isEmpty() ? "sem marcador" : "marcador diferente")
                        + "): apagado; o jogo cria uma identidade LAN nova");
                iniFile.delete();
            }
            // The marker is rewritten whenever it differs, even with no ini, so the ini the game
            // creates next is recognized as ours.
            if (!uuid.equals(recorded)) {
                iniFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(owner)) {
                    out.write(uuid.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "identidade LAN: " + e);
        }
    }

    /**
     * Retorna o player ID estável desta instalação. Na primeira execução, se
     * userdata/#N/ já tiver saves, copia o maior (no empate, o mais recente) para o
     * diretório do ID novo.
     */
    static long stableId(Context context, File gameDir) {
        SharedPreferences prefs =
                context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
        long id = prefs.getLong(PREF_ID, 0L);
        // The default 0 means no ID yet. A stored value outside 100000-999999 is replaced.
        if (id >= 100000L && id <= 999999L) return id;
        // nextInt(900000) yields 0..899999, so the ID falls in 100000..999999.
        id = 100000L + new SecureRandom().nextInt(900000);
        try {
            File userdata = new File(gameDir,
                    "user/drive_c/Program Files (x86)/Steam/userdata");
            File target = new File(userdata, String.valueOf(id));
            File best = null;
            long bestSize = 0;
            File[] dirs = userdata.listFiles(File::isDirectory);
            if (dirs != null) {
                for (File d : dirs) {
                    // Só diretórios numéricos são player IDs.
                    if (!d.getName().matches("\\d+")) continue;
                    long size = GameStorage.sizeOf(d);
                    // bestSize starts at 0, so empty directories are never picked. Ties on size go
                    // to the later lastModified.
                    if (size > bestSize
                            || (size == bestSize && best != null
                                    && d.lastModified() > best.lastModified())) {
                        best = d;
                        bestSize = size;
                    }
                }
            }
            // Never copies over an existing directory for the new ID.
            if (best != null && bestSize > 0 && !target.exists()) {
                copyTree(best, target);
                Log.i(TAG, "save de #" + best.getName() + " copiado para o ID novo #"
                        + id + " (" + bestSize + " bytes)");
            }
        } catch (Exception e) {
            Log.w(TAG, "migração do save: " + e);
        }
        // Saved even if the migration failed, so migration runs only on the first call.
        prefs.edit().putLong(PREF_ID, id).apply();
        return id;
    }

    /** Cópia recursiva, preservando a data de modificação dos arquivos. */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to);
            File[] kids = from.listFiles();
            if (kids != null) {
                for (File k : kids) copyTree(k, new File(to, k.getName()));
            }
        } else {
            // Keeps the original date, so later lastModified tie-breaks see the save's real age.
            GameStorage.copy(from, to);
        }
    }
}
