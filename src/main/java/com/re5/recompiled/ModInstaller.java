/*
 * Copies the files of enabled mods into the game folder and puts the game's own files back when
 * mods are turned off. A JSON record in mods_backup/estado.json tracks which paths had an original
 * file and what is currently copied. plan compares that record with the enabled mods, taken in
 * ModManager.list order, and builds restore steps followed by copy steps. run then carries out
 * those steps on a worker thread started by apply, saving each original under mods_backup/orig
 * before the first overwrite. importArchive turns a chosen ZIP or RAR into a new folder under
 * mods.
 */
package com.re5.recompiled;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instala e desinstala os mods de fato passando os arquivos para dentro da
 * pasta do jogo. Cada arquivo original é guardado em
 * {@code mods_backup/orig/} antes de ser substituído; desmarcar ou remover o
 * mod devolve os originais.
 */
public final class ModInstaller {

    private static final String DATA = "nativePC_MT";
    /**
     * Set by apply on the caller's thread and cleared in the worker's finally block; volatile so
     * busy() sees the change from any thread.
     */
    private static volatile boolean busy;

    private ModInstaller() {
    }

    public static boolean busy() {
        return busy;
    }

    // ----- Estado auxiliar salvo dentro da própria pasta do jogo -----

    private static final class State {
        /** rel → true se já havia um arquivo ali antes (senão, devolver = apagar). */
        final Map<String, Boolean> backups = new LinkedHashMap<>();
        /** rel → {modFolder, tamanhoDaFonte, lastModifiedDaFonte} do que está na pasta do jogo. */
        final Map<String, String[]> applied = new LinkedHashMap<>();
    }

    /**
     * Holds estado.json plus an orig/ tree that mirrors game-relative paths, so a backup of
     * nativePC_MT/arc/x.arc lives at mods_backup/orig/nativePC_MT/arc/x.arc.
     */
    public static File backupDir(Context context) {
        return new File(GameStorage.gameDir(context), "mods_backup");
    }

    /**
     * A missing file gives an empty state. Read or parse errors are swallowed, so the state may be
     * empty or only partly filled. Backup flags that are not booleans default to true. Applied
     * entries with fewer than three elements are dropped.
     */
    private static State readState(Context context) {
        State st = new State();
        File f = new File(backupDir(context), "estado.json");
        if (!f.isFile()) return st;
        try (InputStream in = new FileInputStream(f)) {
            JSONObject o = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            JSONObject b = o.optJSONObject("backups");
            if (b != null) {
                Iterator<String> it = b.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    st.backups.put(k, b.optBoolean(k, true));
                }
            }
            JSONObject a = o.optJSONObject("applied");
            if (a != null) {
                Iterator<String> it = a.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONArray arr = a.optJSONArray(k);
                    if (arr != null && arr.length() >= 3) {
                        st.applied.put(k, new String[]{arr.optString(0), arr.optString(1), arr.optString(2)});
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return st;
    }

    /**
     * Writes to estado.json.tmp first and then renames it over estado.json. If the first rename
     * fails, the old file is deleted and the rename is tried once more. JSON errors are rethrown
     * as IOException.
     */
    private static void writeState(Context context, State st) throws IOException {
        File dir = backupDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(L.t("Não consegui criar a pasta de backup: ") + dir);
        }
        try {
            JSONObject o = new JSONObject();
            JSONObject b = new JSONObject();
            for (Map.Entry<String, Boolean> e : st.backups.entrySet()) b.put(e.getKey(), e.getValue());
            JSONObject a = new JSONObject();
            for (Map.Entry<String, String[]> e : st.applied.entrySet()) {
                a.put(e.getKey(), new JSONArray(Arrays.asList(e.getValue())));
            }
            o.put("backups", b);
            o.put("applied", a);
            File tmp = new File(dir, "estado.json.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
            File dst = new File(dir, "estado.json");
            if (!tmp.renameTo(dst)) {
                dst.delete();
                if (!tmp.renameTo(dst)) {
                    throw new IOException(L.t("Não consegui gravar o estado dos mods."));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ----- Planejamento: o que a pasta do jogo TEM × o que ela DEVERIA ter -----

    private static final class Op {
        /**
         * True means bring the original back, or delete the path if no original existed. False
         * means copy src over the game file.
         */
        final boolean restore;
        final String rel;   // caminho relativo à pasta do jogo (com "/")
        final File src;     // arquivo do mod (null na restauração)
        final String mod;
        /**
         * Estimated bytes for the space check and progress. For a restore this is the backup's
         * size, or 0 if it is gone. For a copy it is the mod file plus the current game file when
         * that file must be backed up first.
         */
        long bytes;

        Op(boolean restore, String rel, File src, String mod) {
            this.restore = restore;
            this.rel = rel;
            this.src = src;
            this.mod = mod;
        }
    }

    /**
     * Restore ops come before copy ops, because plan adds them in that order. The total gives
     * every op at least one byte.
     */
    private static final class Plan {
        final List<Op> ops = new ArrayList<>();
        long bytes;
    }

    /**
     * Called on the background thread, not the caller's thread.
     */
    public interface PendingResult {
        void done(boolean pending);
    }

    /** Consulta leve: há algo a trazer ou devolver? */
    public static boolean pending(Context context) {
        // Builds a full plan, which walks every file of every enabled mod, so it can be slow.
        return !plan(context, readState(context)).ops.isEmpty();
    }

    public static void pendingAsync(Context context, PendingResult cb) {
        Context app = context.getApplicationContext();
        // Any failure is reported as pending, so the caller still offers to apply.
        new Thread(() -> {
            boolean p;
            try {
                p = pending(app);
            } catch (Exception e) {
                p = true;
            }
            cb.done(p);
        }, "re5-mods-plan").start();
    }

    /**
     * Builds the difference between what estado.json says is in the game folder and what the
     * enabled mods want there now.
     */
    private static Plan plan(Context context, State st) {
        File game = GameStorage.gameDir(context);
        // rel (com a caixa da pasta do jogo) → {modFolder, arquivo fonte}; o primeiro mod da ordem vence.
        Map<String, Object[]> want = new LinkedHashMap<>();
        CaseIndex index = new CaseIndex();
        for (ModManager.Mod m : ModManager.list(context)) {
            // Disabled mods and folders without nativePC_MT add nothing, so their earlier files
            // become restore ops below.
            if (!m.enabled || !m.valid) continue;
            File root = new File(m.dir, DATA);
            List<File> files = new ArrayList<>();
            walk(root, files);
            for (File f : files) {
                String rel = DATA + "/" + relative(root, f);
                // Keys use the game folder's existing capitalisation, so a mod's
                // nativePC_MT/ARC/x.arc maps to nativePC_MT/arc/x.arc if an arc folder already
                // exists. This keeps state keys matching the real files.
                String real = resolveCase(index, game, rel);
                // ModManager.list returns mods in priority order, so the first mod that claims a
                // path keeps it.
                if (!want.containsKey(real)) want.put(real, new Object[]{m.folder, f});
            }
        }
        Plan p = new Plan();
        // Restaurar o que está a mais na pasta do jogo (mod desmarcado/removido).
        for (Map.Entry<String, String[]> e : st.applied.entrySet()) {
            // A path that is still wanted is not restored; the copy loop below replaces it if the
            // source changed.
            if (want.containsKey(e.getKey())) continue;
            Op op = new Op(true, e.getKey(), null, e.getValue()[0]);
            File bk = new File(new File(backupDir(context), "orig"), e.getKey());
            op.bytes = bk.isFile() ? bk.length() : 0;
            p.ops.add(op);
        }
        // Passar os mods que ainda não estão.
        for (Map.Entry<String, Object[]> e : want.entrySet()) {
            File src = (File) e.getValue()[1];
            String mod = (String) e.getValue()[0];
            String[] a = st.applied.get(e.getKey());
            // A copy is skipped only when the same mod folder supplied it with the same source
            // size and modification time that were recorded when it was copied. If a
            // higher-priority mod now claims the path, the mod name differs and the file is copied
            // again.
            boolean same = a != null
                    && a[0].equals(mod)
                    && a[1].equals(String.valueOf(src.length()))
                    && a[2].equals(String.valueOf(src.lastModified()));
            if (same) continue;
            Op op = new Op(false, e.getKey(), src, mod);
            File cur = new File(game, e.getKey());
            // True only the first time this path is touched while a game file sits there, because
            // run will then back that file up too.
            boolean mustKeep = !st.backups.containsKey(e.getKey()) && cur.isFile();
            op.bytes = src.length() + (mustKeep ? cur.length() : 0);
            p.ops.add(op);
        }
        // Each op counts at least one byte, so empty files still move the progress bar.
        for (Op op : p.ops) p.bytes += Math.max(op.bytes, 1L);
        return p;
    }

    /**
     * Collects regular files recursively. A missing or unreadable folder gives nothing, because
     * listFiles returns null.
     */
    private static void walk(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) walk(k, out);
            else if (k.isFile()) out.add(k);
        }
    }

    private static String relative(File root, File f) {
        String base = root.getAbsolutePath();
        // Expects f to lie under root and strips root plus one separator. For example, root
        // .../A/nativePC_MT and f .../A/nativePC_MT/arc/x.arc give "arc/x.arc".
        return f.getAbsolutePath().substring(base.length() + 1).replace(File.separatorChar, '/');
    }

    /**
     * Troca cada parte do caminho pela caixa (maiúscula/minúscula) que já
     * existe na pasta do jogo; a partir da primeira parte que não existe,
     * mantém o nome como veio do mod.
     */
    private static String resolveCase(CaseIndex index, File root, String rel) {
        // Trace for "nativePC_MT/ARC/new/y.arc" with only nativePC_MT/arc present: nativePC_MT is
        // kept, ARC becomes arc, new is not found so lookups stop, and the result is
        // "nativePC_MT/arc/new/y.arc".
        String[] parts = rel.split("/");
        StringBuilder out = new StringBuilder();
        File cur = root;
        boolean exists = true;
        for (String part : parts) {
            String name = part;
            // Once a part is missing, nothing below it can exist, so the folder is not listed
            // again.
            if (exists) {
                String hit = index.find(cur, part);
                if (hit != null) name = hit;
                else exists = false;
            }
            if (out.length() > 0) out.append('/');
            out.append(name);
            cur = new File(cur, name);
        }
        return out.toString();
    }

    /**
     * Índice case-insensitive das pastas: lista cada pasta uma vez só e
     * reaproveita nas consultas seguintes.
     */
    private static final class CaseIndex {
        /**
         * Per folder path, maps a lowercased name to the real name. Each folder is listed once and
         * cached, even when it does not exist.
         */
        private final Map<String, Map<String, String>> byDir = new HashMap<>();
        /**
         * Per folder path, the exact names, so a name that matches exactly wins over a case-only
         * match.
         */
        private final Map<String, Set<String>> exact = new HashMap<>();

        String find(File dir, String part) {
            String key = dir.getPath();
            Map<String, String> lower = byDir.get(key);
            if (lower == null) {
                lower = new HashMap<>();
                Set<String> ex = new HashSet<>();
                File[] kids = dir.listFiles();
                if (kids != null) {
                    for (File k : kids) {
                        String n = k.getName();
                        ex.add(n);
                        // If two entries differ only in case, the first one listed is the one
                        // returned for case-insensitive lookups.
                        lower.putIfAbsent(lower(n), n);
                    }
                }
                byDir.put(key, lower);
                exact.put(key, ex);
            }
            if (exact.get(key).contains(part)) return part;
            // Null when no entry matches in any case, which also covers folders that do not exist.
            return lower.get(lower(part));
        }
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the lowercasing independent of the device language, such as Turkish
        // dotted and dotless i.
        return s.toLowerCase(Locale.ROOT);
    }

    // ----- Execução -----

    public interface Callback {
        /** @param detail arquivo sendo tratado no momento. */
        void onProgress(String title, int permille, String detail);

        /**
         * Receives null on success or a message to show. Like onProgress, it is called from the
         * worker thread, except for the busy refusal in apply.
         */
        void onDone(String error);
    }

    public static void apply(Context context, Callback cb) {
        Context app = context.getApplicationContext();
        if (busy) {
            // In this case onDone runs right away on the caller's thread.
            cb.onDone(L.t("Já há uma troca de arquivos em andamento."));
            return;
        }
        busy = true;
        new Thread(() -> {
            String err = null;
            try {
                err = run(app, cb);
            } catch (Exception e) {
                err = L.t("Erro ao passar os arquivos dos mods: ") + e;
            } finally {
                // Cleared before onDone, so a callback can start a new apply.
                busy = false;
            }
            cb.onDone(err);
        }, "re5-mods").start();
    }

    private static String run(Context context, Callback cb) throws Exception {
        State st = readState(context);
        Plan plan = plan(context, st);
        // With nothing to do, no progress is reported at all.
        if (plan.ops.isEmpty()) return null;

        File game = GameStorage.gameDir(context);
        File orig = new File(backupDir(context), "orig");
        long need = 0;
        // Only copy ops count toward the free space needed.
        for (Op op : plan.ops) if (!op.restore) need += op.bytes;
        // Keeps a 64 MiB margin: needing 200 MiB requires at least 264 MiB usable.
        if (game.getUsableSpace() < need + 64L * 1024 * 1024) {
            return L.t("Sem espaço para passar os arquivos: precisa de ")
                    + GameStorage.formatSize(need) + L.t(" livres e há ")
                    + GameStorage.formatSize(game.getUsableSpace()) + ".";
        }

        // One-element arrays let copyAtomic advance the shared counters across calls.
        long[] done = {0};
        // At least 1, so the permille division never divides by zero.
        long total = Math.max(plan.bytes, 1);
        long[] lastTick = {0};
        int n = 0;
        for (Op op : plan.ops) {
            n++;
            String title = L.t(op.restore
                    ? "Devolvendo os arquivos originais…"
                    : "Passando os arquivos do mod para o jogo…");
            String label = n + "/" + plan.ops.size() + " · " + op.rel;
            cb.onProgress(title, (int) (done[0] * 1000 / total), label);
            File dst = new File(game, op.rel);
            File bk = new File(orig, op.rel);
            if (op.restore) {
                Boolean hadOrig = st.backups.get(op.rel);
                // A missing flag is treated as "an original existed", so the backup must be
                // present or the run stops with a message.
                if (hadOrig == null || hadOrig) {
                    if (!bk.isFile()) {
                        return L.t("O backup do original não está mais aqui: ") + op.rel;
                    }
                    copyAtomic(bk, dst, done, total, lastTick, cb, title, label);
                } else if (dst.exists() && !dst.delete()) {
                    return L.t("Não consegui apagar: ") + op.rel;
                }
                // The backups entry and the orig file are kept, so a later copy to this path does
                // not back up a modded file as if it were the original.
                st.applied.remove(op.rel);
            } else {
                // Only the first copy to a path backs up what is there, so the saved file is
                // always the game's own.
                if (!st.backups.containsKey(op.rel)) {
                    if (dst.isFile()) {
                        copyAtomic(dst, bk, done, total, lastTick, cb, title, label);
                        st.backups.put(op.rel, true);
                    } else {
                        st.backups.put(op.rel, false);
                    }
                    writeState(context, st); // registra o backup antes de encostar no jogo
                }
                copyAtomic(op.src, dst, done, total, lastTick, cb, title, label);
                st.applied.put(op.rel, new String[]{
                        op.mod, String.valueOf(op.src.length()),
                        String.valueOf(op.src.lastModified())});
            }
            // Saves after every op on plans of up to 500 ops, otherwise every 25th op; the final
            // save follows the loop.
            if (plan.ops.size() <= 500 || n % 25 == 0) writeState(context, st);
        }
        writeState(context, st);
        cb.onProgress(L.t("Pronto"), 1000, "");
        return null;
    }

    /** Copia para um .tmp ao lado e renomeia: o arquivo do jogo nunca nasce pela metade. */
    private static void copyAtomic(File src, File dst, long[] done, long total,
                                   long[] lastTick, Callback cb,
                                   String title, String label) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException(L.t("Não consegui criar a pasta: ") + parent);
        }
        // The temporary file sits beside dst, so the rename stays within one folder.
        File tmp = new File(parent, dst.getName() + ".re5tmp");
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[1024 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                done[0] += r;
                long now = System.nanoTime() / 1_000_000L;
                // Limits progress calls to about one per 150 ms; lastTick is shared across files.
                if (now - lastTick[0] > 150) {
                    lastTick[0] = now;
                    // Capped at 1000 because files can grow after the plan measured them.
                    cb.onProgress(title, (int) Math.min(1000, done[0] * 1000 / total), label);
                }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // The old file is deleted before the rename, and the temporary file is removed if that
        // delete fails.
        if (dst.exists() && !dst.delete()) {
            tmp.delete();
            throw new IOException(L.t("Não consegui substituir: ") + dst);
        }
        if (!tmp.renameTo(dst)) {
            throw new IOException(L.t("Não consegui gravar: ") + dst);
        }
        // The return value is ignored, so a failure to set the time goes unreported.
        dst.setLastModified(src.lastModified());
    }

    /**
     * Sums only the orig tree, not estado.json, and gives 0 when there is no backup folder.
     */
    public static long backupSize(Context context) {
        List<File> files = new ArrayList<>();
        walk(new File(backupDir(context), "orig"), files);
        long s = 0;
        for (File f : files) s += f.length();
        return s;
    }

    // ----- Importar mod de um ZIP/RAR escolhido pelo usuário -----

    public static void importArchive(Context context, Uri uri, Callback cb) {
        Context app = context.getApplicationContext();
        String name = displayName(app, uri);
        // Removes a trailing .zip or .rar in any case and replaces characters not allowed in file
        // names. For example, "Cool:Mod.ZIP" becomes "Cool_Mod".
        String base = name.replaceAll("(?i)\\.(zip|rar)$", "").replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (base.isEmpty()) base = "mod";
        // The folder name is picked before extraction starts.
        String modName = uniqueName(ModManager.modsDir(app), base);
        // The leading dot keeps ModManager.list from showing the half-extracted folder as a mod.
        File tmp = new File(ModManager.modsDir(app), ".importando-" + System.currentTimeMillis());
        cb.onProgress(L.t("Extraindo o mod…"), 0, name);
        new ArchiveExtractor().extractArchive(app, uri, null, tmp, new ArchiveExtractor.Callback() {
            @Override
            public void onProgress(String currentFile, long processedCount, int totalFiles) {
                cb.onProgress(L.t("Extraindo o mod…"), totalFiles, currentFile);
            }

            @Override
            public void onSuccess(int totalFiles, long totalBytes) {
                try {
                    // Returns the folder that holds nativePC_MT, which may be tmp itself or a
                    // folder inside it.
                    File root = findModRoot(tmp, 0);
                    if (root == null) {
                        GameStorage.deleteTree(tmp);
                        cb.onDone(L.t("Esse arquivo não parece um mod do RE5: não achei a pasta nativePC_MT dentro dele."));
                        return;
                    }
                    File dst = new File(ModManager.modsDir(app), modName);
                    // Moves that folder to its final name under mods.
                    if (!root.renameTo(dst)) {
                        GameStorage.deleteTree(tmp);
                        cb.onDone(L.t("Não consegui criar a pasta do mod."));
                        return;
                    }
                    // If the mod was tmp itself, it has already moved. Otherwise the leftover
                    // wrapper folders are deleted.
                    if (!root.equals(tmp)) GameStorage.deleteTree(tmp);
                    cb.onDone(null);
                } catch (Exception e) {
                    GameStorage.deleteTree(tmp);
                    cb.onDone(L.t("Erro ao adicionar o mod: ") + e);
                }
            }

            @Override
            public void onError(String error) {
                // Removes partial output before passing the extractor's message on.
                GameStorage.deleteTree(tmp);
                cb.onDone(error);
            }
        });
    }

    /** Desce até 2 níveis de pasta procurando a {@code nativePC_MT}; devolve a pasta que a contém. */
    private static File findModRoot(File dir, int depth) {
        // Depth 0 is the extraction folder, and nativePC_MT is looked for through depth 2, for
        // example tmp/Pack/Mod/nativePC_MT.
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) {
            if (k.isDirectory() && k.getName().equalsIgnoreCase(DATA)) {
                // A folder such as NATIVEPC_MT is renamed to the exact name, because ModManager
                // checks for exactly nativePC_MT; if the rename fails, no root is returned.
                if (!k.getName().equals(DATA)) {
                    File fixed = new File(dir, DATA);
                    if (!k.renameTo(fixed)) return null;
                }
                return dir;
            }
        }
        // Siblings are checked before going deeper, so the shallowest match wins.
        if (depth >= 2) return null;
        for (File k : kids) {
            if (k.isDirectory()) {
                File r = findModRoot(k, depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Tries base, then base-2, base-3 and so on until no file or folder has that name.
     */
    private static String uniqueName(File dir, String base) {
        String candidate = base;
        int n = 2;
        while (new File(dir, candidate).exists()) candidate = base + "-" + n++;
        return candidate;
    }

    /**
     * Uses the provider's display name when there is one. Otherwise it takes the text after the
     * last '/' of the last path segment, or "mod". Query errors are ignored.
     */
    static String displayName(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String s = c.getString(0);
                if (s != null && !s.isEmpty()) return s;
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last.substring(last.lastIndexOf('/') + 1) : "mod";
    }

    /**
     * Reads until read returns 0 or -1 and returns everything read.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ----- Gerenciar mods instalados -----

    /** Desmarca o mod e tira a pasta dele; os arquivos voltam aos originais na próxima aplicação. */
    public static void removeMod(Context context, String folder) {
        // The mod is disabled first, so the next plan turns its applied paths into restore ops;
        // its backups stay in orig.
        ModManager.setEnabled(context, folder, false);
        GameStorage.deleteTree(new File(ModManager.modsDir(context), folder));
    }
}
