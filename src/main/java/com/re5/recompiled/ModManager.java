package com.re5.recompiled;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Gerencia a pasta {@code mods/} dentro da pasta do jogo, onde ficam as
 * pastas de mod extraídas (cada uma contendo a {@code nativePC_MT/...} do jogo).
 */
public final class ModManager {

    /**
     * KEY_ENABLED stores the set of enabled folder names. KEY_ORDER stores every folder name in
     * priority order, joined with "\n".
     */
    private static final String KEY_ENABLED = "mods_enabled";
    private static final String KEY_ORDER = "mods_order";

    private ModManager() {
    }

    public static File modsDir(Context context) {
        return new File(GameStorage.gameDir(context), "mods");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
    }

    /** Um mod: a pasta dele tem que conter a subpasta {@code nativePC_MT}. */
    public static final class Mod {
        public String folder;
        public File dir;
        public boolean valid;        // contém nativePC_MT
        public boolean enabled;
        public String description = "";
        public String authors = "";
    }

    /** Lista os mods na ordem de prioridade salva pelo usuário (nova pasta entra no fim). */
    public static List<Mod> list(Context context) {
        List<Mod> out = new ArrayList<>();
        File root = modsDir(context);
        // Dot-prefixed folders, such as an import still extracting, are skipped.
        File[] dirs = root.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return out;
        Arrays.sort(dirs, Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
        dirs = byPriority(context, dirs);
        Set<String> on = prefs(context).getStringSet(KEY_ENABLED, new HashSet<>());
        for (File d : dirs) {
            Mod m = new Mod();
            m.folder = d.getName();
            m.dir = d;
            m.valid = new File(d, "nativePC_MT").isDirectory();
            // A mod without nativePC_MT is never enabled, even if its name is in the saved set.
            m.enabled = m.valid && on.contains(m.folder);
            readInfo(m);
            out.add(m);
        }
        return out;
    }

    /** Aplica a ordem salva; pastas desconhecidas (novas) ficam no fim, em ordem alfabética. */
    private static File[] byPriority(Context context, File[] alphabetical) {
        List<String> order = new ArrayList<>();
        String saved = prefs(context).getString(KEY_ORDER, "");
        if (!saved.isEmpty()) order.addAll(Arrays.asList(saved.split("\n")));
        List<File> out = new ArrayList<>();
        for (String name : order) {
            for (File d : alphabetical) if (d.getName().equals(name) && !out.contains(d)) out.add(d);
        }
        for (File d : alphabetical) if (!out.contains(d)) out.add(d);
        return out.toArray(new File[0]);
    }

    /** Move um mod {@code delta} posições na lista de prioridade (negativo sobe, positivo desce). */
    public static void move(Context context, String folder, int delta) {
        List<Mod> mods = list(context);
        int i = -1;
        for (int k = 0; k < mods.size(); k++) if (mods.get(k).folder.equals(folder)) i = k;
        int j = i + delta;
        // An unknown folder or a move past either end does nothing.
        if (i < 0 || j < 0 || j >= mods.size()) return;
        List<String> names = new ArrayList<>();
        for (Mod m : mods) names.add(m.folder);
        names.add(j, names.remove(i));
        // The whole current list is saved, which also fixes a place for folders that were new
        // until now.
        prefs(context).edit().putString(KEY_ORDER, TextUtils.join("\n", names)).apply();
    }

    public static void setEnabled(Context context, String folder, boolean enabled) {
        // The set returned by SharedPreferences must not be modified, so a copy is edited instead.
        Set<String> on = new HashSet<>(prefs(context).getStringSet(KEY_ENABLED, new HashSet<>()));
        if (enabled) on.add(folder);
        else on.remove(folder);
        prefs(context).edit().putStringSet(KEY_ENABLED, on).apply();
    }

    /**
     * Os caminhos das pastas dos mods ligados, juntos por {@code ;}, na ordem
     * da lista.
     */
    public static String overlay(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Mod m : list(context)) {
            if (!m.enabled) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(m.dir.getAbsolutePath());
        }
        return sb.toString();
    }

    private static void readInfo(Mod m) {
        File f = new File(m.dir, "mod.json");
        // Files over 64 KiB are ignored. Any read or parse error leaves description and authors
        // empty.
        if (!f.isFile() || f.length() > 65536) return;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            JSONObject o = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            m.description = o.optString("descricao", "");
            m.authors = o.optString("autores", "");
        } catch (Exception ignored) {
        }
    }
}
