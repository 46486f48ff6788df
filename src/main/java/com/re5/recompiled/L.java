package com.re5.recompiled;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sistema de idiomas do launcher (en/es/zh/ru/ja) carregado de assets/i18n/*.json.
 * pt é o idioma-fonte (textos embutidos no código); sem um nome de idioma aqui,
 * cai em inglês. Usar t("chave") para obter o texto traduzido.
 */
public final class L {
    // Ordem usada pelo seletor de idioma (vazio = seguir o sistema)
    public static final String[] CODES = {"", "pt", "en", "es", "zh", "ru", "ja"};
    /**
     * Parallel to CODES: NAMES[i] is the label for CODES[i].
     */
    public static final String[] NAMES = {"Idioma do sistema", "Português (Brasil)", "English",
            "Español", "中文 (简体)", "Русский", "日本語"};

    private static Map<String, String> map = Collections.emptyMap();
    private static String lang = "pt";

    private L() {}

    /** Carrega o idioma salvo (ou o do sistema), se ainda não estiver carregado. Thread-safe. */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
        String code = prefs.getString("app_lang", "");
        // No saved choice (or index 0 saved as ""): use the system language if it is listed in
        // CODES, otherwise English.
        if (code == null || code.isEmpty()) {
            String sys = Locale.getDefault().getLanguage();
            code = "en";
            for (String c : CODES) {
                if (!c.isEmpty() && c.equals(sys)) { code = c; break; }
            }
        }
        // Skip reloading only when the language is unchanged and already usable: "pt" needs no
        // map, but a non-"pt" language whose file failed to load (empty map) is read again on
        // every call.
        if (code.equals(lang) && (code.equals("pt") || !map.isEmpty())) return;
        lang = code;
        if (code.equals("pt")) { map = Collections.emptyMap(); return; }
        Map<String, String> m = new HashMap<>();
        try (InputStream is = context.getAssets().open("i18n/" + code + ".json")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            JSONObject o = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next(); m.put(k, o.getString(k));
            }
        } catch (Exception ignored) {}
        // Assigned even when reading or parsing failed, so the map may be empty or partly filled;
        // t() then returns the bare keys.
        map = m;
    }

    /** Idioma atual ("" = sistema nunca aparece aqui; sempre um código de idioma). */
    public static String lang() { return lang; }

    /** Texto traduzido da chave; volta a propria chave se faltar tradução. */
    public static String t(String key) {
        // In "pt" the map is empty, so the key itself is the displayed text.
        String v = map.get(key);
        return v != null ? v : key;
    }

    /** Índice do seletor correspondente ao idioma salvo (0 = sistema). */
    public static int savedIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
        String code = prefs.getString("app_lang", "");
        // An unknown saved code maps to 0, the system option.
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return 0;
    }

    /** Salva a escolha (índice do seletor) e recarrega. */
    public static void save(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
        // index must be a valid position in CODES; index 0 stores "", meaning follow the system
        // language.
        prefs.edit().putString("app_lang", CODES[index]).apply();
        init(context);
    }
}
