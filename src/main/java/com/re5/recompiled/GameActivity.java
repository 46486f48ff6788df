package com.re5.recompiled;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.libsdl.app.SDLActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A tela do jogo, por cima do runtime (SDLActivity): entrega o ambiente do runtime
 * (shared/runtime-env.md), cuida da quarentena do driver, das travas do Wi-Fi da LAN e dos saves
 * da pasta externa, e põe os controles na tela, o painel deles e o HUD sobre o jogo.
 */
public class GameActivity extends SDLActivity {

    /** Setting (re5_settings) and the variable it is handed as, when the user set it. */
    private static final String[][] SETTING_VARS = {
            {"gfx_renderer", "RE5_GFX"}, {"gfx_fps_cap", "RE5_FPS_CAP"},
            {"gfx_present", "RE5_PRESENT"}, {"gfx_latency", "RE5_FRAMES_IN_FLIGHT"},
            {"gfx_precompile", "RE5_PRECOMPILE"}, {"gfx_adreno_turbo", "RE5_ADRENO_TURBO"},
            {"fsr_enabled", "RE5_FSR"}, {"fsr_sharp", "RE5_FSR_SHARP"}, {"fsr_fill", "RE5_FSR_FILL"},
            {"parallel_mode", "RE5_PARALLEL"}, {"lan_enabled", "RE5_LAN"},
            {"lan_bluetooth", "RE5_LAN_BT"}, {"vib_enabled", "RE5_VIB"},
            {"vib_phone", "RE5_VIB_PHONE"}, {"vib_power", "RE5_VIB_POWER"},
            {"touch_stick_fixed", "RE5_STICK_FIXED"}, {"touch_stick_dead", "RE5_STICK_DEAD"},
            {"touch_stick_curve", "RE5_STICK_CURVE"}, {"touch_stick_size", "RE5_STICK_SIZE"},
    };

    private static final long HUD_EVERY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endLaunch = () -> GpuDriverManager.endLaunch(this);
    private SharedPreferences prefs;
    private GpuDriverManager.DriverInfo driver;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private TouchControlsView touch;
    private TouchPanel panel;

    private TextView hud;
    private int hudItems;
    private long hudCpuTicks, hudAt;
    private final Map<Integer, Long> hudThreads = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.init(this);
        prefs = getSharedPreferences(ControlsOptions.PREFS, MODE_PRIVATE);
        File gameDir = new File(getIntent().getStringExtra("GAME_DIR"));
        // Before the game starts and reads re5_lan.ini.
        LanIdentity.ensureOwned(this, gameDir);
        if (SaveSync.externalDir(this) != null) SaveSync.pull(this);

        String blocked = GpuDriverManager.blockIfPreviousCrashed(this);
        if (blocked != null) {
            Toast.makeText(this, L.t("O jogo fechou nos primeiros segundos com o driver ") + blocked
                    + L.t(" na última partida: ele foi desativado e o jogo usa o driver do sistema."),
                    Toast.LENGTH_LONG).show();
        }
        GpuDriverManager.clearStatus(this);
        driver = pickDriver();

        Map<String, String> env = environment(gameDir);
        for (Map.Entry<String, String> e : env.entrySet()) nativeSetenv(e.getKey(), e.getValue());
        if (driver != null) {
            GpuDriverManager.beginLaunch(this, driver.id);
            handler.postDelayed(endLaunch, GpuDriverManager.STABLE_AFTER_MS);
        }

        if (prefs.getBoolean("lan_enabled", true)) holdWifi();

        String mode = prefs.getString("touch_mode", "");
        if (mode.isEmpty() || mode.equals("java")
                || (mode.equals("native") && "vk2".equals(env.get("RE5_GFX")))) {
            addControls();
        }
        if (prefs.getBoolean("hud_enabled", true)) addHud();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (driver != null) GpuDriverManager.endLaunch(this);
        if (wifiLock != null) wifiLock.release();
        if (multicastLock != null) multicastLock.release();
        if (SaveSync.externalDir(this) != null) SaveSync.push(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (panel != null) panel.toggle();
        else super.onBackPressed();
    }

    // ── Ambiente do runtime ──────────────────────────────────────────────────

    /** The picked driver when it can be used: installed, not blocked and fit for this GPU. */
    private GpuDriverManager.DriverInfo pickDriver() {
        String id = prefs.getString(GpuDriverManager.PREF_ID, "");
        if (id.isEmpty() || !GpuDriverManager.supportedOnThisDevice()) return null;
        GpuDriverManager.DriverInfo d = GpuDriverManager.getSelected(this, id);
        if (d == null || GpuDriverManager.isBlocked(this, id) || d.incompatibleReason() != null) {
            return null;
        }
        return d;
    }

    /** re5_env.txt, then the settings the user set, then what is always handed. */
    private Map<String, String> environment(File gameDir) {
        Map<String, String> env = new LinkedHashMap<>();
        File envFile = new File(gameDir, "re5_env.txt");
        if (envFile.isFile()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(envFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (eq > 0) env.put(line.substring(0, eq), line.substring(eq + 1));
                }
            } catch (Exception ignored) {
            }
        }
        // An absent key, or a choice left on its first entry (""), hands nothing.
        Map<String, ?> all = prefs.getAll();
        for (String[] sv : SETTING_VARS) {
            Object v = all.get(sv[0]);
            if (v instanceof Boolean) env.put(sv[1], (Boolean) v ? "1" : "0");
            else if (v != null && !v.toString().isEmpty()) env.put(sv[1], v.toString());
        }
        // The in-game controls work only under DXVK; under vk2 the overlay stands in for them.
        if ("native".equals(prefs.getString("touch_mode", "")) && !"vk2".equals(env.get("RE5_GFX"))) {
            env.put("RE5_TOUCH", "native");
        }
        env.put("RE5_GAME_DIR", gameDir.getPath());
        env.put("RE5_LAUNCH_ID", getIntent().getStringExtra("LAUNCH_ID"));
        env.put("RE5_PLAYER_ID", String.valueOf(LanIdentity.stableId(this, gameDir)));
        String mods = ModManager.overlay(this);
        if (!mods.isEmpty()) env.put("RE5_MODS", mods);
        if (driver != null) {
            env.put("RE5_DRIVER_DIR", driver.driverPathWithSlash());
            env.put("RE5_DRIVER_LIB", driver.libraryName);
            String redirect = driver.redirectDirOrNull();
            if (redirect != null) env.put("RE5_DRIVER_REDIRECT", redirect);
        }
        return env;
    }

    /** Low latency for the game's packets and the multicast the session search uses. */
    private void holdWifi() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "re5:lan");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
        multicastLock = wm.createMulticastLock("re5:lan");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    // ── Controles na tela e o painel ─────────────────────────────────────────

    private void addControls() {
        touch = new TouchControlsView(this);
        ControlsOptions.apply(this, touch);
        panel = new TouchPanel(this, mLayout, new TouchPanel.Host() {
            @Override public void onEditLayout() { touch.setEditMode(true); }
            @Override public void onResetLayout() { touch.resetLayout(); touch.saveLayout(); }
            @Override public void onQuit() { finish(); }
            @Override public void onOption(String key, float value) { applyOption(key, value); }
            // The game keeps running under the panel.
            @Override public void onPanelState(boolean open) { }
        });
        touch.setOnMenuToggleListener(panel::toggle);
        touch.setEditorListener(new TouchControlsView.EditorListener() {
            // The view itself saves (✓) or reloads the stored layout (←) before this.
            @Override public void onEditorClose(boolean saved) { touch.setEditMode(false); }
            @Override public void onEditorOptions() {
                ControlsOptions.show(GameActivity.this,
                        () -> ControlsOptions.apply(GameActivity.this, touch));
            }
        });
        mLayout.addView(touch, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void applyOption(String key, float v) {
        boolean on = v != 0f;
        switch (key) {
            case "touch_enabled": touch.setControlsEnabled(on); break;
            case "touch_look_sens": touch.setLookSensitivity(v); break;
            case "touch_invert_y": touch.setInvertY(on); break;
            case "touch_opacity": touch.setControlsOpacity(v); break;
            case "touch_scale": touch.setControlsScale(v); break;
            case "touch_vibration": touch.setVibration(on); break;
            case "touch_hide_with_pad": touch.setHideWithPad(on); break;
            case "touch_menu_buttons": touch.setMenuButtons(on); break;
            default: break;
        }
    }

    // ── HUD ──────────────────────────────────────────────────────────────────

    private void addHud() {
        hudItems = prefs.getInt("hud_items", HudPrefs.DEFAULT_ITEMS);
        hud = new TextView(this);
        hud.setTextColor(0xFFFFFFFF);
        hud.setTextSize(11);
        hud.setTypeface(Typeface.MONOSPACE);
        hud.setBackgroundColor(0x88000000);
        int p = ControlsOptions.dp(this, 4);
        hud.setPadding(p, p / 2, p, p / 2);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        HudPrefs.place(lp, prefs.getInt("hud_pos", HudPrefs.POS_TOP_LEFT),
                ControlsOptions.dp(this, 8), ControlsOptions.dp(this, 8));
        mLayout.addView(hud, lp);
        // The first samples are the baselines of the CPU figures.
        hudCpuTicks = HudPrefs.processCpuTicks();
        hudAt = SystemClock.elapsedRealtime();
        HudPrefs.busiestThread(hudThreads, 0);
        hud.setText(hudText(-1, null));
        handler.postDelayed(hudTick, HUD_EVERY_MS);
    }

    private final Runnable hudTick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime(), wall = now - hudAt;
            long ticks = HudPrefs.processCpuTicks();
            // Ticks are 1/100 s, so ticks * 1000 / ms is the percent of one core.
            float cpu = ticks < 0 || hudCpuTicks < 0 || wall <= 0
                    ? -1 : (ticks - hudCpuTicks) * 1000f / wall;
            HudPrefs.BusiestThread busiest = HudPrefs.busiestThread(hudThreads, wall);
            hudCpuTicks = ticks;
            hudAt = now;
            hud.setText(hudText(cpu, busiest));
            handler.postDelayed(this, HUD_EVERY_MS);
        }
    };

    private String hudText(float cpu, HudPrefs.BusiestThread busiest) {
        List<String> parts = new ArrayList<>();
        if ((hudItems & HudPrefs.ITEM_FPS) != 0) {
            float fps = SDLActivity.fps();
            parts.add(fps < 0 ? "— FPS" : String.format(Locale.US, "%.0f FPS", fps));
        }
        if ((hudItems & HudPrefs.ITEM_MS) != 0) {
            float ms = SDLActivity.frameTimeMs();
            parts.add(ms < 0 ? "— ms" : String.format(Locale.US, "%.1f ms", ms));
        }
        if ((hudItems & HudPrefs.ITEM_CPU) != 0) {
            String s = cpu < 0 ? "CPU —" : String.format(Locale.US, "CPU %.0f%%", cpu);
            if (busiest != null && busiest.pct >= 0) {
                s += String.format(Locale.US, " (%s %.0f%%)", busiest.name, busiest.pct);
            }
            parts.add(s);
        }
        if ((hudItems & HudPrefs.ITEM_GPU) != 0) {
            int busy = HudPrefs.gpuBusy(), mhz = HudPrefs.gpuMhz();
            parts.add("GPU " + (busy < 0 ? "—" : busy + "%") + (mhz < 0 ? "" : " " + mhz + " MHz"));
        }
        if ((hudItems & HudPrefs.ITEM_RAM) != 0) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
            parts.add(String.format(Locale.US, "RAM %.1f/%.1f GB",
                    (mi.totalMem - mi.availMem) / 1e9, mi.totalMem / 1e9));
        }
        return String.join("\n", parts);
    }
}
