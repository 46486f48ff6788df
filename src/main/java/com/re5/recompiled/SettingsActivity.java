/*
 * Builds the whole settings screen in code, with no layout files. onCreate reads the requested
 * section from the intent, and buildUi lays out either one scrolling column (portrait) or a fixed
 * navigation pane beside the content (landscape). showTab then clears the shared content container
 * and refills it through one build* method. Those methods add rows through the helper family at
 * the end, which write straight to the "re5_settings" preferences, to config.ini through
 * GameConfigIni, or to re5_env.txt. Slow work runs on named background threads and posts back with
 * runOnUiThread, redrawing only if the activity is still alive.
 */
package com.re5.recompiled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Full-screen settings. In portrait the menu lists the sections and each one
 * opens its own page, with the back arrow returning to the menu; in landscape
 * the section list and the selected section sit side by side.
 *
 * A section is picked by EXTRA_TAB; -1 means the menu itself. When opened on
 * a single section, back closes the screen.
 */
public final class SettingsActivity extends Activity {

    /** Section to open on start; -1 (or missing) shows the menu of sections. */
    public static final String EXTRA_TAB = "tab";

    /**
     * Section ids 0..8 are also the indexes into TAB_NAME and TAB_DESC, so those arrays must keep
     * this order. TAB_MENU (-1) is never used as an index; showTab only reaches it through its
     * switch. A new section needs an id here, an entry at that index in both arrays, a place in
     * TAB_ORDER and a case in showTab, or it falls into showTab's default branch and shows the
     * advanced page.
     */
    static final int TAB_MENU = -1;
    static final int TAB_GRAPHICS = 0;
    static final int TAB_CONTROLS = 1;
    static final int TAB_HUD = 2;
    static final int TAB_PERF = 3;
    static final int TAB_NET = 4;
    static final int TAB_ADV = 5;
    static final int TAB_MODS = 6;
    static final int TAB_SAVES = 7;
    static final int TAB_LANG = 8;

    /** Menu order (graphics first, advanced last). The id a section is opened
     *  with (EXTRA_TAB, TAB_HUD...) stays the same; only its menu position
     *  changes. */
    private static final int[] TAB_ORDER = {
            TAB_GRAPHICS, TAB_CONTROLS, TAB_NET, TAB_MODS,
            TAB_PERF, TAB_HUD, TAB_SAVES, TAB_LANG, TAB_ADV,
    };

    /**
     * Indexed by section id, not by menu position: TAB_NAME[TAB_NET] is TAB_NAME[4],
     * "Multiplayer", even though TAB_ORDER lists networking third. Each entry goes through L.t
     * before it is shown, in both the chip strip and the menu cards.
     */
    private static final String[] TAB_NAME = {
            "Gráficos", "Controles", "HUD", "Processador",
            "Multiplayer", "Avançado", "Mods", "Saves", "Idioma",
    };
    /**
     * Parallel to TAB_NAME, with the same index per section id. Only buildMenu reads it, as the
     * subtitle under each section card, so the landscape sidebar never shows these texts.
     */
    private static final String[] TAB_DESC = {
            "Renderizador, resolução, qualidade, FSR e drivers",
            "Tipo de controle na tela, opacidade, analógico e layout",
            "Monitor de desempenho na tela",
            "Modo paralelo e threads de trabalho",
            "LAN, Bluetooth, nome e bandeira",
            "Variáveis do runtime (re5_env.txt) e caches",
            "Ligar, desligar e ordenar mods",
            "Pasta externa, exportar, importar e apagar saves",
            "Idioma do app",
    };
    /**
     * Opaque ARGB colours (alpha byte FF) shared by the window bars, box(), the chips and every
     * text() call. RED marks the selected chip and the section headings.
     */
    private static final int BG = 0xFF0A0B0D;
    private static final int SURFACE = 0xFF15171B;
    private static final int SURFACE_2 = 0xFF22252B;
    private static final int STROKE = 0xFF25282E;
    private static final int TEXT = 0xFFF1F1F1;
    private static final int TEXT_DIM = 0xFF9BA1A8;
    private static final int RED = 0xFFC8102E;

    /**
     * The same preferences file is read and written by every helper, so each row shows what the
     * others stored. The same GameConfigIni instance serves every config.ini row.
     */
    private SharedPreferences prefs;
    private GameConfigIni ini;
    /**
     * Replaced on every buildUi. The build* methods and helpers always add to whatever container
     * this field holds at the time of the call.
     */
    private LinearLayout content;
    /**
     * Holds the section chips: vertical rows in the landscape sidebar, horizontal chips in
     * portrait. It is rebuilt by buildUi and refilled by each showTab.
     */
    private LinearLayout tabBar;
    /** Portrait top-bar tab strip; kept hidden, the sections are reached from
     *  the menu. */
    private View tabScroller;
    /**
     * The section on screen. It is a field rather than a view property, so a rebuild after
     * rotation (buildUi, then showTab(tab)) reopens the same section. After recreate() it is read
     * from the intent again in onCreate.
     */
    private int tab = TAB_MENU;
    /**
     * True only when the screen started on the menu (no extra, or -1). When it is false, back from
     * a portrait section closes the activity instead of returning to a menu that was never shown.
     */
    private boolean fromMenu;
    /**
     * Recomputed at the start of each buildUi. showTab reads it for the chip style and the menu
     * fallback, and onBackPressed reads it for the close-or-return choice.
     */
    private boolean landscape;

    /**
     * Order matters here: L.init runs before buildUi because every label goes through L.t. prefs
     * and ini are assigned before buildUi because the build method that showTab picks reads them
     * at once.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        L.init(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        prefs = getSharedPreferences("re5_settings", MODE_PRIVATE);
        // Loaded once per activity instance; choiceIni and the scale row of the upscaler block
        // modify and save this same object.
        ini = new GameConfigIni(GameStorage.gameDir(this));
        // A missing extra gives TAB_MENU. An id outside 0..8, for example 42, makes fromMenu
        // false, highlights no chip, and falls to showTab's default branch, which builds the
        // advanced page.
        tab = getIntent().getIntExtra(EXTRA_TAB, TAB_MENU);
        fromMenu = tab == TAB_MENU;
        buildUi();
    }

    /**
     * Runs when the activity handles the configuration change itself instead of being recreated.
     * The whole view tree is thrown away, so unsaved text in the advanced editor is lost;
     * buildAdvanced reads the file again.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration cfg) {
        super.onConfigurationChanged(cfg);
        buildUi(); // re-lays out for the new orientation, keeping the section
    }

    /** (Re)builds the whole layout for the current orientation and shows the
     *  current section. */
    private void buildUi() {
        // Builds the root layout for the current orientation. The content container always sits
        // inside a vertical ScrollView; only where that ScrollView and the section list are placed
        // differs.
        landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Cleared first so a landscape build never keeps the portrait strip from an earlier build;
        // only the portrait branch sets it again.
        tabScroller = null;

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);

        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(BG);

        // Landscape gives the content pane a wider right padding than portrait and no tab strip,
        // because the sidebar lists the sections.
        if (landscape) {
            // Two panes: navigation on the left, the selected section on the
            // right.
            content.setPadding(dp(20), dp(8), dp(28), dp(32));
            root.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout nav = new LinearLayout(this);
            nav.setOrientation(LinearLayout.VERTICAL);
            nav.setBackgroundColor(SURFACE);
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(dp(8), dp(12), dp(12), dp(8));
            TextView back = text("←", 24, TEXT, true);
            back.setPadding(dp(12), dp(4), dp(12), dp(4));
            // Both back arrows call onBackPressed, so the on-screen arrow follows the same
            // menu-or-close rule as the system back gesture.
            back.setOnClickListener(v -> onBackPressed());
            head.addView(back);
            head.addView(text(L.t("Configurações"), 19, TEXT, true));
            nav.addView(head);
            tabBar = new LinearLayout(this);
            tabBar.setOrientation(LinearLayout.VERTICAL);
            tabBar.setPadding(dp(10), dp(4), dp(10), dp(16));
            ScrollView navScroll = new ScrollView(this);
            navScroll.setVerticalScrollBarEnabled(false);
            navScroll.addView(tabBar);
            // Height 0 with weight 1 lets the section list scroll in whatever height is left under
            // the header, instead of pushing the window taller.
            nav.addView(navScroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The sidebar has a fixed width of 250dp. The content scroll then takes width 0 with
            // weight 1, so it gets all the remaining width.
            root.addView(nav, new LinearLayout.LayoutParams(dp(250), ViewGroup.LayoutParams.MATCH_PARENT));

            root.addView(scroll,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else {
            content.setPadding(dp(16), dp(4), dp(16), dp(32));
            root.setOrientation(LinearLayout.VERTICAL);

            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(8), dp(10), dp(16), dp(6));
            TextView back = text("←", 24, TEXT, true);
            back.setPadding(dp(12), dp(4), dp(16), dp(4));
            back.setOnClickListener(v -> onBackPressed());
            header.addView(back);
            header.addView(text(L.t("Configurações"), 22, TEXT, true));
            root.addView(header);

            // The portrait chip strip is still built and filled on every showTab, but showTab sets
            // it to GONE at once, so portrait navigation goes only through the menu cards.
            HorizontalScrollView tabScroll = new HorizontalScrollView(this);
            tabScroll.setHorizontalScrollBarEnabled(false);
            tabBar = new LinearLayout(this);
            tabBar.setOrientation(LinearLayout.HORIZONTAL);
            tabBar.setPadding(dp(12), dp(4), dp(12), dp(10));
            tabScroll.addView(tabBar);
            tabScroller = tabScroll;
            root.addView(tabScroll);

            // Weight 1 with height 0 makes the content scroll fill the height under the header and
            // the collapsed strip.
            root.addView(scroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        // On API 30 and above the root is padded by the union of the system bars and the display
        // cutout, so the header clears the status bar and any notch; a 90px status bar, for
        // example, gives 90px of top padding. Older versions get no padding from here. The insets
        // are returned unchanged in both cases.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets p = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                v.setPadding(p.left, p.top, p.right, p.bottom);
            }
            return insets;
        });
        // Replaces any earlier tree, so a rebuild after rotation never stacks two layouts.
        setContentView(root);
        // Runs after setContentView so the new tabBar and content fields exist when showTab fills
        // them.
        showTab(tab);
    }

    /**
     * Three cases. In portrait, started on the menu and now in a section: return to the menu.
     * Started directly on a section: close. In landscape: always close, because the menu is never
     * shown there.
     */
    @Override
    public void onBackPressed() {
        if (!landscape && fromMenu && tab != TAB_MENU) {
            showTab(TAB_MENU); // portrait back from a section -> the menu
        } else {
            super.onBackPressed(); // from the menu, or in landscape -> close
        }
    }

    /**
     * Central redraw: nearly every change ends by calling showTab(tab), which rebuilds the chips
     * and the current section from stored state. Trace for landscape with t = -1: t becomes 0, the
     * graphics chip turns red, and buildGraphics fills the pane.
     */
    private void showTab(int t) {
        // In the landscape two-pane layout the section list is always
        // visible, so the menu falls back to the graphics section.
        if (landscape && t == TAB_MENU) {
            t = TAB_GRAPHICS;
        }
        // Stored after the landscape remap, so after a landscape showTab tab is never -1. Rotating
        // back to portrait then reopens graphics, not the menu, and back still leads to the menu
        // when fromMenu is set.
        tab = t;
        if (tabScroller != null) {
            tabScroller.setVisibility(View.GONE);
        }
        // The chips are recreated on every call, so the red highlight always matches t without
        // keeping references to the old chips.
        tabBar.removeAllViews();

        // Iterates in menu order. idx is a fresh variable per iteration, so each chip's click
        // lambda captures its own section id.
        for (int idx : TAB_ORDER) {
            // In portrait on the menu (t = -1) no id matches, so no chip is marked; the strip is
            // hidden in any case.
            boolean sel = idx == t;
            GradientDrawable chip = new GradientDrawable();
            LinearLayout.LayoutParams clp;
            TextView item;
            if (landscape) {
                item = text(L.t(TAB_NAME[idx]), 15,
                        sel ? 0xFFFFFFFF : TEXT_DIM, sel);
                item.setPadding(dp(14), dp(12), dp(14), dp(12));
                chip.setCornerRadius(dp(12));
                // Landscape rows get a fill only when selected; the zero value is fully
                // transparent, so unselected rows show the sidebar colour behind them.
                chip.setColor(sel ? RED : 0x00000000);
                clp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.bottomMargin = dp(4);
            } else {
                item = text(L.t(TAB_NAME[idx]), 14,
                        sel ? 0xFFFFFFFF : TEXT_DIM, true);
                item.setPadding(dp(16), dp(8), dp(16), dp(8));
                chip.setCornerRadius(dp(20));
                chip.setColor(sel ? RED : SURFACE);
                chip.setStroke(dp(1), sel ? RED : STROKE);
                clp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.rightMargin = dp(8);
            }
            item.setBackground(chip);
            // A chip tap re-enters showTab, which clears and rebuilds this same tabBar, including
            // the chip that was tapped.
            item.setOnClickListener(v -> showTab(idx));
            tabBar.addView(item, clp);
        }

        // Achievements only goes in landscape's sidebar; in portrait it is
        // reached from its card in the menu (see buildMenu).
        if (landscape) {
            TextView ach = text(L.t("Conquistas"), 15, TEXT_DIM, false);
            ach.setPadding(dp(14), dp(12), dp(14), dp(12));
            android.graphics.drawable.Drawable trophy =
                    getDrawable(R.drawable.ic_trophy);
            // If the drawable cannot be loaded, the row stays text-only instead of failing.
            if (trophy != null) {
                // setCompoundDrawables uses the bounds already on the drawable, so they are set to
                // 20dp square first; without them the icon would have empty bounds.
                trophy.setBounds(0, 0, dp(20), dp(20));
                ach.setCompoundDrawables(trophy, null, null, null);
                ach.setCompoundDrawablePadding(dp(10));
            }
            ach.setOnClickListener(v -> startActivity(
                    new Intent(this, AchievementsActivity.class)));
            tabBar.addView(ach, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Every build method only appends, so the old section's views are removed first.
        content.removeAllViews();
        switch (t) {
            case TAB_MENU: buildMenu(); break;
            case TAB_GRAPHICS: buildGraphics(); break;
            case TAB_CONTROLS: buildControls(); break;
            case TAB_HUD: buildHud(); break;
            case TAB_PERF: buildPerf(); break;
            case TAB_NET: buildNet(); break;
            case TAB_MODS: buildMods(); break;
            case TAB_SAVES: buildSaves(); break;
            case TAB_LANG: buildLanguage(); break;
            // Covers TAB_ADV and any id without its own case, such as an out-of-range EXTRA_TAB.
            default: buildAdvanced(); break;
        }
    }

    /** The menu: just the list of sections, each opening its own page. */
    private void buildMenu() {
        // Shown only in portrait, since showTab remaps the menu to graphics in landscape. Each
        // card opens its section through showTab(idx), and because fromMenu is true in this case,
        // back leads here again.
        section(L.t("Configurações"));
        for (int idx : TAB_ORDER) {
            LinearLayout c = card(L.t(TAB_NAME[idx]), L.t(TAB_DESC[idx]));
            c.addView(text("›", 22, TEXT_DIM, false));
            c.setOnClickListener(v -> showTab(idx));
        }

        LinearLayout ach = card(L.t("Conquistas"),
                L.t("Desbloqueadas e bloqueadas, com a data de cada uma"));
        ImageView trophy = new ImageView(this);
        trophy.setImageResource(R.drawable.ic_trophy);
        LinearLayout.LayoutParams tlp =
                new LinearLayout.LayoutParams(dp(30), dp(30));
        tlp.rightMargin = dp(12);
        // Index 0 puts the trophy before the title column that card() added; the chevron added
        // next goes at the end.
        ach.addView(trophy, 0, tlp);
        ach.addView(text("›", 22, TEXT_DIM, false));
        ach.setOnClickListener(v ->
                startActivity(new Intent(this, AchievementsActivity.class)));
    }

    /** Graphics: renderer, resolution, FSR, quality dropdowns and driver info. */
    private void buildGraphics() {
        section(L.t("Renderização"));

        // If config.ini holds a size that is not a preset, it is appended as a seventh entry so
        // the row shows it. For example, "1440x810" makes the list 640x360…1920x1080 plus
        // 1440x810. Without this, choice() would find no match and label the row with the first
        // preset. The upscaler's scale row writes computed sizes, which is one way a non-preset
        // value gets here.
        String res = ini.get("DISPLAY", "Resolution", "1280x720");
        String[] resVals = {"640x360", "854x480", "960x540", "1280x720",
                "1600x900", "1920x1080"};
        if (!java.util.Arrays.asList(resVals).contains(res)) {
            resVals = java.util.Arrays.copyOf(resVals, resVals.length + 1);
            resVals[resVals.length - 1] = res;
        }
        // The same array serves as labels and values, so the sizes show as raw strings and are
        // written to [DISPLAY] Resolution as they appear.
        choiceIni(L.t("Resolução interna"),
                L.t("Resolução em que o jogo desenha; a tela estica para caber. Menor = mais FPS."),
                resVals, resVals, "DISPLAY", "Resolution", res);

        // An empty value stands for "no limit" and is what choicePref reads when the key was never
        // written, so a fresh install shows the first entry.
        choicePref(L.t("Limite de FPS"),
                L.t("Segura o jogo num ritmo fixo: menos calor e bateria, quadro mais estável."),
                new String[]{L.t("Sem limite"), L.t("30 FPS"),
                        L.t("45 FPS"), L.t("60 FPS")},
                new String[]{"", "30", "45", "60"}, "gfx_fps_cap");
        // As in the other preference choices here, the empty string is the first option and the
        // stored default; any other value is written as listed.
        choicePref(L.t("Sincronia vertical (vk2)"),
                L.t("O jogo pede \"sem vsync\", mas se o driver do aparelho não oferece o modo imediato a tela cai em FIFO (vsync) e o FPS ")
                + L.t("prende na taxa da tela (60). Mailbox tenta passar disso; em alguns aparelhos (Mali) pode travar o quadro. Só vale no vk2."),
                new String[]{L.t("Como o jogo pedir"), L.t("Ligada (FIFO)"),
                        L.t("Mailbox"), L.t("Imediato")},
                new String[]{"", "fifo", "mailbox", "immediate"}, "gfx_present");
        choicePref(L.t("Quadros em voo (vk2)"),
                L.t("Mais quadros = mais FPS e mais atraso de entrada. Só vale no vk2."),
                new String[]{L.t("Padrão (2)"), "1", "2", "3"},
                new String[]{"", "1", "2", "3"}, "gfx_latency");
        choicePref(L.t("Renderizador"),
                L.t("DXVK é o padrão e o mais testado. Vulkan 1.1 nativo (vk2) é experimental: pode ficar mais leve ou mais pesado, só medindo."),
                new String[]{L.t("DXVK (padrão)"), L.t("Vulkan 1.1 nativo (vk2, experimental)")},
                new String[]{"", "vk2"}, "gfx_renderer");
        choicePref(L.t("Compilar shaders (vk2)"),
                L.t("O vk2 grava os shaders que o jogo usa e, nas próximas vezes, os compila nas threads auxiliares durante o carregamento (menos engasgo). 'Antes de entrar' espera acabar no primeiro quadro. A primeira execução só aprende."),
                new String[]{L.t("Em segundo plano"), L.t("Antes de entrar no jogo"),
                        L.t("Desligado")},
                new String[]{"", "wait", "0"}, "gfx_precompile");
        // The tap only opens a confirmation dialog; the deletion itself runs off the UI thread in
        // confirmClearCaches.
        action(L.t("Apagar caches de shaders e texturas"),
                L.t("Apaga o cache de shaders/pipelines (DXVK e vk2), a lista de pré-compilação e o cache de texturas ETC2. "
                        + "Não toca no jogo nem nos saves. O próximo arranque recompila e demora mais."),
                this::confirmClearCaches);
        // An information row only: it is dimmed and has no click listener.
        disabledRow(L.t("OpenGL ES 3.x (RE5_GFX=gl)"),
                L.t("Sem tradutor Direct3D 9 para GLES integrado. Para testar, informe RE5_D3D9_LIB em Avançado → re5_env.txt."));

        buildDriverSection();

        buildFsr();

        section(L.t("Qualidade do jogo (config.ini)"));
        // The quality rows below are still built; until the file exists, each one shows the
        // default passed to ini.get.
        if (!ini.exists()) {
            note(L.t("O config.ini aparece depois que o jogo abrir uma vez; até lá vale o padrão do jogo."));
        }
        // One pair of label and value arrays serves all four quality rows; a stored value is
        // matched case-insensitively by choice(), so "high" still selects the third label.
        String[] qualityNames = {L.t("Baixa"), L.t("Média"), L.t("Alta")},
                qualityValues = {"LOW", "MIDDLE", "HIGH"};
        choiceIni(L.t("Sombras"), L.t("Mais caras na GPU."), qualityNames, qualityValues,
                "GRAPHICS", "ShadowQuality",
                ini.get("GRAPHICS", "ShadowQuality", "LOW"));
        choiceIni(L.t("Texturas"), L.t("Mais memória."), qualityNames, qualityValues,
                "GRAPHICS", "TextureDetail",
                ini.get("GRAPHICS", "TextureDetail", "LOW"));
        choiceIni(L.t("Efeitos"), L.t("Fumaça, fogo e partículas."), qualityNames, qualityValues,
                "GRAPHICS", "EffectQuality",
                ini.get("GRAPHICS", "EffectQuality", "LOW"));
        choiceIni(L.t("Iluminação"), "", qualityNames, qualityValues,
                "GRAPHICS", "Lighting",
                ini.get("GRAPHICS", "Lighting", "LOW"));
        // Motion blur has its own values, with NONE as the lowest option instead of LOW.
        choiceIni(L.t("Desfoque de movimento"), "",
                new String[]{L.t("Desligado"), L.t("Baixo"), L.t("Alto")},
                new String[]{"NONE", "LOW", "HIGH"},
                "GRAPHICS", "MotionBlurQuality",
                ini.get("GRAPHICS", "MotionBlurQuality", "NONE"));
    }

    /**
     * FSR 1.0. Only works on the native Vulkan 1.1 renderer (vk2): the game
     * renders at a reduced resolution and EASU + RCAS upscale it to the screen.
     * Turning it on switches the renderer to vk2.
     */
    private void buildFsr() {
        // Builds the upscaler block. The switch can rewrite gfx_renderer, and the scale row writes
        // both a preference and config.ini's resolution.
        section(L.t("FSR 1.0 (AMD FidelityFX)"));
        note(L.t("O jogo desenha numa resolução menor e o FSR reescala para a tela: mais FPS com a imagem nítida. ")
                + L.t("Só funciona no Vulkan 1.1 nativo (vk2): ao ligar, o renderizador muda para ele."));

        // Tapping the card toggles the switch, which runs the same listener as tapping the switch
        // itself.
        LinearLayout c = card(L.t("Usar FSR 1.0"),
                L.t("EASU (reescala) e RCAS (nitidez) no lugar do esticamento comum."));
        Switch sw = new Switch(this);
        sw.setChecked(prefs.getBoolean("fsr_enabled", false));
        // One editor carries both keys, so enabling and the renderer change are applied together.
        // Turning the switch off leaves gfx_renderer as it is.
        sw.setOnCheckedChangeListener((b, on) -> {
            SharedPreferences.Editor e = prefs.edit().putBoolean("fsr_enabled", on);
            boolean switched = on && !"vk2".equals(
                    prefs.getString("gfx_renderer", ""));
            if (switched) {
                e.putString("gfx_renderer", "vk2");
            }
            e.apply();
            if (switched) {
                // Tell the user the renderer changed along with FSR.
                Toast.makeText(this,
                        L.t("Renderizador: Vulkan 1.1 nativo (vk2), que o FSR usa."),
                        Toast.LENGTH_LONG).show();
                // The graphics page is rebuilt only when the renderer really changed, so the
                // renderer row above shows the new value.
                showTab(tab);
            }
        });
        c.addView(sw);
        c.setOnClickListener(v -> sw.toggle());

        String[] names = {
                L.t("Usar a Resolução interna acima"),
                L.t("50% — Desempenho"),
                L.t("59% — Equilibrado"),
                L.t("67% — Qualidade"),
                L.t("77% — Qualidade máxima"),
                L.t("100% — sem reduzir"),
        };
        // Parallel to names. The empty value means the game keeps the internal resolution chosen
        // in the row above.
        String[] vals = {"", "0.50", "0.59", "0.67", "0.77", "1.00"};
        String cur = prefs.getString("fsr_scale", "");
        String desc = L.t("Fração da altura da tela em que o jogo desenha (grava a resolução no config.ini).");
        // The stored value is one of the vals strings, so parsing is expected to succeed; for
        // example, "0.67" adds the text for fsrResolution(0.67f) after the description.
        if (!cur.isEmpty()) {
            desc += "  " + fsrResolution(Float.parseFloat(cur));
        }
        // Picking a scale stores it and also writes the size it implies into [DISPLAY] Resolution.
        // Picking the empty option writes no resolution, so config.ini keeps whatever size was
        // last written. The rebuild from choice() then shows the new size in the resolution row,
        // as a non-preset entry if needed.
        choice(L.t("Escala do FSR"), desc, names, vals, cur, v -> {
            prefs.edit().putString("fsr_scale", v).apply();
            // The game renders at [DISPLAY] Resolution: store the size the scale implies.
            if (!v.isEmpty()) {
                ini.set("DISPLAY", "Resolution", fsrResolution(Float.parseFloat(v)));
                if (!ini.save()) {
                    Toast.makeText(this, L.t("Não consegui gravar o config.ini"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Stored as a string; the empty value is the default level, and "0" is the option labelled
        // as off.
        choicePref(L.t("Nitidez (RCAS)"),
                L.t("Realça os detalhes depois do reescalamento. Desligada economiza um passe de GPU."),
                new String[]{L.t("Média (padrão)"), L.t("Desligada"),
                        L.t("Suave"), L.t("Forte")},
                new String[]{"", "0", "0.3", "0.85"}, "fsr_sharp");

        // On stretches the image to fill the screen; off keeps the aspect
        // ratio with black bars.
        switchPref(L.t("Esticar para preencher a tela"),
                L.t("Ligado (padrão): a imagem ocupa a tela toda, como sem o FSR. Desligado: mantém a proporção, com barras pretas ")
                + L.t("(o toque direto nos menus e os botões na tela podem ficar deslocados)."),
                "fsr_fill", true);
    }

    /** The internal size the game gets for a FSR scale — see
     *  GameConfigIni.fsrResolution. */
    private String fsrResolution(float scale) {
        // Passes the activity as context to the static calculation shared with GameConfigIni.
        return GameConfigIni.fsrResolution(this, scale);
    }

    /** On-screen controls: type (overlay/native/off), opacity, sensitivity and
     *  the layout editor. */
    private void buildControls() {
        // Builds the touch controls page. Most rows are hidden when the control type is "off", and
        // the vibration block is appended below the others.
        section(L.t("Controles na tela"));

        // An unset value is shown as "java", the first option, so a fresh install displays the
        // default type.
        String tm = prefs.getString("touch_mode", "");
        if (tm.isEmpty()) tm = "java";
        choice(L.t("Tipo de controle na tela"),
                L.t("Na tela: botões do app por cima do jogo (o padrão; funciona em qualquer renderizador). ")
                + L.t("Nativo (experimental): desenhado dentro do jogo, sem camada do Android (só na DXVK; no vk2 vale o da tela). ")
                + L.t("Nenhum: sem botões na tela, para quem joga com controle físico ou teclado."),
                new String[]{L.t("Na tela (padrão)"),
                        L.t("Nativo (experimental)"),
                        L.t("Nenhum (só controle físico)")},
                new String[]{"java", "native", "off"},
                tm, v -> prefs.edit().putString("touch_mode", v).apply());

        // Reads the preference again instead of tm, so right after a new pick (choice() rebuilds
        // the page) an "off" pick hides everything below this note.
        if ("off".equals(prefs.getString("touch_mode", ""))) {
            note(L.t("Controles na tela desligados. O controle físico e o teclado continuam funcionando."));
            return;
        }

        action(L.t("Editar layout"),
                L.t("Arraste os botões e pince para mudar o tamanho de cada um."),
                () -> startActivity(new Intent(this, ControlsEditorActivity.class)));

        switchPref(L.t("Mostrar os controles na tela"), "",
                "touch_enabled", true);
        // Bar runs 30..400 and stores the percentage divided by 100. The default 1.0 shows 100%
        // with progress 70; dragging to 250% stores 2.5.
        sliderPref(L.t("Sensibilidade da câmera"),
                L.t("Arrastar no lado direito gira a câmera (e a mira)."),
                "touch_look_sens", 30, 400, 100f, 1f, "%");
        switchPref(L.t("Inverter o eixo vertical da câmera"), "",
                "touch_invert_y", false);
        // The default 0.85 shows as 85%. The lower bound of 1 means the stored opacity never drops
        // below 0.01 through this slider.
        sliderPref(L.t("Opacidade dos controles"),
                L.t("1% quase invisível, 100% o máximo."),
                "touch_opacity", 1, 100, 100f, 0.85f, "%");
        sliderPref(L.t("Tamanho de todos os botões"),
                L.t("Cada botão também tem tamanho próprio no editor."),
                "touch_scale", 60, 160, 100f, 1f, "%");
        switchPref(L.t("Vibrar ao tocar nos botões"), "",
                "touch_vibration", true);
        switchPref(L.t("Menus por botões"),
                L.t("Desligado: toque direto no item do menu. Ligado: setas ou analógico + OK/Voltar."),
                "touch_menu_buttons", false);
        switchPref(L.t("Analógico fixo"),
                L.t("Desligado: o analógico nasce onde você toca."),
                "touch_stick_fixed", false);
        // Range 0..40%, stored as 0.0..0.4; the default 0.1 shows 10%.
        sliderPref(L.t("Zona morta do analógico"), "",
                "touch_stick_dead", 0, 40, 100f, 0.1f, "%");
        sliderPref(L.t("Curva de resposta do analógico"),
                L.t("Menor = mais sensível; maior = mais fino perto do centro."),
                "touch_stick_curve", 50, 200, 100f, 1f, "%");
        sliderPref(L.t("Tamanho do analógico"), "",
                "touch_stick_size", 50, 200, 100f, 1f, "%");
        switchPref(L.t("Esconder com controle físico"),
                L.t("Os botões voltam no primeiro toque na tela."),
                "touch_hide_with_pad", true);
        note(L.t("Durante o jogo, o botão voltar do celular (ou o gesto de voltar) abre e fecha o painel lateral dos controles."));

        buildVibration();

        section(L.t("Como os botões agem"));
        note(L.t("Correr, Mirar e Faca alternam: um toque liga, outro desliga. A arma atira mirando ou dá a facada com a faca ")
                + L.t("pronta; sem nenhum dos dois, segurar a arma mira e atira. Recarregar funciona mirando ou não. O ")
                + L.t("inventário abre com o toque ligado para escolher os itens; toque no ícone de novo para fechar."));
    }

    /** Rumble switch, phone fallback, maximum power and the test button. */
    private void buildVibration() {
        section(L.t("Vibração"));
        // Uses the reloading switch because the rows after it depend on this key.
        switchPrefReload(L.t("Vibração"),
                L.t("O jogo vibra o controle em tiros, explosões e dano."),
                "vib_enabled", true);
        // The default true matches the switch's default, so on a fresh install the extra rows are
        // shown.
        if (!prefs.getBoolean("vib_enabled", true)) return;

        switchPref(L.t("Vibrar o celular quando não houver controle"),
                L.t("Sem controle físico conectado, o celular vibra no lugar."),
                "vib_phone", false);
        sliderPref(L.t("Potência máxima da vibração"),
                L.t("Limita a força, no controle e no celular. 100% é o que o jogo pede."),
                "vib_power", 10, 100, 100f, 1f, "%");
        action(L.t("Testar vibração"),
                L.t("Vibra o controle conectado e o celular, na potência escolhida."),
                this::testVibration);
    }

    /**
     * Power is clamped to 0.1..1 and scaled to an amplitude of 1..255: 0.5 gives round(127.5) =
     * 128, and 0.1 gives 26. Every gamepad or joystick with a vibrator is pulsed, then the phone,
     * and one toast reports both outcomes.
     */
    private void testVibration() {
        float power = Math.max(0.1f, Math.min(1f,
                prefs.getFloat("vib_power", 1f)));
        int amp = Math.max(1, Math.round(255 * power));
        int pads = 0;
        try {
            // getDevice can return null for an id that disappeared since getDeviceIds; such ids,
            // and devices with neither the gamepad nor the joystick source bit, are skipped.
            for (int id : android.view.InputDevice.getDeviceIds()) {
                android.view.InputDevice d = android.view.InputDevice.getDevice(id);
                if (d == null
                        || (d.getSources()
                                & (android.view.InputDevice.SOURCE_GAMEPAD
                                | android.view.InputDevice.SOURCE_JOYSTICK)) == 0) {
                    continue;
                }
                android.os.Vibrator v = d.getVibrator();
                if (v != null && v.hasVibrator()) {
                    Rumble.play(v, amp, 700);
                    pads++;
                }
            }
        } catch (RuntimeException ignored) {
        }
        boolean phone = false;
        try {
            android.os.Vibrator v =
                    (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                Rumble.play(v, amp, 700);
                phone = true;
            }
        } catch (RuntimeException ignored) {
        }
        // Both halves are always reported, joined by a middle dot, for example "phone vibrated ·
        // no controller with vibration".
        Toast.makeText(this,
                (phone ? L.t("Celular: vibrou") : L.t("Celular: sem vibração"))
                        + " · " + (pads > 0
                        ? L.t("Controle: vibrou")
                        : L.t("Controle: nenhum com vibração")),
                Toast.LENGTH_LONG).show();
    }

    /** HUD: position and which stats to show. */
    private void buildHud() {
        // Builds the HUD page: the on/off switch, a position picker and one switch per bit of the
        // hud_items mask.
        section(L.t("Monitor de desempenho"));
        switchPref(L.t("Mostrar o monitor"),
                L.t("FPS e uso do aparelho por cima do jogo."),
                "hud_enabled", true);
        // Stored as an index into HudPrefs.POS_NAMES; the row label looks it up directly, so the
        // stored value must stay within that array.
        int pos = prefs.getInt("hud_pos", HudPrefs.POS_TOP_LEFT);
        // The dialog reads the preference again when opened, and the chosen index w is stored as
        // is; the rebuild then shows the new name on the row.
        row(L.t("Posição"), L.t(HudPrefs.POS_NAMES[pos]), v ->
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(L.t("Posição"))
                        .setSingleChoiceItems(trAll(HudPrefs.POS_NAMES),
                                prefs.getInt("hud_pos", HudPrefs.POS_TOP_LEFT), (d, w) -> {
                            prefs.edit().putInt("hud_pos", w).apply();
                            d.dismiss();
                            showTab(TAB_HUD);
                        }).show());

        section(L.t("O que mostrar"));
        // DEFAULT_ITEMS holds every ITEM_* bit, so every HUD item starts on. Each hudItem bit must
        // stay a distinct power of two inside that mask.
        int items = prefs.getInt("hud_items", HudPrefs.DEFAULT_ITEMS);
        // items is a snapshot for the initial switch states; each toggle reads the live mask again
        // (see hudItem), so several toggles without a rebuild do not overwrite each other.
        hudItem(L.t("Quadros por segundo (FPS)"), HudPrefs.ITEM_FPS, items);
        hudItem(L.t("Tempo de quadro (ms)"), HudPrefs.ITEM_MS, items);
        hudItem(L.t("CPU do jogo (%)"), HudPrefs.ITEM_CPU, items);
        hudItem(L.t("GPU (% de uso e MHz)"), HudPrefs.ITEM_GPU, items);
        hudItem(L.t("Memória (RAM)"), HudPrefs.ITEM_RAM, items);
    }

    /** Processor: parallel mode and the guest's worker-thread count. */
    private void buildPerf() {
        section(L.t("Processador"));
        switchPref(L.t("Modo paralelo"),
                L.t("As threads do jogo rodam ao mesmo tempo (bem mais FPS). Experimental no ARM: o jogo ")
                + L.t("foi feito para a memória do x86; se aparecer travamento ou defeito raro, desligue para comparar. ")
                + L.t("Desligado, o jogo roda uma thread por vez e vê só 2 núcleos."),
                "parallel_mode", true);
        // Default when config.ini has no value: 4 workers from 4 cores up, else 2.
        int nCores = Runtime.getRuntime().availableProcessors();
        // Worked example: 8 cores give "4" and 2 cores give "2"; this string is only the fallback
        // for ini.get.
        String defJt = String.valueOf(nCores >= 4 ? 4 : 2);
        // A value outside "1".."8", for example "12", matches no option, so choice() labels the
        // row "1" until the user picks again.
        String jt = ini.get("CPU", "JobThread", defJt);
        String[] jobVals = {"1", "2", "3", "4", "5", "6", "7", "8"};
        String[] jobNames = {"1", "2", "3", "4", "5", "6", "7",
                "8 (" + L.t("todos") + ")"};
        choiceIni(L.t("Threads de trabalho do jogo"),
                L.t("Workers do motor (física, animação, efeitos), lidos ao abrir o jogo. ")
                + L.t("Ganho pequeno: o limite é a thread principal. Sem o modo paralelo o jogo usa no máximo 2."),
                jobNames, jobVals, "CPU", "JobThread", jt);
    }

    /** Network: LAN co-op toggle and the identity it speaks with. */
    private void buildNet() {
        // Builds the networking page. Everything after the main switch is hidden while LAN is off.
        section(L.t("Multiplayer cooperativo (LAN)"));
        note(L.t("Os dois aparelhos na mesma rede Wi-Fi (ou um no hotspot do outro). No jogo: Multiplayer > criar ou entrar ")
                + L.t("na sessão. Durante o jogo, o app mantém o Wi-Fi em baixa latência e recebendo a busca de sessões."));
        switchPrefReload(L.t("Multiplayer LAN"),
                L.t("Desligado: o jogo não procura nem anuncia sessões na rede e o app não segura o Wi-Fi. ")
                + L.t("Vale na próxima vez que você abrir o jogo."),
                "lan_enabled", true);
        // Rows below exist only while LAN is on; switchPrefReload rebuilds the page when it
        // changes.
        if (!prefs.getBoolean("lan_enabled", true)) return;
        switchPref(L.t("Permitir conexão por Bluetooth"),
                L.t("Liga o enlace Bluetooth entre dois aparelhos pareados (o nome ou o MAC do outro ")
                + L.t("aparelho vai em 'Nome, bandeira, IPs e Bluetooth'). Desligado, só Wi-Fi ou hotspot."),
                "lan_bluetooth", true);
        action(L.t("Nome, bandeira, IPs e Bluetooth"),
                L.t("Sua identidade na sessão, IPs para procurar direto e o aparelho do Bluetooth."),
                () -> {
                    // Instead of opening anything itself, the screen finishes with RESULT_OK and
                    // the RESULT_OPEN_LAN flag set, leaving the opening to whoever started it for
                    // a result.
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_OPEN_LAN, true));
                    finish();
                });
    }

    /** Extra result flag: the settings screen asks its caller to open the
     *  multiplayer panel. */
    public static final String RESULT_OPEN_LAN = "open_lan";

    /** Request codes for the document pickers. */
    private static final int REQ_IMPORT_DRIVER = 0x1005;
    /**
     * The three request codes are distinct so onActivityResult can route each picker's result by
     * code alone.
     */
    private static final int REQ_ADD_MOD = 0x1006;
    private static final int REQ_SAVE_DIR = 0x1007;

    /** Saves: where they live, the external sync folder (SaveSync) and the
     *  manual pull/push. */
    private void buildSaves() {
        section(L.t("Saves"));

        // st[0] is a file count and st[1] is divided by 1,048,576 to print megabytes; for example,
        // 3,145,728 prints "3.00 MB". Locale.US keeps the decimal point a dot on every device.
        long[] st = SaveSync.stats(this);
        card(L.t("No jogo agora"), st[0] > 0
                ? st[0] + " " + L.t("arquivos") + " · "
                        + String.format(java.util.Locale.US, "%.2f MB", st[1] / 1_048_576.0)
                : L.t("Nenhum save ainda"));

        section(L.t("Pasta externa"));
        // Null when no folder was chosen; that decides both the action's subtitle and whether the
        // export, import and stop rows are added.
        java.io.File ext = SaveSync.externalDir(this);
        note(L.t("Escolha uma pasta fora do app: os saves são copiados para lá quando você sai do jogo e voltam ao abrir. ")
                + L.t("Ela não é apagada com o jogo nem ao desinstalar; também serve para exportar e importar os saves."));
        action(L.t("Escolher a pasta dos saves"),
                ext != null ? ext.getAbsolutePath() : L.t("Nenhuma pasta escolhida"),
                this::pickSaveDir);
        if (ext != null) {
            action(L.t("Exportar agora"), L.t("Copia os saves do jogo para a pasta."),
                    () -> syncNow(false));
            action(L.t("Importar agora"), L.t("Copia da pasta para o jogo o que for mais novo."),
                    () -> syncNow(true));
            action(L.t("Parar de usar a pasta"), L.t("Os arquivos que já estão nela ficam como estão."),
                    () -> {
                        // Clearing the folder and rebuilding removes the three folder-dependent
                        // rows at once.
                        SaveSync.setExternalDir(this, null);
                        showTab(tab);
                    });
        }

        section(L.t("Apagar"));
        action(L.t("Apagar os saves do jogo"),
                L.t("Não apaga a pasta externa. Não dá para desfazer sem ela."),
                this::confirmDeleteSaves);
    }

    /**
     * Two steps: without all-files access the tap only opens the system permission screen and
     * returns, so the user taps again after granting it. The package-specific screen is tried
     * first; if starting it throws, the general permission list opens instead.
     */
    private void pickSaveDir() {
        // The external folder needs all-files access: ask for it first.
        if (!SaveSync.hasAccess()) {
            Toast.makeText(this,
                    L.t("Permita o acesso a todos os arquivos para usar uma pasta externa."),
                    Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            return;
        }
        // The tree picker answers in onActivityResult under REQ_SAVE_DIR.
        try {
            startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SAVE_DIR);
        } catch (RuntimeException e) {
            Toast.makeText(this, L.t("Não achei um seletor de arquivos."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs pull (folder to game) when toGame is true and push otherwise, on a background thread. A
     * negative count is reported as a failure; any other number is shown as files copied. The page
     * is redrawn only if the activity is still alive, so the stats card updates.
     */
    private void syncNow(boolean toGame) {
        new Thread(() -> {
            int n = toGame ? SaveSync.pull(this) : SaveSync.push(this);
            runOnUiThread(() -> {
                Toast.makeText(this, n < 0
                        ? L.t("Não consegui copiar os saves")
                        : n + " " + L.t("arquivos copiados"),
                        Toast.LENGTH_LONG).show();
                if (!isFinishing() && !isDestroyed()) showTab(tab);
            });
        }, "re5-save-sync").start();
    }

    /**
     * Deletion runs off the UI thread over every directory from SaveSync.roots and redraws the
     * page afterwards; the external folder is not among the deleted paths here.
     */
    private void confirmDeleteSaves() {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Apagar os saves do jogo"))
                .setMessage(L.t("Isso apaga os saves que estão no jogo e não dá para desfazer. A pasta externa não é apagada."))
                .setPositiveButton(L.t("Apagar"), (d, w) -> new Thread(() -> {
                    for (java.io.File r : SaveSync.roots(this)) {
                        GameStorage.deleteTree(r);
                    }
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) showTab(tab);
                    });
                }, "re5-delete-saves").start())
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    /**
     * Only the first two language names go through L.t; the rest are shown as stored in L.NAMES.
     */
    private void buildLanguage() {
        section(L.t("Idioma"));
        String[] langs = new String[L.NAMES.length];
        for (int i = 0; i < langs.length; i++) {
            langs[i] = i < 2 ? L.t(L.NAMES[i]) : L.NAMES[i];
        }
        // The saved index labels the row, so it must stay within L.NAMES. Picking saves the index
        // and calls recreate(), which runs onCreate again with the same intent, so the screen
        // reopens on the section it was started with.
        row(L.t("Idioma do app"), langs[L.savedIndex(this)], v ->
                new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(L.t("Idioma"))
                        .setSingleChoiceItems(langs, L.savedIndex(this), (d, w) -> {
                            L.save(this, w);
                            d.dismiss();
                            recreate();
                        }).show());
    }

    /**
     * Builds the mods page. List order is priority, and every reorder or switch change is followed
     * by runMods, which applies the new state to the game's files.
     */
    private void buildMods() {
        section(L.t("Mods"));
        note(L.t("Um mod é um arquivo .zip ou .rar com a pasta nativePC_MT. Toque em Adicionar mod, escolha o arquivo e o ")
                + L.t("launcher faz o resto. Ao ligar um mod, os arquivos dele são copiados para o jogo; ao desligar, os originais voltam. ")
                + L.t("Os originais que um mod troca ficam sempre guardados em backup."));

        action(L.t("Adicionar mod"),
                L.t("Escolha um arquivo .zip ou .rar."), this::pickMod);

        // The list order is the priority order the note below describes: a file from a mod higher
        // up wins.
        java.util.List<ModManager.Mod> mods = ModManager.list(this);
        if (mods.isEmpty()) {
            note(L.t("Nenhum mod ainda. Use Adicionar mod, ou copie a pasta do mod para ")
                    + ModManager.modsDir(this).getAbsolutePath());
        } else {
            section(L.t("Seus mods"));
            note(L.t("Se dois mods trazem o mesmo arquivo, vale o que está mais acima: use ▲ e ▼ para mudar a prioridade."));
        }
        for (final ModManager.Mod m : mods) {
            // Invalid mods get a fixed text. Otherwise the description comes first, then a newline
            // only when both a description and authors exist, then the credits. An empty
            // description with authors "abc" gives just "Créditos: abc".
            String sub = !m.valid
                    ? L.t("Pasta inválida: falta nativePC_MT/ dentro dela")
                    : m.description
                            + ((!m.authors.isEmpty()
                            ? (m.description.isEmpty() ? "" : "\n")
                            + L.t("Créditos: ") + m.authors : ""));
            LinearLayout c = card(m.folder, sub);
            // The position in the list decides which arrow is enabled: ▲ is dimmed for the first
            // mod and ▼ for the last.
            int idx = mods.indexOf(m);
            // Arrows are added only when there is something to reorder against.
            if (mods.size() > 1) {
                c.addView(moveButton("▲", idx > 0, () -> {
                    // After the priority moves, runMods copies whatever the new order changes; the
                    // two callbacks are null because no undo is needed.
                    ModManager.move(this, m.folder, -1);
                    runMods(null, null);
                }));
                c.addView(moveButton("▼", idx < mods.size() - 1, () -> {
                    ModManager.move(this, m.folder, 1);
                    runMods(null, null);
                }));
            }
            // Remove is always enabled, even for invalid mods.
            c.addView(moveButton("✕", true, () -> confirmRemoveMod(m)));
            Switch sw = new Switch(this);
            sw.setChecked(m.enabled);
            // Invalid mods show their stored state, but the switch is disabled.
            sw.setEnabled(m.valid);
            // The switch's state is set before the listener is attached, so building the row never
            // triggers a swap. A toggle stores the new state first, and the undo callback stores
            // the opposite if the swap fails; the redraw then shows the reverted switch.
            sw.setOnCheckedChangeListener((b, on) -> {
                ModManager.setEnabled(this, m.folder, on);
                // Apply now; undo the change if the swap fails.
                runMods(() -> ModManager.setEnabled(this, m.folder, !on), null);
            });
            c.addView(sw);
        }
        // Measuring the backup can take a while, so do it off the UI thread.
        final String where = L.t("Pasta dos mods: ")
                + ModManager.modsDir(this).getAbsolutePath() + "\n"
                + L.t("Backup dos originais: ")
                + ModInstaller.backupDir(this).getAbsolutePath();
        // Kept as a reference so the backup size can be appended later without rebuilding the
        // page.
        TextView whereView = note(where);
        // The size is appended only when it is positive; a zero or empty backup leaves the text as
        // built.
        new Thread(() -> {
            long bk = ModInstaller.backupSize(this);
            if (bk > 0) {
                runOnUiThread(() -> whereView.setText(
                        where + " (" + GameStorage.formatSize(bk) + ")"));
            }
        }, "re5-backup-size").start();
    }

    private void pickMod() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip",
                "application/x-zip-compressed", "application/vnd.rar",
                "application/x-rar-compressed", "application/x-rar",
                "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_ADD_MOD);
        } catch (RuntimeException e) {
            Toast.makeText(this, L.t("Não achei um seletor de arquivos."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Turns the staged enabled-set into the guest's files (with progress),
     *  then refreshes the tab. {@code onFail} runs when the swap fails, so the
     *  caller can undo a state it changed optimistically; {@code onOk} runs
     *  after a successful swap (or when nothing was pending). */
    private void runMods(Runnable onFail, Runnable onOk) {
        // If a swap is already running, the page is redrawn from stored state and neither callback
        // runs. Otherwise an indeterminate dialog stays up while pendingAsync checks whether any
        // files need copying.
        if (ModInstaller.busy()) {
            Toast.makeText(this,
                    L.t("Já há uma troca de arquivos em andamento."),
                    Toast.LENGTH_SHORT).show();
            showTab(tab);
            return;
        }
        final ModProgressDialog check =
                new ModProgressDialog(this, L.t("Conferindo os mods…"));
        check.indeterminate();
        // The result is handled inside runOnUiThread, so the code does not depend on which thread
        // delivers the callback.
        ModInstaller.pendingAsync(this, pending -> {
            check.dismiss();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return; // the activity died under the check, nothing to redraw
                }
                // With nothing to copy, onOk runs at once. For example, removing a mod that was
                // already disabled deletes its folder without a copy pass.
                if (!pending) {
                    if (onOk != null) onOk.run();
                    showTab(tab); // nothing to copy
                    return;
                }
                // Only when files are pending does the slower copy with its progress dialog start.
                applyMods(onFail, onOk);
            });
        });
    }

    /** Copies the enabled set into the guest's files, with the progress dialog
     *  up for the duration. */
    private void applyMods(Runnable onFail, Runnable onOk) {
        // The progress callbacks forward title, per-mille progress and the current file to the
        // dialog. onDone carries an error message, or null on success.
        final ModProgressDialog pd =
                new ModProgressDialog(this, L.t("Passando os arquivos do mod para o jogo…"));
        ModInstaller.apply(this, new ModInstaller.Callback() {
            @Override
            public void onProgress(String title, int permille, String file) {
                pd.update(title, permille, file);
            }

            @Override
            public void onDone(String error) {
                pd.dismiss();
                runOnUiThread(() -> {
                    // The callbacks run before the liveness check, so an undo of stored state
                    // still happens if the screen is closing.
                    if (error != null) {
                        Toast.makeText(SettingsActivity.this, error,
                                Toast.LENGTH_LONG).show();
                        if (onFail != null) onFail.run();
                    } else if (onOk != null) {
                        onOk.run();
                    }
                    if (!isFinishing() && !isDestroyed()) showTab(tab);
                });
            }
        });
    }

    /**
     * The mod is disabled first so the swap restores the originals. Its folder is deleted only
     * from onOk, after a successful swap, on a background thread; if the swap fails the folder
     * stays and the mod remains disabled.
     */
    private void confirmRemoveMod(final ModManager.Mod m) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Remover mod"))
                .setMessage(L.t("Remover este mod: ") + m.folder + "\n"
                        + L.t("Os arquivos originais que ele trocou voltam para o jogo."))
                .setPositiveButton(L.t("Remover"), (d, w) -> {
                    ModManager.setEnabled(this, m.folder, false);
                    // Disable first so the originals are restored, then delete
                    // the mod's folder.
                    runMods(null, () -> new Thread(() -> {
                        ModInstaller.removeMod(this, m.folder);
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) showTab(tab);
                        });
                    }, "re5-mod-remove").start());
                })
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    /**
     * Extraction runs inside ModInstaller with a progress dialog. The toast shows either the
     * returned error or the success text, and the page is redrawn so the new mod appears in the
     * list.
     */
    private void addModFrom(Uri uri) {
        final ModProgressDialog pd = new ModProgressDialog(this, L.t("Extraindo o mod…"));
        ModInstaller.importArchive(this, uri, new ModInstaller.Callback() {
            @Override
            public void onProgress(String title, int permille, String file) {
                pd.update(title, permille, file);
            }
            @Override
            public void onDone(String error) {
                pd.dismiss();
                runOnUiThread(() -> {
                    Toast.makeText(SettingsActivity.this,
                            error != null ? error
                                    : L.t("Mod adicionado. Ligue a chave para usar."),
                            Toast.LENGTH_LONG).show();
                    if (!isFinishing() && !isDestroyed()) showTab(tab);
                });
            }
        });
    }

    /**
     * A disabled glyph is drawn at 30% alpha and gets no click listener, so tapping it does
     * nothing.
     */
    private TextView moveButton(String glyph, boolean enabled, Runnable r) {
        TextView b = text(glyph, 18, enabled ? TEXT : TEXT_DIM, true);
        b.setPadding(dp(10), dp(6), dp(10), dp(6));
        b.setAlpha(enabled ? 1f : 0.3f);
        if (enabled) b.setOnClickListener(v -> r.run());
        return b;
    }

    /** Advanced: the free-form re5_env.txt editor. */
    private void buildAdvanced() {
        // The editor starts with the file's trimmed text, or empty if the file cannot be read.
        // Nothing is written until the save row is tapped.
        section(L.t("Variáveis do runtime"));
        note(L.t("Uma por linha, ex.: RE5_FPS_LOG=1 ou RE5_CPUS=4. Vai para re5_env.txt na pasta do jogo. Deixe vazio no uso ")
                + L.t("normal; as opções das outras abas vencem estas."));
        // The file sits directly in the game directory; readText and writeEnv both use this same
        // path.
        File envFile = new File(GameStorage.gameDir(this), "re5_env.txt");
        EditText edit = new EditText(this);
        edit.setText(readText(envFile));
        edit.setHint("RE5_FPS_LOG=1");
        edit.setTextColor(TEXT);
        edit.setHintTextColor(TEXT_DIM);
        edit.setMinLines(5);
        edit.setGravity(Gravity.TOP);
        edit.setBackground(box(SURFACE_2));
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        content.addView(edit, rowLp());
        // The current editor text goes to writeEnv, which deletes the file when the text is blank.
        action(L.t("Salvar variáveis"), "", () -> {
            writeEnv(envFile, edit.getText().toString());
            Toast.makeText(this, L.t("re5_env.txt salvo"),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /** Clears the vk2, dxvk and mesa caches after confirmation; the next
     *  launch recompiles them, so the first boot afterwards is slower. */
    private void confirmClearCaches() {
        // Sizes are summed before each directory is deleted, so the toast reports what was freed.
        // freed >> 20 converts bytes to whole MiB, truncating: 5,500,000 bytes show as 5 MB.
        new AlertDialog.Builder(this)
                .setTitle(L.t("Apagar caches?"))
                .setMessage(L.t("Shaders, pipelines e texturas convertidas serão refeitos no próximo arranque (a primeira partida fica mais lenta). O jogo e os saves não são tocados."))
                .setNegativeButton(L.t("Cancelar"), null)
                .setPositiveButton(L.t("Apagar"), (d, w) -> new Thread(() -> {
                    long freed = 0;
                    for (String n : new String[]{"vk2", "dxvk", "mesa"}) {
                        File f = new File(getCacheDir(), n);
                        freed += treeSize(f);
                        if (f.exists()) GameStorage.deleteTree(f);
                    }
                    long mb = freed >> 20;
                    runOnUiThread(() -> Toast.makeText(this,
                            L.t("Caches apagados: ") + mb + " MB",
                            Toast.LENGTH_LONG).show());
                }, "re5-clear-caches").start())
                .show();
    }

    /**
     * Counts file lengths recursively. A missing path counts 0, and a directory whose listFiles()
     * returns null (unreadable) also counts 0.
     */
    private static long treeSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long t = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) t += treeSize(k);
        return t;
    }

    /** Custom Vulkan driver row plus the Adreno-only turbo switch. */
    private void buildDriverSection() {
        // The turbo switch is added only when GpuInfo.isAdreno() is true, so on other devices the
        // key is never shown or written here.
        buildVulkanDriverRow();
        if (GpuInfo.isAdreno()) {
            switchPref(L.t("Modo Turbo GPU (Adreno)"),
                    L.t("Mantém clocks altos da GPU Adreno (pode aumentar aquecimento)."),
                    "gfx_adreno_turbo", false);
        }
    }

    /** The custom Vulkan driver row: a dropdown ("Sistema (padrão)" + each
     *  installed driver), the blocked state or the driver's description, the
     *  outcome of the last launch, and Help / import / Remove buttons. The
     *  choice takes effect the next time the game opens. */
    private void buildVulkanDriverRow() {
        // names and ids run one slot ahead of installed: slot 0 is the system driver with an empty
        // id, and installed.get(i) sits at i + 1.
        java.util.List<GpuDriverManager.DriverInfo> installed =
                GpuDriverManager.list(this);
        String curId = prefs.getString("gfx_driver_id", "");

        String curLabel = L.t("Sistema (padrão)");
        String[] names = new String[installed.size() + 1];
        String[] ids = new String[installed.size() + 1];
        names[0] = L.t("Sistema (padrão)");
        ids[0] = "";
        int sel = 0;
        // With two drivers and curId equal to the second one's id, sel ends at 2. A stored id that
        // matches no installed driver leaves sel at 0, so the row shows the system driver.
        for (int i = 0; i < installed.size(); i++) {
            GpuDriverManager.DriverInfo d = installed.get(i);
            names[i + 1] = d.displayLabel();
            ids[i + 1] = d.id;
            if (d.id.equals(curId)) {
                sel = i + 1;
                curLabel = d.displayLabel();
            }
        }
        // A driver blocked after crashing the game gets its own label.
        boolean blocked = sel > 0 && GpuDriverManager.isBlocked(this, curId);
        // The block check is skipped when the system driver is selected, since sel > 0 is tested
        // first.
        if (blocked) curLabel += L.t(" (desativado)");

        LinearLayout c = card(L.t("Driver Vulkan customizado"),
                L.t("Driver de GPU num .zip do AdrenoTools que você escolhe (Turnip/Qualcomm para Adreno, ou um driver para Mali). Vale no DXVK e no Vulkan 1.1 nativo; a troca vale na próxima vez que abrir o jogo."));
        TextView v = text(curLabel + "  ›", 13, TEXT_DIM, false);
        // The width cap makes a long driver label wrap under itself instead of squeezing the title
        // column.
        v.setMaxWidth(dp(150));
        v.setGravity(Gravity.END);
        c.addView(v);

        // A final copy is needed because sel is reassigned in the loop, and the lambda below can
        // only capture an effectively final value.
        final int selected = sel;
        c.setOnClickListener(x -> {
            AlertDialog.Builder b = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(L.t("Driver Vulkan customizado"))
                    .setSingleChoiceItems(names, selected, (d, w) -> {
                        // Refuse a driver that reports itself incompatible.
                        GpuDriverManager.DriverInfo pick = ids[w].isEmpty()
                                ? null : GpuDriverManager.getSelected(this, ids[w]);
                        // The system entry (empty id) is never checked. A non-null reason
                        // dismisses the list and shows it, leaving gfx_driver_id unchanged.
                        String bad = pick == null ? null : pick.incompatibleReason();
                        if (bad != null) {
                            d.dismiss();
                            new AlertDialog.Builder(this,
                                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                    .setTitle(L.t("Driver incompatível"))
                                    .setMessage(bad)
                                    .setPositiveButton("OK", null)
                                    .show();
                            return;
                        }
                        // Stores the pick, clears any crash block for a real driver, then rebuilds
                        // so the row and its notes show the new state.
                        prefs.edit().putString("gfx_driver_id",
                                ids[w]).apply();
                        // A deliberate re-pick is the user asking to retry:
                        // lift the crash block.
                        if (!ids[w].isEmpty()) GpuDriverManager.unblock(this, ids[w]);
                        d.dismiss();
                        showTab(tab);
                    })
                    .setPositiveButton(L.t("Ajuda"), (d, w) -> showDriverHelp())
                    .setNeutralButton(L.t("Importar .zip…"),
                            (d, w) -> launchDriverPicker());
            // The Remove button appears only when at least one driver is installed.
            if (!installed.isEmpty()) {
                b.setNegativeButton(L.t("Remover…"),
                        (d, w) -> showRemoveDriverDialog(installed));
            }
            b.show();
        });
        // The blocked note replaces the driver description; otherwise the description of
        // installed.get(sel - 1) is shown if it has text.
        if (blocked) {
            note(L.t("Desativado: o jogo fechou nos primeiros segundos com este driver. Toque na linha e escolha-o de novo para tentar outra vez."));
        } else if (sel > 0) {
            GpuDriverManager.DriverInfo d = installed.get(sel - 1);
            if (!d.description.isEmpty()) note(d.description);
        }
        // Outcome of the last launch's driver load, if one was recorded.
        String last = GpuDriverManager.describeStatus(
                GpuDriverManager.readStatus(this));
        // describeStatus may return null, in which case no note is added.
        if (last != null) note(last);
    }

    /** Short help for the custom-driver row: what an AdrenoTools driver is,
     *  how to import and pick one, and what happens when it fails. */
    private void showDriverHelp() {
        // The help text ends with GpuInfo.describe(), computed when the dialog opens.
        String msg = L.t("1. Pegue um driver feito para a GPU do seu aparelho (Adreno ou Mali) no formato AdrenoTools: um .zip com meta.json e um .so. Driver de Adreno não serve em Mali e vice-versa. O app não baixa nada sozinho.\n\n")
                + L.t("2. Toque em Importar .zip: o app confere o pacote (ARM64, módulo HAL do Vulkan, versão do Android) e o copia para a pasta privada dele.\n\n")
                + L.t("3. Escolha o driver na lista. Vale na próxima vez que abrir o jogo.\n\n")
                + L.t("Se o driver não carregar, o jogo usa o do sistema e avisa o motivo. Se o jogo fechar nos primeiros segundos com ele, o driver é desativado sozinho.\n\n")
                + L.t("GPU detectada: ") + GpuInfo.describe();
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Driver Vulkan customizado"))
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Opens the system document picker for a .zip driver. */
    private void launchDriverPicker() {
        // The picker answers in onActivityResult under REQ_IMPORT_DRIVER. Any exception from
        // starting it, not only a runtime one, shows the toast instead.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_IMPORT_DRIVER);
        } catch (Exception e) {
            Toast.makeText(this, L.t("Nenhum seletor de arquivos disponível."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * labels follows installed's order, so the tapped index w picks the matching driver for the
     * confirmation.
     */
    private void showRemoveDriverDialog(java.util.List<GpuDriverManager.DriverInfo> installed) {
        String[] labels = new String[installed.size()];
        for (int i = 0; i < installed.size(); i++) {
            labels[i] = installed.get(i).displayLabel();
        }
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Remover driver instalado"))
                .setItems(labels, (d, w) -> confirmDeleteDriver(installed.get(w)))
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    private void confirmDeleteDriver(GpuDriverManager.DriverInfo info) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Remover driver"))
                .setMessage(info.displayLabel())
                .setPositiveButton(L.t("Remover"), (d, w) -> {
                    // If the removed driver was the active pick, gfx_driver_id is reset to empty,
                    // the system value, before the rebuild redraws the row.
                    boolean ok = GpuDriverManager.delete(this, info.id);
                    // If the active pick was the one removed, fall back to the
                    // system driver.
                    if (info.id.equals(prefs.getString("gfx_driver_id", ""))) {
                        prefs.edit().putString("gfx_driver_id", "").apply();
                    }
                    // Only one of the two literal texts is passed to L.t, chosen by the delete
                    // result.
                    Toast.makeText(this,
                            L.t(ok ? "Driver removido." : "Não foi possível remover o driver."),
                            Toast.LENGTH_SHORT).show();
                    showTab(tab);
                })
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    /** Picker results: save folder (tree URI → SaveSync dir), mod archive
     *  import, and driver .zip import, the copying done off the UI thread. */
    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        // Routes picker results by request code. The save-folder and mod branches return early.
        // The driver branch also ignores a cancelled pick or a result with no URI.
        super.onActivityResult(req, result, data);
        if (req == REQ_SAVE_DIR && result == RESULT_OK && data != null
                && data.getData() != null) {
            // pathFromTree turns the tree URI into a file path; a null result means the folder
            // cannot be used, and nothing is stored.
            java.io.File dir = SaveSync.pathFromTree(data.getData());
            if (dir == null) {
                Toast.makeText(this, L.t("Não consegui usar essa pasta."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            SaveSync.setExternalDir(this, dir);
            new Thread(() -> {
                // Pull (the same call as Import now) runs before push (Export now). The toast
                // counts as success only if both return non-negative values.
                int pulled = SaveSync.pull(this);
                int pushed = SaveSync.push(this);
                runOnUiThread(() -> {
                    Toast.makeText(this, pulled >= 0 && pushed >= 0
                            ? L.t("Pasta escolhida: ") + dir.getAbsolutePath()
                            : L.t("Não consegui copiar os saves"),
                            Toast.LENGTH_LONG).show();
                    if (!isFinishing() && !isDestroyed()) showTab(tab);
                });
            }, "re5-save-sync").start();
            return;
        }
        if (req == REQ_ADD_MOD && result == RESULT_OK && data != null
                && data.getData() != null) {
            addModFrom(data.getData());
            return;
        }

        // Any other request code stops here.
        if (req != REQ_IMPORT_DRIVER) return;
        if (result != RESULT_OK || data == null || data.getData() == null) return;

        Uri uri = data.getData();
        // Importing copies and checks a driver package; keep a modal dialog up
        // while it runs off the UI thread.
        AlertDialog waitDlg = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Driver Vulkan customizado"))
                .setMessage(L.t("Importando e validando driver…"))
                .setCancelable(false)
                .create();
        // The dialog is non-cancelable, so back cannot dismiss it while importZip runs.
        waitDlg.show();

        new Thread(() -> {
            try {
                // importZip either returns the installed driver or throws IOException, whose
                // message becomes the body of the error dialog.
                GpuDriverManager.DriverInfo info = GpuDriverManager.importZip(this, uri);
                runOnUiThread(() -> {
                    // If the activity is gone, the UI work is skipped entirely.
                    if (isFinishing() || isDestroyed()) return;
                    waitDlg.dismiss();
                    // Select the imported driver, then rebuild the section so
                    // the dropdown reflects it.
                    prefs.edit().putString("gfx_driver_id", info.id).apply();
                    Toast.makeText(this,
                            L.t("Driver instalado: ") + info.displayLabel(),
                            Toast.LENGTH_LONG).show();
                    // The new driver is stored as the active pick before the rebuild, so the
                    // dropdown shows it selected.
                    showTab(tab);
                });
            } catch (java.io.IOException e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    waitDlg.dismiss();
                    new AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle(L.t("Falha ao importar driver"))
                            .setMessage(e.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        }, "re5-driver-import").start();
    }

    /**
     * Builds the intent that opens a given section; passing TAB_MENU opens the menu, where back
     * behaves as described in onBackPressed.
     */
    static Intent open(Context c, int tab) {
        return new Intent(c, SettingsActivity.class).putExtra(EXTRA_TAB, tab);
    }

    // --- helpers ---

    private interface Setter { void set(String v); }

    /**
     * Uppercasing uses Locale.ROOT so the result does not change with the device locale; Turkish,
     * for example, would otherwise map "i" to a dotted capital.
     */
    private void section(String title) {
        TextView t = text(title.toUpperCase(Locale.ROOT), 12, RED, true);
        t.setLetterSpacing(0.1f);
        t.setPadding(dp(4), dp(18), 0, dp(6));
        content.addView(t);
    }

    /**
     * Returns the view so a caller can update it later, as buildMods does with the backup size.
     */
    private TextView note(String s) {
        TextView t = text(s, 13, TEXT_DIM, false);
        t.setPadding(dp(4), dp(4), dp(4), dp(8));
        content.addView(t);
        return t;
    }

    /** A rounded row with a title and an optional description; callers add
     *  their control at the right end. */
    private LinearLayout card(String title, String desc) {
        // The text column takes width 0 with weight 1, so it absorbs the spare width and any
        // control a caller adds after it stays at the right edge. The description line is skipped
        // for null or empty text.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        c.setBackground(box(SURFACE));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(text(title, 15, TEXT, true));
        if (desc != null && !desc.isEmpty()) {
            TextView d = text(desc, 12, TEXT_DIM, false);
            d.setPadding(0, dp(3), 0, 0);
            txt.addView(d);
        }
        c.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(c, rowLp());
        return c;
    }

    /**
     * Displays a current value with a chevron; the caller's listener usually opens a dialog and
     * redraws the section afterwards.
     */
    private void row(String title, String value, View.OnClickListener l) {
        LinearLayout c = card(title, "");
        TextView v = text(value + "  ›", 13, TEXT_DIM, false);
        c.addView(v);
        c.setOnClickListener(l);
    }

    /**
     * A tap on any part of the card runs r.
     */
    private void action(String title, String desc, Runnable r) {
        LinearLayout c = card(title, desc);
        c.addView(text("›", 22, TEXT_DIM, false));
        c.setOnClickListener(v -> r.run());
    }

    /**
     * Dimmed to 55% and given no listener, so the row cannot be activated.
     */
    private void disabledRow(String title, String reason) {
        LinearLayout c = card(title, reason);
        c.setAlpha(0.55f);
        c.addView(text("—", 15, TEXT_DIM, false));
    }

    /**
     * The stored value is set before the listener is attached, so the initial state is not written
     * back. A tap on the card toggles the switch and goes through the same listener.
     */
    private void switchPref(String title, String desc, String key, boolean def) {
        LinearLayout c = card(title, desc);
        Switch s = new Switch(this);
        s.setChecked(prefs.getBoolean(key, def));
        s.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(key, on).apply());
        c.addView(s);
        c.setOnClickListener(v -> s.toggle());
    }

    /** Like switchPref, but rebuilds the section so dependent rows show or hide. */
    private void switchPrefReload(String title, String desc, String key, boolean def) {
        // The rebuild after storing lets sections such as vibration and LAN add or drop the rows
        // that depend on this key.
        LinearLayout c = card(title, desc);
        Switch s = new Switch(this);
        s.setChecked(prefs.getBoolean(key, def));
        s.setOnCheckedChangeListener((b, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            showTab(tab);
        });
        c.addView(s);
        c.setOnClickListener(v -> s.toggle());
    }

    /**
     * Each toggle reads the live mask and sets or clears only its own bit. With cur = 0b1011 and
     * bit = 0b0010, off gives 0b1001 and on gives 0b1011 again.
     */
    private void hudItem(String title, int bit, int items) {
        LinearLayout c = card(title, "");
        Switch s = new Switch(this);
        s.setChecked((items & bit) != 0);
        s.setOnCheckedChangeListener((b, on) -> {
            int cur = prefs.getInt("hud_items", HudPrefs.DEFAULT_ITEMS);
            prefs.edit().putInt("hud_items", on ? cur | bit : cur & ~bit).apply();
        });
        c.addView(s);
        c.setOnClickListener(v -> s.toggle());
    }

    /** Slider stored as a float pref: the bar runs min..max and the stored
     *  value is the shown number divided by {@code div}. */
    private void sliderPref(String title, String desc, String key, int min, int max,
            float div, float def, String unit) {
        // The card is switched to vertical. The text column's width-0, weight-1 params from card()
        // only work in a horizontal row; in a vertical one that column would have no width, so it
        // gets MATCH_PARENT.
        LinearLayout c = card(title, desc);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.START);
        c.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView value = text("", 13, TEXT, true);
        SeekBar sb = new SeekBar(this);
        // The bar counts from 0, so its range is shifted down by min: 30..400 becomes 0..370.
        sb.setMax(max - min);
        // Stored 2.5 with div 100 gives 250 and progress 220. A stored 5.0 gives 500, which is
        // clamped to 370 and shown as 400%; the preference itself changes only when the user
        // drags.
        int cur = Math.round(prefs.getFloat(key, def) * div);
        sb.setProgress(Math.max(0, Math.min(max - min, cur - min)));
        Runnable upd = () -> value.setText(String.format(Locale.US, "%d%s",
                sb.getProgress() + min, unit));
        upd.run();
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                upd.run();
                // Only user drags write; the value label updates for every progress change.
                if (fromUser) {
                    // Maps progress back to the stored unit: p = 220 with min 30 gives 250 / 100 =
                    // 2.5.
                    prefs.edit().putFloat(key, (min + p) / div).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        c.addView(value);
        c.addView(sb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void choicePref(String title, String desc, String[] names, String[] values,
            String key) {
        // An unset key reads as "", which matches the empty value that these choices use for their
        // first option.
        String cur = prefs.getString(key, "");
        choice(title, desc, names, values, cur, v -> prefs.edit().putString(key, v).apply());
    }

    private void choiceIni(String title, String desc, String[] names, String[] values,
            String section, String key, String cur) {
        // Each pick is written and saved at once; a failed save leaves the user with a toast.
        choice(title, desc, names, values, cur, v -> {
            ini.set(section, key, v);
            if (!ini.save()) {
                Toast.makeText(this, L.t("Não consegui gravar o config.ini"),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A row showing the current choice; tapping it opens a single-choice
     *  dialog that stores the picked value through {@code setter}. */
    private void choice(String title, String desc, String[] names, String[] values,
            String cur, Setter setter) {
        // Matching ignores case and the last match wins. For example, cur "high" against LOW,
        // MIDDLE, HIGH selects index 2. No match leaves sel at 0, so the row shows the first
        // label.
        int sel = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(cur)) sel = i;
        }
        LinearLayout c = card(title, desc);
        // names and values must be the same length and in the same order, because sel indexes
        // both.
        TextView v = text(names[sel] + "  ›", 13, TEXT_DIM, false);
        v.setMaxWidth(dp(150));
        v.setGravity(Gravity.END);
        c.addView(v);
        final int selected = sel;
        c.setOnClickListener(x -> new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setSingleChoiceItems(names, selected, (d, w) -> {
                    // Stores first, then rebuilds the section so this row and any dependent rows
                    // show the new pick.
                    setter.set(values[w]);
                    d.dismiss();
                    showTab(tab);
                }).show());
    }

    /**
     * Returns a new array, leaving the caller's array unchanged.
     */
    private static String[] trAll(String[] a) {
        String[] o = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            o[i] = L.t(a[i]);
        }
        return o;
    }

    /**
     * Lines are joined with '\n' and the result is trimmed. Any exception, including a missing
     * file, returns "".
     */
    private static String readText(File f) {
        try (BufferedReader br = new BufferedReader(new java.io.FileReader(f))) {
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) sb.append(s).append('\n');
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Input "  A=1\n\n" is trimmed to "A=1" and written as "A=1\n". Blank input deletes the file
     * instead of leaving an empty one. A failure is reported in a toast with the exception
     * message.
     */
    private void writeEnv(File f, String text) {
        String t = text.trim();
        try {
            if (t.isEmpty()) {
                f.delete();
            } else {
                try (FileWriter w = new FileWriter(f)) {
                    w.write(t + "\n");
                }
            }
        } catch (Exception e) {
            Toast.makeText(this,
                    L.t("Não consegui gravar re5_env.txt: ") + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new drawable per call, so rows never share one background object.
     */
    private GradientDrawable box(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), STROKE);
        return d;
    }

    /**
     * A new params object per call, because a LayoutParams instance belongs to the view it is
     * added with.
     */
    private LinearLayout.LayoutParams rowLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        return lp;
    }

    /**
     * Bold text uses the medium sans-serif family with the bold style; other text uses plain
     * sans-serif.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(
                bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /**
     * Converts dp to pixels and rounds; at a display density of 2.0, dp(14) gives 28 pixels.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }
}
