package com.re5.recompiled;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Detector de fechamento com erro: o launcher marca a hora em que o jogo começa e, no próximo
 * Resume, lê o logcat desde essa hora e procura as linhas fatais.
 */
final class GameSession {
    private GameSession() {}

    private static final String PREFS = "re5_settings";
    private static final String KEY_STARTED = "game_started_at";

    /** Guarda a hora do lançamento no formato que {@code logcat -T} aceita. */
    static void markStarted(Context c) {
        String now = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_STARTED, now).apply();
    }

    /** A hora do último lançamento, uma vez só (depois é esquecida); null quando não há. */
    static String consumeLaunch(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String since = prefs.getString(KEY_STARTED, null);
        if (since != null) prefs.edit().remove(KEY_STARTED).apply();
        return since;
    }

    /**
     * O log do app desde {@code since}, como {@code logcat -d -v threadtime -T since} imprime,
     * só as últimas {@code maxLines} linhas. "" quando o logcat não roda.
     */
    static String readRecentLog(String since, int maxLines) {
        ArrayDeque<String> lines = new ArrayDeque<>();
        try {
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-T", since)
                    .redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.addLast(line);
                    if (lines.size() > maxLines) lines.removeFirst();
                }
            }
            p.waitFor();
        } catch (Exception e) {
            return "";
        }
        return String.join("\n", lines);
    }

    /**
     * As linhas fatais do log (prioridade F, "FATAL EXCEPTION", "Fatal signal", "Abort message"),
     * o texto curto que o diálogo mostra; null quando não há nenhuma.
     */
    static String findError(String log) {
        StringBuilder sb = new StringBuilder();
        for (String line : log.split("\n")) {
            // threadtime: "MM-dd HH:mm:ss.SSS  PID  TID P TAG: msg"; o quinto campo é a prioridade.
            String[] f = line.trim().split("\\s+", 6);
            boolean fatal = (f.length > 4 && f[4].equals("F"))
                    || line.contains("FATAL EXCEPTION")
                    || line.contains("Fatal signal")
                    || line.contains("Abort message");
            if (!fatal) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
