/*
 * Reads and writes touch-control settings in the "re5_settings" SharedPreferences. apply pushes
 * the stored values into a TouchControlsView. show builds a scrollable dialog filled from the same
 * keys, writes every value back on Save and then runs onSaved. buildContent holds the same options
 * for the in-game panel, each written as soon as it changes. The keys and defaults appear
 * separately in apply, in the dialog's initial values, in the save lambda and in buildContent, so a
 * change to any key or default must be made in all four places.
 */
package com.re5.recompiled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

/** Opções dos controles na tela. */
public final class ControlsOptions {
    private ControlsOptions() {}

    /**
     * Public so other code can read the same store under the same name.
     */
    public static final String PREFS = "re5_settings";

    /** Aplica as preferências salvas na view de controles. */
    public static void apply(Context ctx, TouchControlsView v) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each default here must match the one show uses, or a first-run dialog would show a
        // different value from what the view received.
        v.setControlsEnabled(prefs.getBoolean("touch_enabled", true));
        v.setControlsOpacity(prefs.getFloat("touch_opacity", 0.85f));
        v.setControlsScale(prefs.getFloat("touch_scale", 1.0f));
        v.setLookSensitivity(prefs.getFloat("touch_look_sens", 1.0f));
        v.setInvertY(prefs.getBoolean("touch_invert_y", false));
        v.setVibration(prefs.getBoolean("touch_vibration", true));
        v.setMenuButtons(prefs.getBoolean("touch_menu_buttons", false));
        v.setHideWithPad(prefs.getBoolean("touch_hide_with_pad", true));
    }

    /** Abre o diálogo de opções; {@code onSaved} roda após salvar. */
    public static void show(Activity act, Runnable onSaved) {
        SharedPreferences prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ScrollView sc = new ScrollView(act);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(act, 20);
        col.setPadding(pad, dp(act, 12), pad, dp(act, 12));
        sc.addView(col);

        CheckBox cb = check(act, col, L.t("Mostrar os controles na tela"),
                prefs.getBoolean("touch_enabled", true));
        // A slider stores progress as an offset from min, and Save writes (min + progress) / 100.
        // For example, sensitivity 1.25 rounds to 125, gives progress 75, and saves (50 + 75) /
        // 100 = 1.25.
        SeekBar sSens = slider(act, col, L.t("Sensibilidade da câmera"), 50, 400,
                Math.round(prefs.getFloat("touch_look_sens", 1.0f) * 100), "%");
        CheckBox cbInv = check(act, col, L.t("Inverter o eixo vertical da câmera"),
                prefs.getBoolean("touch_invert_y", false));
        SeekBar sOp = slider(act, col, L.t("Opacidade dos botões"), 20, 100,
                Math.round(prefs.getFloat("touch_opacity", 0.85f) * 100), "%");
        SeekBar sScale = slider(act, col, L.t("Tamanho de todos os botões"), 60, 160,
                Math.round(prefs.getFloat("touch_scale", 1.0f) * 100), "%");
        CheckBox cbVib = check(act, col, L.t("Vibrar ao tocar nos botões"),
                prefs.getBoolean("touch_vibration", true));
        CheckBox cbPad = check(act, col, L.t("Esconder quando usar um controle físico"),
                prefs.getBoolean("touch_hide_with_pad", true));

        // Nos menus do jogo: toque na tela X botões.
        col.addView(label(act, L.t("Nos menus do jogo")));
        RadioGroup rg = new RadioGroup(act);
        RadioButton rbTouch = radio(act, L.t("Toque direto na tela (toque no item)"));
        RadioButton rbButtons = radio(act, L.t("Botões (setas ou analógico + OK / Voltar)"));
        rg.addView(rbTouch);
        rg.addView(rbButtons);
        (prefs.getBoolean("touch_menu_buttons", false) ? rbButtons : rbTouch).setChecked(true);
        col.addView(rg);

        new AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Opções dos controles"))
                .setView(sc)
                .setPositiveButton(L.t("Salvar"), (d, w) -> {
                    // SharedPreferences.apply updates the in-memory values at once and writes to
                    // disk later, so onSaved reading the preferences right after this sees the new
                    // values.
                    prefs.edit()
                            .putBoolean("touch_enabled", cb.isChecked())
                            .putFloat("touch_look_sens", (50 + sSens.getProgress()) / 100f)
                            .putBoolean("touch_invert_y", cbInv.isChecked())
                            .putFloat("touch_opacity", (20 + sOp.getProgress()) / 100f)
                            .putFloat("touch_scale", (60 + sScale.getProgress()) / 100f)
                            .putBoolean("touch_vibration", cbVib.isChecked())
                            .putBoolean("touch_hide_with_pad", cbPad.isChecked())
                            .putBoolean("touch_menu_buttons", rbButtons.isChecked())
                            .apply();
                    // onSaved is optional; null means nothing runs after saving.
                    if (onSaved != null) onSaved.run();
                })
                .setNegativeButton(L.t("Cancelar"), null)
                .show();

    }

    /** Recebe cada opção mudada em buildContent: interruptores dão 1 ou 0, sliders o valor gravado. */
    interface OptionListener { void onOption(String key, float value); }

    /**
     * As mesmas opções do diálogo, ao vivo: cada mudança é gravada em re5_settings na hora e
     * passada a {@code l} como (chave, valor). {@code compact} é a coluna estreita do painel do
     * jogo, com folgas menores que as do diálogo.
     */
    static LinearLayout buildContent(Context ctx, OptionListener l, boolean compact) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, compact ? 14 : 20);
        col.setPadding(pad, dp(ctx, compact ? 4 : 12), pad, dp(ctx, 12));

        liveCheck(ctx, col, prefs, l, L.t("Mostrar os controles na tela"), "touch_enabled", true);
        liveSlider(ctx, col, prefs, l, L.t("Sensibilidade da câmera"), "touch_look_sens",
                50, 400, 1.0f);
        liveCheck(ctx, col, prefs, l, L.t("Inverter o eixo vertical da câmera"),
                "touch_invert_y", false);
        liveSlider(ctx, col, prefs, l, L.t("Opacidade dos botões"), "touch_opacity", 20, 100, 0.85f);
        liveSlider(ctx, col, prefs, l, L.t("Tamanho de todos os botões"), "touch_scale",
                60, 160, 1.0f);
        liveCheck(ctx, col, prefs, l, L.t("Vibrar ao tocar nos botões"), "touch_vibration", true);
        liveCheck(ctx, col, prefs, l, L.t("Esconder quando usar um controle físico"),
                "touch_hide_with_pad", true);

        col.addView(label(ctx, L.t("Nos menus do jogo")));
        RadioGroup rg = new RadioGroup(ctx);
        RadioButton rbTouch = radio(ctx, L.t("Toque direto na tela (toque no item)"));
        RadioButton rbButtons = radio(ctx, L.t("Botões (setas ou analógico + OK / Voltar)"));
        rg.addView(rbTouch);
        rg.addView(rbButtons);
        (prefs.getBoolean("touch_menu_buttons", false) ? rbButtons : rbTouch).setChecked(true);
        // Set after the initial check, so building the panel writes nothing.
        rg.setOnCheckedChangeListener((g, id) -> {
            boolean buttons = id == rbButtons.getId();
            prefs.edit().putBoolean("touch_menu_buttons", buttons).apply();
            l.onOption("touch_menu_buttons", buttons ? 1f : 0f);
        });
        col.addView(rg);
        return col;
    }

    private static void liveCheck(Context c, LinearLayout col, SharedPreferences prefs,
                                  OptionListener l, String title, String key, boolean def) {
        CheckBox cb = check(c, col, title, prefs.getBoolean(key, def));
        cb.setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            l.onOption(key, on ? 1f : 0f);
        });
    }

    /** A percent slider over a float stored as percent / 100, like the dialog's. */
    private static void liveSlider(Context c, LinearLayout col, SharedPreferences prefs,
                                   OptionListener l, String title, String key, int min, int max,
                                   float def) {
        slider(c, col, title, min, max, Math.round(prefs.getFloat(key, def) * 100), "%", v -> {
            prefs.edit().putFloat(key, v / 100f).apply();
            l.onOption(key, v / 100f);
        });
    }

    /**
     * Converts dp to whole pixels at the current density. For example, 20 dp at density 2.0 gives
     * 40 px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics()));
    }

    private static TextView label(Context c, String t) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextColor(0xFFE5E7EB);
        tv.setTextSize(14);
        tv.setPadding(0, dp(c, 14), 0, dp(c, 4));
        return tv;
    }

    private static CheckBox check(Context c, LinearLayout col, String t, boolean v) {
        CheckBox cb = new CheckBox(c);
        cb.setText(t);
        cb.setTextColor(0xFFF3F4F6);
        cb.setChecked(v);
        col.addView(cb);
        return cb;
    }

    private static RadioButton radio(Context c, String t) {
        RadioButton rb = new RadioButton(c);
        rb.setText(t);
        rb.setTextColor(0xFFF3F4F6);
        // Each button gets a unique id, which RadioGroup uses to track which one is checked.
        rb.setId(View.generateViewId());
        return rb;
    }

    /** SeekBar com rótulo mostrando {@code min + valor} seguido de {@code unit}. */
    static SeekBar slider(Context c, LinearLayout col, String title, int min, int max, int val, String unit) {
        return slider(c, col, title, min, max, val, unit, null);
    }

    /** Como acima; {@code onChange}, quando não é null, recebe {@code min + valor} a cada mudança do usuário. */
    static SeekBar slider(Context c, LinearLayout col, String title, int min, int max, int val, String unit,
                          IntConsumer onChange) {
        TextView tv = label(c, "");
        SeekBar sb = new SeekBar(c);
        sb.setMax(max - min);
        // Clamps out-of-range stored values. For example, a stored opacity of 0.10 gives val 10
        // and val - min = -10, which clamps to 0, so the label shows 20%.
        sb.setProgress(Math.max(0, Math.min(max - min, val - min)));
        Runnable upd = () -> tv.setText(String.format(Locale.US, "%s: %d%s",
                title, min + sb.getProgress(), unit));
        upd.run();
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                upd.run();
                if (fromUser && onChange != null) onChange.accept(min + p);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(tv);
        col.addView(sb);
        return sb;
    }
}
