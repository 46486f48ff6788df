/*
 * Builds and manages a slide-in side drawer placed over a host ViewGroup, holding the option
 * controls plus layout-edit, layout-reset and quit buttons, and reports every user action through
 * the Host callbacks. show() builds a new view tree, adds it to the parent and animates the panel
 * in, while hide() clears state at once, notifies the host, then fades the view and removes it.
 * The left/right placement lives in SharedPreferences and is read when building, when choosing the
 * slide direction, and flipped from the header. Reset and quit go through a yes/cancel dialog
 * first.
 */
package com.re5.recompiled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * In-game touch control panel.
 *
 * A side drawer shown over the game behind a light scrim; a tap on the scrim
 * dismisses it.
 *
 * Contents:
 *   - The controls built by ControlsOptions.
 *   - "Edit button layout" entry point.
 *   - "Reset button layout" confirm shortcut.
 *   - "Quit game" confirm shortcut.
 *
 * Layout is built imperatively (no XML).
 */
final class TouchPanel {

    /**
     * Callbacks for the panel's owner; onPanelState(true) fires before the view is built and
     * onPanelState(false) fires before the fade-out starts.
     */
    interface Host {
        /** Start editing the button layout. */
        void onEditLayout();
        /** Snap all button positions back to defaults. */
        void onResetLayout();
        /** Quit the game. */
        void onQuit();
        /** Forward a control option change. */
        void onOption(String key, float value);
        /** Notify when the panel opens or closes. */
        void onPanelState(boolean open);
    }

    private static final String PREF_SIDE = "touch_panel_side"; // 0 = right (default), 1 = left

    private final Context ctx;
    private final SharedPreferences prefs;
    private final ViewGroup parent;
    private final Host host;

    private FrameLayout root;
    /**
     * Guards show() and hide() against repeats; it turns false at the start of hide(), so a show()
     * during the 100 ms fade builds a second root while the old one is still attached.
     */
    private boolean showing;

    TouchPanel(Context ctx, ViewGroup parent, Host host) {
        this.ctx = ctx;
        this.parent = parent;
        this.host = host;
        this.prefs = ctx.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
    }

    boolean isShowing() { return showing; }

    void toggle() { if (showing) hide(); else show(); }

    void show() {
        if (showing) return;
        showing = true;
        host.onPanelState(true);
        // A new view tree is built on every show; nothing from a previous opening is reused.
        root = build();
        parent.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 is the panel because build() adds it as the scrim's first child.
        View panel = root.getChildAt(0);
        int side = prefs.getInt(PREF_SIDE, 0);
        // Slide in from the side the panel sits on.
        float fromX = (side != 0 ? -1 : 1) * dp(40);
        panel.setTranslationX(fromX);
        panel.setAlpha(0f);
        panel.animate().translationX(0f).alpha(1f).setDuration(140).start();
    }

    void hide() {
        if (!showing) return;
        showing = false;
        // root is cleared before the animation and the view is captured in r, so the end action
        // removes exactly this tree even if another show() happens meanwhile.
        FrameLayout r = root;
        root = null;
        host.onPanelState(false);
        if (r == null) return;
        View panel = r.getChildAt(0);
        // Removal waits for the fade to end, so the scrim stays in the parent for 100 ms; only
        // alpha animates, not translation.
        panel.animate().alpha(0f).setDuration(100)
            .withEndAction(() -> parent.removeView(r))
            .start();
    }

    // ---- Composition -------------------------------------------------

    private FrameLayout build() {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = dm.widthPixels;
        // 50% of screen, 340dp cap.
        final int panelW = Math.min(dp(340), Math.round(screenW * 0.50f));
        final boolean leftSide = prefs.getInt(PREF_SIDE, 0) == 1;

        FrameLayout outer = new FrameLayout(ctx);
        outer.setBackgroundColor(0x22000000); // light scrim, doesn't fully cover game
        // Being clickable makes the scrim consume taps, so touches outside the panel close it
        // instead of reaching views beneath it in the parent.
        outer.setClickable(true);
        // Tap outside closes.
        outer.setOnClickListener(v -> hide());

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true); // swallow taps inside the panel
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(0xF20B1220); // ~95% opaque dark
        pbg.setStroke(dp(1), 0x44FFFFFF);
        panel.setBackground(pbg);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
            panelW, ViewGroup.LayoutParams.MATCH_PARENT,
            leftSide ? Gravity.START : Gravity.END);
        outer.addView(panel, plp);

        // Header row: side toggle (left/right) + close X.
        panel.addView(header(outer, panel));

        // Body: scrolling controls.
        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);
        // Option changes made in these controls are forwarded straight to host.onOption.
        LinearLayout col = ControlsOptions.buildContent(ctx, host::onOption, true);

        col.addView(sectionTitle(L.t("Layout dos botões")));

        TextView editBtn = pillButton(L.t("Editar posição e tamanho"), 0xFF1E3A8A, v -> {
            // The panel starts closing before the host enters edit mode, so the editor is not
            // covered by the drawer.
            hide();
            host.onEditLayout();
        });
        col.addView(editBtn);

        // Unlike the edit button, reset and quit leave the panel open; their callbacks run only if
        // the dialog's "Sim" is pressed.
        TextView resetBtn = pillButton(L.t("Restaurar posições padrão"), 0xFF334155, v ->
            confirm(L.t("Voltar os botões às posições e tamanhos de fábrica?"),
                host::onResetLayout));
        col.addView(resetBtn);

        TextView quitBtn = pillButton(L.t("Sair do jogo"), 0xFF7F1D1D, v ->
            confirm(L.t("Sair do jogo? O progresso não salvo será perdido."),
                host::onQuit));
        col.addView(quitBtn);

        TextView hint = new TextView(ctx);
        hint.setText(L.t("Voltar de novo fecha este painel. O jogo continua rodando."));
        hint.setTextColor(0xFF94A3B8);
        hint.setTextSize(11);
        hint.setPadding(0, dp(12), 0, 0);
        col.addView(hint);

        scroll.addView(col);
        panel.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        return outer;
    }

    private View header(FrameLayout outer, LinearLayout panel) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(10), dp(8), dp(6));

        TextView title = new TextView(ctx);
        title.setText(L.t("Controles na tela"));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(title, tlp);

        // Side toggle (swap left/right placement).
        TextView side = iconButton("⇄", v -> {
            int now = prefs.getInt(PREF_SIDE, 0);
            int next = now == 0 ? 1 : 0;
            // The new side is saved first, so the next show() slides in from the new side.
            prefs.edit().putInt(PREF_SIDE, next).apply();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
            // Changing gravity on the existing layout params moves the open panel at once, without
            // rebuilding or animating it.
            lp.gravity = next == 1 ? Gravity.START : Gravity.END;
            panel.setLayoutParams(lp);
        });
        row.addView(side);

        // X button.
        TextView close = iconButton("✕", v -> hide());
        row.addView(close);
        return row;
    }

    /**
     * The 44dp minimum width and height give each glyph a square touch target larger than its
     * text.
     */
    private TextView iconButton(String glyph, View.OnClickListener listener) {
        TextView b = new TextView(ctx);
        b.setText(glyph);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(18);
        b.setGravity(android.view.Gravity.CENTER);
        b.setMinWidth(dp(44));
        b.setMinHeight(dp(44));
        b.setOnClickListener(listener);
        return b;
    }

    private TextView sectionTitle(String text) {
        TextView v = new TextView(ctx);
        v.setText(text);
        v.setTextColor(0xFF38BDF8);
        v.setTextSize(12);
        v.setAllCaps(true);
        v.setPadding(0, dp(18), 0, dp(4));
        return v;
    }

    /**
     * Width spans the column and the 8dp top margin spaces consecutive pills; the color is only
     * the rounded background fill.
     */
    private TextView pillButton(String text, int color, View.OnClickListener l) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(14);
        b.setGravity(android.view.Gravity.CENTER);
        b.setMinHeight(dp(44));
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(10));
        b.setBackground(d);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The negative button has no listener, so "Cancelar" just dismisses the dialog and onYes never
     * runs.
     */
    private void confirm(String msg, Runnable onYes) {
        new AlertDialog.Builder(ctx,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(msg)
            .setPositiveButton(L.t("Sim"), (d, i) -> onYes.run())
            .setNegativeButton(L.t("Cancelar"), null)
            .show();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest; for example dp(40)
     * at density 2.75 is 110.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            v, ctx.getResources().getDisplayMetrics()));
    }
}
