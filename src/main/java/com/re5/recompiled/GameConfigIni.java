package com.re5.recompiled;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * O config.ini do jogo, na pasta do jogo: [SEÇÃO] e linhas chave=valor. set troca só a
 * linha da chave (ou acrescenta uma); as outras linhas, comentários e quebras de linha
 * ficam como estavam. Seções e chaves são comparadas sem diferenciar maiúsculas, como no
 * Windows.
 */
final class GameConfigIni {
    private final File file;
    private final List<String> lines = new ArrayList<>();
    /** A quebra de linha do arquivo lido (o jogo é do Windows: "\r\n"). */
    private String eol = "\r\n";

    GameConfigIni(File gameDir) {
        file = new File(gameDir, "config.ini");
        String text = "";
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                text = new String(ModInstaller.readAll(in), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                // Unreadable: read as empty, the game's defaults stand.
            }
        }
        if (!text.contains("\r\n") && text.contains("\n")) eol = "\n";
        // The limit -1 keeps the empty piece after a final line break, so save writes it back.
        // A missing file reads as one empty line, so what set adds ends with a line break.
        lines.addAll(Arrays.asList(text.split("\r?\n", -1)));
    }

    boolean exists() {
        return file.isFile();
    }

    /** O valor de key em [section], sem espaços em volta; def quando não há. */
    String get(String section, String key, String def) {
        int i = find(section, key);
        if (i < 0) return def;
        String l = lines.get(i);
        return l.substring(l.indexOf('=') + 1).trim();
    }

    /** Grava key=value em [section]: troca a linha da chave, ou a acrescenta no fim da seção
     *  (criando a seção no fim do arquivo quando ela não existe). Só vale depois de save. */
    void set(String section, String key, String value) {
        int i = find(section, key);
        if (i >= 0) {
            String l = lines.get(i);
            lines.set(i, l.substring(0, l.indexOf('=') + 1) + value);
            return;
        }
        int s = sectionStart(section);
        if (s < 0) {
            // A final empty piece is the file's last line break: the new section goes before it.
            int at = !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()
                    ? lines.size() - 1 : lines.size();
            lines.add(at, "[" + section + "]");
            lines.add(at + 1, key + "=" + value);
            return;
        }
        // After the section's last non-blank line, so blank lines between sections stay put.
        int last = s;
        for (int j = s + 1; j < lines.size() && !isSection(lines.get(j)); j++) {
            if (!lines.get(j).trim().isEmpty()) last = j;
        }
        lines.add(last + 1, key + "=" + value);
    }

    /** Grava o arquivo (criado se faltar); false quando não dá para gravar. */
    boolean save() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append(eol);
            sb.append(lines.get(i));
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private int find(String section, String key) {
        int s = sectionStart(section);
        if (s < 0) return -1;
        for (int j = s + 1; j < lines.size() && !isSection(lines.get(j)); j++) {
            String l = lines.get(j);
            int eq = l.indexOf('=');
            if (eq > 0 && !isComment(l) && l.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return j;
            }
        }
        return -1;
    }

    private int sectionStart(String section) {
        for (int j = 0; j < lines.size(); j++) {
            String l = lines.get(j).trim();
            if (isSection(l) && l.substring(1, l.length() - 1).trim().equalsIgnoreCase(section)) {
                return j;
            }
        }
        return -1;
    }

    private static boolean isSection(String l) {
        String t = l.trim();
        return t.startsWith("[") && t.endsWith("]");
    }

    private static boolean isComment(String l) {
        String t = l.trim();
        return t.startsWith(";") || t.startsWith("#");
    }

    /**
     * A resolução interna para uma escala do FSR: a altura da tela deitada (o lado menor)
     * vezes a escala, e a largura pela proporção da tela, como "LxA".
     */
    static String fsrResolution(Context c, float scale) {
        Rect b = c.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        int longSide = Math.max(b.width(), b.height());
        int shortSide = Math.min(b.width(), b.height());
        int h = Math.round(shortSide * scale);
        int w = Math.round((float) h * longSide / shortSide);
        return String.format(Locale.US, "%dx%d", w, h);
    }
}
