/*
 * Starts GameActivity the way the launcher does, through an intent carrying GAME_DIR and
 * LAUNCH_ID, and reads back what it produced. That output is the environment left in
 * SDLActivity.env, the Wi-Fi locks, the touch overlay and HUD views, the saved preferences and the
 * save files. setUp lays down the smallest install GameStorage.isInstalled accepts. Each test adds
 * the preferences, drivers or files it needs before calling launch(). The main looper is idled
 * manually, or by set amounts with idle(ms), so timed work such as driver stability, the HUD
 * refresh or input detection has run before the asserts.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private File gameDir;

    @Before
    public void installGame() throws IOException {
        TestHost.prepare();
        // Portuguese makes the panel labels and notices match the strings the tests search for.
        prefs = app.getSharedPreferences("re5_settings", Context.MODE_PRIVATE);
        prefs.edit().putString("app_lang", "pt").apply();
        gameDir = GameStorage.gameDir(app);
        // re5dx9.exe plus a nativePC_MT folder is exactly what isInstalled checks.
        new File(gameDir, "nativePC_MT").mkdirs();
        write(new File(gameDir, "re5dx9.exe"), "exe");
    }

    @Test
    public void g1_startHandsTheEnvironmentHoldsWifiAndSyncsSaves() throws IOException {
        File ext = new File(app.getFilesDir(), "ext");
        // SaveSync keeps each save root under the external folder by the root's own name,
        // "userdata", so this file stands for a save in account folder 7.
        write(new File(ext, "userdata/7/save.dat"), "from the external folder");
        SaveSync.setExternalDir(app, ext);
        // A mod folder with nativePC_MT, enabled under the name "hd", is expected back as
        // RE5_MODS.
        new File(gameDir, "mods/hd/nativePC_MT").mkdirs();
        ModManager.setEnabled(app, "hd", true);
        String driver = installDriver("Mali Teste");
        prefs.edit().putString("gfx_driver_id", driver).putBoolean("lan_bluetooth", false).apply();
        // A LAN profile edited in the launcher before the first game.
        Robolectric.setupActivity(LauncherActivity.class);
        File ini = new File(gameDir, "user/drive_c/Users/Player/re5_lan.ini");
        write(ini, "nome=Chris\n");

        // Starting the game should pull ext/userdata/7/save.dat into the game's userdata and take
        // two Wi-Fi locks.
        ActivityController<GameActivity> game = launch();
        Map<String, String> env = SDLActivity.env;
        assertEquals(gameDir.getAbsolutePath(), env.get("RE5_GAME_DIR"));
        assertEquals("42-1", env.get("RE5_LAUNCH_ID"));
        assertEquals(String.valueOf(prefs.getLong("lan_player_id", 0)), env.get("RE5_PLAYER_ID"));
        assertEquals(new File(gameDir, "mods/hd").getAbsolutePath(), env.get("RE5_MODS"));
        File driverDir = new File(GpuDriverManager.driversRoot(app), driver);
        // The driver directory is handed with a trailing slash.
        assertEquals(driverDir.getAbsolutePath() + "/", env.get("RE5_DRIVER_DIR"));
        assertEquals("libvulkan_test.so", env.get("RE5_DRIVER_LIB"));
        assertEquals("0", env.get("RE5_LAN_BT"));
        // The ini written after the launcher ran must survive the game start.
        assertTrue(ini.isFile());
        File saves = new File(gameDir, "user/drive_c/Program Files (x86)/Steam/userdata/7");
        assertTrue(new File(saves, "save.dat").isFile());
        assertEquals(2, wifiLocks());

        // A file created during play must be pushed to the external folder when the activity is
        // destroyed, and both locks must be released by then.
        write(new File(saves, "new.dat"), "saved in game");
        game.pause().stop().destroy();
        assertTrue(new File(ext, "userdata/7/new.dat").isFile());
        assertEquals(0, wifiLocks());
        // A clean destroy must leave no crash flag that would block the driver on the next start.
        assertNull(GpuDriverManager.blockIfPreviousCrashed(app));
    }

    @Test
    public void unsetSettingsHandNothingAndSetOnesBeatTheEnvFile() throws IOException {
        // Blank and equals-less lines are skipped, and each line is trimmed and split at its first
        // '=', so " RE5_X=a=b " gives RE5_X = "a=b".
        write(new File(gameDir, "re5_env.txt"),
                "RE5_FPS_CAP=45\n\nRE5_PRESENT=fifo\nno equals sign\n RE5_X=a=b \n");
        // The 60 fps cap overrides the file's 45, while an empty present mode leaves the file's
        // fifo in force.
        prefs.edit().putString("gfx_fps_cap", "60").putString("gfx_present", "")
                .putFloat("vib_power", 0.6f).putBoolean("fsr_enabled", false).apply();
        launch();
        Map<String, String> env = SDLActivity.env;
        assertEquals("60", env.get("RE5_FPS_CAP"));
        assertEquals("fifo", env.get("RE5_PRESENT"));
        assertEquals("a=b", env.get("RE5_X"));
        assertEquals("0.6", env.get("RE5_VIB_POWER"));
        assertEquals("0", env.get("RE5_FSR"));
        // None of these settings were set, so none may appear; the malformed line must not become
        // a key either.
        for (String unset : new String[]{"RE5_GFX", "RE5_LAN", "RE5_PARALLEL", "RE5_STICK_DEAD",
                "RE5_TOUCH", "RE5_MODS", "RE5_DRIVER_LIB", "no equals sign"}) {
            assertFalse(unset, env.containsKey(unset));
        }
    }

    @Test
    public void quarantineBlocksADriverWhoseLaunchNeverEndedAndUnfitDriversAreNotHanded()
            throws IOException {
        String driver = installDriver("Mali Teste");
        prefs.edit().putString("gfx_driver_id", driver).putString("touch_mode", "off").apply();
        launch();
        // Stable after STABLE_AFTER_MS: the next launch keeps the driver.
        idle(GpuDriverManager.STABLE_AFTER_MS);
        launch();
        assertEquals("libvulkan_test.so", SDLActivity.env.get("RE5_DRIVER_LIB"));
        // That launch never ended: the next one blocks the driver and says so.
        launch();
        assertNull(SDLActivity.env.get("RE5_DRIVER_LIB"));
        assertTrue(GpuDriverManager.isBlocked(app, driver));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(driver));

        // A second driver, installed under this other name, must also not be handed over.
        prefs.edit().putString("gfx_driver_id", installDriver("Turnip Adreno")).apply();
        launch();
        assertNull(SDLActivity.env.get("RE5_DRIVER_DIR"));
    }

    @Test
    public void g2_controlsOverTheGameSendTouchesAndHideWithAPad() {
        prefs.edit().putFloat("touch_opacity", 0.5f).apply();
        TouchControlsView touch = controls(launch().get());
        assertEquals(0.5f, (float) ReflectionHelpers.getField(touch, "controlsOpacity"), 0f);
        SDLActivity.cursorHidden = false;
        // Idling 200 ms lets the overlay pick up the cursorHidden change before the tap.
        idle(200);
        tap(touch, touch.getWidth() * 0.75f, touch.getHeight() * 0.45f);
        assertEquals(1, SDLActivity.touchNotes);
        // The down and the up each add one pointer record; index 1 of the first record is ≈ 0.75,
        // the tap's x as a fraction of the width.
        assertEquals(2, SDLActivity.pointers.size());
        assertEquals(0.75f, SDLActivity.pointers.get(0)[1], 0.01f);

        // After switching the active input, the overlay hides itself and shows the notice.
        SDLActivity.activeInput = 2;
        idle(200);
        assertEquals("🎮 Usando o controle · toque na tela para voltar",
                ReflectionHelpers.getField(touch, "notice"));
        assertTrue((boolean) ReflectionHelpers.getField(touch, "hiddenByDevice"));
    }

    @Test
    public void touchModeAndRendererDecideTheOverlay() {
        // With the vk2 renderer the app draws its own overlay and does not pass RE5_TOUCH.
        prefs.edit().putString("touch_mode", "native").putString("gfx_renderer", "vk2").apply();
        assertNotNull(controls(launch().get()));
        assertNull(SDLActivity.env.get("RE5_TOUCH"));

        // Otherwise "native" touch is handed to the game as RE5_TOUCH and no overlay view is
        // created.
        prefs.edit().putString("gfx_renderer", "").apply();
        assertNull(controls(launch().get()));
        assertEquals("native", SDLActivity.env.get("RE5_TOUCH"));

        prefs.edit().putString("touch_mode", "off").apply();
        assertNull(controls(launch().get()));
        assertNull(SDLActivity.env.get("RE5_TOUCH"));
    }

    @Test
    public void g3_panelOnBackAndPillEditsResetsAppliesAndQuits() {
        SharedPreferences layout = app.getSharedPreferences("re5_layout", Context.MODE_PRIVATE);
        layout.edit().putFloat("stick_x", 0.5f).apply();
        GameActivity game = launch().get();
        TouchControlsView touch = controls(game);
        View root = game.getWindow().getDecorView();

        // Back opens the panel; its switches write their preference and update the live view at
        // once.
        game.onBackPressed();
        TestHost.find(root, "⇄").performClick();
        assertEquals(1, prefs.getInt("touch_panel_side", 0));
        TestHost.find(root, "Inverter o eixo vertical da câmera").performClick();
        assertTrue(prefs.getBoolean("touch_invert_y", false));
        assertTrue((boolean) ReflectionHelpers.getField(touch, "invertY"));

        TestHost.find(root, "Restaurar posições padrão").performClick();
        // Restoring asks first; confirming turns stick_x 0.5 back into the default 0.125.
        yes();
        assertEquals(0.125f, layout.getFloat("stick_x", 0f), 0f);

        TestHost.find(root, "Editar posição e tamanho").performClick();
        // Entering edit mode closes the panel; 500 ms lets that settle.
        idle(500);
        assertNull(TestHost.find(root, "Sair do jogo"));
        assertTrue(touch.isEditMode());
        float dp = touch.getResources().getDisplayMetrics().density;
        tap(touch, 30 * dp, 30 * dp); // the editor's ← closes it
        assertFalse(touch.isEditMode());

        // A tap at the top centre of the overlay opens the panel again, and back closes it.
        tap(touch, touch.getWidth() / 2f, 28 * dp); // the PAINEL pill
        assertNotNull(TestHost.find(root, "Sair do jogo"));
        game.onBackPressed();
        idle(500);
        assertNull(TestHost.find(root, "Sair do jogo"));

        game.onBackPressed();
        TestHost.find(root, "Sair do jogo").performClick();
        yes();
        assertTrue(game.isFinishing());
    }

    @Test
    public void g4_hudShowsTheChosenFiguresInItsCorner() {
        prefs.edit().putInt("hud_pos", HudPrefs.POS_BOTTOM_RIGHT)
                .putInt("hud_items", HudPrefs.ITEM_FPS | HudPrefs.ITEM_GPU | HudPrefs.ITEM_RAM)
                .putString("touch_mode", "off").apply();
        GameActivity game = launch().get();
        // 2.5 s covers at least one HUD refresh.
        idle(2500);
        TextView hud = hud(game.getWindow().getDecorView());
        String text = hud.getText().toString();
        // Only the chosen rows must show, in this order, with RAM given as used/total GB to one
        // decimal.
        assertTrue(text, text.matches("\\d+ FPS\nGPU .+\nRAM \\d+\\.\\d/\\d+\\.\\d GB"));
        assertEquals(Math.round(SDLActivity.fps()) + " FPS", text.substring(0, text.indexOf("\n")));
        int[] rules = ((RelativeLayout.LayoutParams) hud.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0
                && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
    }

    // ── helpers ──

    /** The game started as LauncherActivity starts it. */
    private ActivityController<GameActivity> launch() {
        // The same extras LauncherActivity puts in the intent; "42-1" comes back as RE5_LAUNCH_ID.
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("GAME_DIR", gameDir.getAbsolutePath())
                .putExtra("LAUNCH_ID", "42-1");
        ActivityController<GameActivity> c =
                Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Runs the work the activity posted during setup, such as the save pull and the overlay
        // setup.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, so it is a short tap rather than a hold.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the most recent dialog, which is the one the last click opened.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .getActiveLockCount();
    }

    private static TouchControlsView controls(GameActivity game) {
        return (TouchControlsView) first(game.getWindow().getDecorView(),
                v -> v instanceof TouchControlsView);
    }

    private static TextView hud(View root) {
        return (TextView) first(root, v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("FPS"));
    }

    /**
     * Depth-first, parent before children, so the first match nearest the top of the tree wins;
     * null when nothing matches.
     */
    private static View first(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void write(File f, String text) throws IOException {
        // Creates missing parent folders so tests can write deep paths in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An installed driver that passes DriverPackage.validateDir: meta.json and TestHost.driverElf.
     */
    private String installDriver(String name) throws IOException {
        // The folder name is the driver id that gfx_driver_id expects and that this method
        // returns.
        File dir = new File(GpuDriverManager.driversRoot(app), DriverPackage.slug(name));
        write(new File(dir, "meta.json"),
                "{\"name\":\"" + name + "\",\"libraryName\":\"libvulkan_test.so\"}");
        Files.write(new File(dir, "libvulkan_test.so").toPath(), TestHost.driverElf());
        return dir.getName();
    }
}
