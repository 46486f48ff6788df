/*
 * Drives the settings screen the way a user would: each test opens a section with open(tab), taps
 * rows and dialog items by their visible Portuguese text, then checks what landed in the shared
 * preferences, the game's config.ini, files on disk, started intents or activity results. The
 * later tests call GameConfigIni, SaveSync and ModManager/ModInstaller directly to pin down the
 * rules behind those rows. Fields ctl and a are reassigned whenever a test builds or rebuilds an
 * activity, and every view helper searches a's window. Background work is awaited through
 * TestHost.waitFor, which idles the main looper between polls.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The settings screen through its own rows and dialogs, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The store the assertions read the app's choices from; setUp writes the language into it
     * before any activity starts.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("re5_settings", 0);
    /**
     * Game folder used as the target for config.ini, re5_env.txt, achievements.json and the files
     * mods swap.
     */
    private final File game = GameStorage.gameDir(ctx);
    /**
     * Kept so a test can push a configuration change or fetch the instance that replaced a
     * recreated activity.
     */
    private ActivityController<SettingsActivity> ctl;
    private Activity a;

    @Before
    public void setUp() {
        // Adds the storage volume and Vulkan feature before any activity is built, so rows that
        // read them see a phone-like device.
        TestHost.prepare();
        // commit rather than apply keeps the write synchronous, so the first activity already
        // shows the Portuguese titles every lookup below matches on.
        prefs.edit().putString("app_lang", "pt").commit();
    }

    @Test
    public void s1MenuPanesBackAndStraightToASection() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        TestHost.find(launcher.getWindow().getDecorView(), "⚙").performClick(); // the gear
        // Building from the launcher's next started intent tests the exact intent the gear sends,
        // not one made here.
        ctl = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        a = ctl.get();
        assertTrue(shows("Ligar, desligar e ordenar mods"));
        tap("Gráficos");
        assertTrue(shows("Resolução interna"));
        // In portrait, back from a section returns to the menu page, and back from the menu
        // finishes the activity.
        tap("←");
        assertTrue(shows("Ligar, desligar e ordenar mods"));
        tap("←");
        assertTrue(a.isFinishing());

        open(SettingsActivity.TAB_SAVES);
        // setQualifiers followed by configurationChange recreates the activity in landscape on the
        // same section.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange(ctx.getResources().getConfiguration());
        assertTrue(shows("Escolher a pasta dos saves"));
        // In landscape, the section list and a section are visible at once, so the mods pane and
        // the menu's other rows can both be found.
        tap("Mods"); // the sidebar stays beside the section
        assertTrue(shows("Adicionar mod"));
        assertTrue(shows("Conquistas"));
        // With no menu page in landscape, one back finishes the activity straight away.
        tap("←");
        assertTrue(a.isFinishing());

        open(SettingsActivity.TAB_MENU); // landscape has no menu page: graphics opens
        assertTrue(shows("Resolução interna"));
    }

    @Test
    public void s2GraphicsChoicesGoToConfigIniAndPrefs() throws Exception {
        open(SettingsActivity.TAB_GRAPHICS);
        choose("Resolução interna", "1920x1080");
        choose("Sombras", "Alta");
        GameConfigIni ini = new GameConfigIni(game);
        // The two rows write into different config.ini sections, and the shadow label is stored as
        // an uppercase code rather than its Portuguese text.
        assertEquals("1920x1080", ini.get("DISPLAY", "Resolution", ""));
        assertEquals("HIGH", ini.get("GRAPHICS", "ShadowQuality", ""));
        // Each entry is row title, item label, preference key and expected stored value; labels
        // map to short codes, for example "60 FPS" becomes "60".
        String[][] picks = {
                {"Limite de FPS", "60 FPS", "gfx_fps_cap", "60"},
                {"Sincronia vertical (vk2)", "Mailbox", "gfx_present", "mailbox"},
                {"Quadros em voo (vk2)", "3", "gfx_latency", "3"},
                {"Renderizador", "Vulkan 1.1 nativo (vk2, experimental)", "gfx_renderer", "vk2"},
                {"Compilar shaders (vk2)", "Antes de entrar no jogo", "gfx_precompile", "wait"},
        };
        for (String[] p : picks) {
            choose(p[0], p[1]);
            assertEquals(p[3], prefs.getString(p[2], ""));
        }
        // A file under cacheDir/vk2 must be gone after the clear dialog is confirmed; waitFor
        // polls because the deletion may finish after the tap returns.
        File cache = new File(a.getCacheDir(), "vk2");
        write(new File(cache, "pipelines.bin"), "x");
        tap("Apagar caches de shaders e texturas");
        button(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> !cache.exists());
    }

    @Test
    public void s3CustomDriverImportPickBlockHelpRemoveAndTurbo() throws Exception {
        // Set before open so the activity sees this hardware name while it builds the graphics
        // rows and the help text.
        ShadowBuild.setHardware("qcom");
        open(SettingsActivity.TAB_GRAPHICS);
        tap("Modo Turbo GPU (Adreno)");
        assertTrue(prefs.getBoolean("gfx_adreno_turbo", false));

        // A zip holding no meta.json must fail with this exact dialog title and message.
        importDriver(zip("bad.zip", "readme.txt", "x".getBytes()));
        TestHost.waitFor(() -> "Falha ao importar driver".equals(latestTitle()));
        assertEquals("meta.json não encontrado no pacote de driver (.zip).",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A valid package: meta.json naming the library file, plus the minimal ELF from
        // TestHost.driverElf under that name. Once imported, the row reads "name (version)"
        // followed by two spaces and a chevron.
        importDriver(zip("mesa.zip", "meta.json", ("{\"name\":\"Mesa Test\",\"driverVersion\":\"1.0\","
                + "\"libraryName\":\"vulkan.test.so\"}").getBytes(), "vulkan.test.so", TestHost.driverElf()));
        TestHost.waitFor(() -> shows("Mesa Test (1.0)  ›"));
        String id = prefs.getString("gfx_driver_id", "");

        // beginLaunch with no later success, then blockIfPreviousCrashed, records the driver as
        // blocked; reopening the section must show the disabled suffix and the explanation.
        GpuDriverManager.beginLaunch(ctx, id); // a launch that never came back
        GpuDriverManager.blockIfPreviousCrashed(ctx);
        // The status file's key=value lines feed the line describing the last launch; here the
        // fallback reason becomes a sentence saying the system driver was used.
        write(GpuDriverManager.statusFile(ctx), "state=fallback\nreason=no_adrenotools\n");
        open(SettingsActivity.TAB_GRAPHICS);
        assertTrue(shows("Mesa Test (1.0) (desativado)  ›"));
        assertTrue(shows("Desativado: o jogo fechou nos primeiros segundos com este driver. "
                + "Toque na linha e escolha-o de novo para tentar outra vez."));
        assertTrue(shows("Última partida: usou o driver do sistema, porque este build do app não inclui o AdrenoTools."));
        // Choosing a blocked driver again clears its block.
        choose("Driver Vulkan customizado", "Mesa Test (1.0)");
        assertFalse(GpuDriverManager.isBlocked(ctx, id));

        tap("Driver Vulkan customizado");
        // In this dialog the positive button is help, and its message names the detected GPU.
        button(DialogInterface.BUTTON_POSITIVE); // Ajuda
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("GPU detectada: Adreno"));

        tap("Driver Vulkan customizado");
        button(DialogInterface.BUTTON_NEGATIVE); // Remover…
        pick("Mesa Test (1.0)");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GpuDriverManager.list(ctx).isEmpty());
        // A default of "?" shows that the key was rewritten as an empty string rather than
        // removed.
        assertEquals("", prefs.getString("gfx_driver_id", "?"));
        assertTrue(shows("Sistema (padrão)  ›"));
    }

    @Test
    public void s4FsrSwitchScaleSharpnessFill() {
        open(SettingsActivity.TAB_GRAPHICS);
        // Turning the upscaler on also switches the renderer preference to vk2, and the renderer
        // row updates to match.
        tap("Usar FSR 1.0");
        assertTrue(prefs.getBoolean("fsr_enabled", false));
        assertEquals("vk2", prefs.getString("gfx_renderer", ""));
        assertTrue(shows("Vulkan 1.1 nativo (vk2, experimental)  ›"));
        choose("Escala do FSR", "50% — Desempenho");
        // The scale is stored as a two-decimal string, and the DISPLAY resolution is recomputed
        // through fsrResolution at that factor.
        assertEquals("0.50", prefs.getString("fsr_scale", ""));
        assertEquals(GameConfigIni.fsrResolution(a, 0.5f),
                new GameConfigIni(game).get("DISPLAY", "Resolution", ""));
        choose("Nitidez (RCAS)", "Forte");
        assertEquals("0.85", prefs.getString("fsr_sharp", ""));
        tap("Esticar para preencher a tela");
        // The fill switch defaults to on, so one tap stores false.
        assertFalse(prefs.getBoolean("fsr_fill", true));
    }

    @Test
    public void s5ControlsModeSlidersSwitchesEditorAndVibration() {
        open(SettingsActivity.TAB_CONTROLS);
        // The "off" mode hides the layout editor row; switching back to the default mode brings it
        // back.
        choose("Tipo de controle na tela", "Nenhum (só controle físico)");
        assertEquals("off", prefs.getString("touch_mode", ""));
        assertFalse(shows("Editar layout"));
        choose("Tipo de controle na tela", "Na tela (padrão)");
        tap("Editar layout");
        assertEquals(ControlsEditorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // In the opacity card the SeekBar is child 2; a single DPAD_RIGHT key step must store
        // 0.90.
        SeekBar opacity = (SeekBar) card("Opacidade dos controles").getChildAt(2);
        opacity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0.90f, prefs.getFloat("touch_opacity", 0), 1e-4);
        // The row writes the key that the controls read, default on.
        assertTrue(((android.widget.Switch) card("Esconder com controle físico").getChildAt(1)).isChecked());
        tap("Esconder com controle físico");
        assertFalse(prefs.getBoolean("touch_hide_with_pad", true));

        tap("Testar vibração");
        // The test row vibrates the phone for 700 ms and reports, in a toast, that there is no
        // controller with vibration.
        assertEquals(700, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("Celular: vibrou · Controle: nenhum com vibração", ShadowToast.getTextOfLatestToast());
        // Turning vibration off also hides the test row.
        tap("Vibração");
        assertFalse(prefs.getBoolean("vib_enabled", true));
        assertFalse(shows("Testar vibração"));
    }

    @Test
    public void s6HudSwitchCornerItems() {
        open(SettingsActivity.TAB_HUD);
        tap("Mostrar o monitor");
        assertFalse(prefs.getBoolean("hud_enabled", true));
        choose("Posição", "Canto inferior direito");
        // Bottom-right is stored as position index 3, and the row's summary shows the chosen
        // label.
        assertEquals(3, prefs.getInt("hud_pos", 0));
        assertTrue(shows("Canto inferior direito  ›"));
        tap("Memória (RAM)");
        // Items form a bitmask that defaults to 31; the RAM row clears bit 16, leaving 15.
        assertEquals(31 & ~16, prefs.getInt("hud_items", 31));
    }

    @Test
    public void s7ProcessorParallelAndJobThreads() {
        open(SettingsActivity.TAB_PERF);
        tap("Modo paralelo");
        // Parallel mode defaults to on; the thread count goes into the CPU section of config.ini,
        // not into preferences.
        assertFalse(prefs.getBoolean("parallel_mode", true));
        choose("Threads de trabalho do jogo", "3");
        assertEquals("3", new GameConfigIni(game).get("CPU", "JobThread", ""));
    }

    @Test
    public void s8MultiplayerLanBluetoothAndTheLaunchersDialog() {
        open(SettingsActivity.TAB_NET);
        tap("Permitir conexão por Bluetooth");
        assertFalse(prefs.getBoolean("lan_bluetooth", true));
        // With LAN off, the row for the LAN details is hidden.
        tap("Multiplayer LAN");
        assertFalse(prefs.getBoolean("lan_enabled", true));
        assertFalse(shows("Nome, bandeira, IPs e Bluetooth"));
        tap("Multiplayer LAN");
        // The details row does not open a screen of its own: it finishes with RESULT_OK and
        // RESULT_OPEN_LAN set, leaving the caller to open its dialog.
        tap("Nome, bandeira, IPs e Bluetooth");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(SettingsActivity.RESULT_OPEN_LAN, false));
    }

    @Test
    public void s9ModsAddSwitchPriorityRemove() throws Exception {
        File arc = new File(game, "nativePC_MT/arc/a.arc");
        write(arc, "original");
        open(SettingsActivity.TAB_MODS);
        // One zip wraps its files in a top folder named after the mod, the other does not; both
        // must install so the archive path lines up with the game's.
        addMod(Uri.fromFile(zip("Skin.zip", "Skin/nativePC_MT/arc/a.arc", "skin".getBytes())),
                "Skin");
        addMod(Uri.fromFile(zip("Hud.zip", "nativePC_MT/arc/a.arc", "hud".getBytes())), "Hud");
        // Each wait also requires swapDone, so the next step never starts while a swap or its
        // progress dialog is still running.
        flip("Skin");
        TestHost.waitFor(() -> "skin".equals(read(arc)) && swapDone());
        flip("Hud"); // listed first: it wins
        TestHost.waitFor(() -> "hud".equals(read(arc)) && swapDone());
        // Lowering Hud puts Skin ahead, so Skin's copy of the file takes over.
        card("Hud").getChildAt(2).performClick(); // ▼
        TestHost.waitFor(() -> "skin".equals(read(arc)) && swapDone());
        ViewGroup skin = card("Skin");
        // The remove button is the card's second-to-last child; once removal is confirmed, the
        // remaining enabled mod's file is back in place and the mod folder is deleted.
        skin.getChildAt(skin.getChildCount() - 2).performClick(); // ✕
        button(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> "hud".equals(read(arc)) && !shows("Skin"));
        assertFalse(new File(ModManager.modsDir(ctx), "Skin").exists());
    }

    @Test
    public void aModRarPickedWithItsNameOnlyInDisplayNameIsReadFromItsUri() throws Exception {
        File src = new File(ctx.getCacheDir(), "src");
        write(new File(src, "game/re5dx9.exe"), "exe");
        // A game RAR containing re5dx9.exe is also placed at GameStorage.downloadedRar; the last
        // assertion checks that none of its files end up in the mod.
        TestHost.rar(GameStorage.downloadedRar(), new File(src, "game"));
        write(new File(src, "skin/nativePC_MT/arc/a.arc"), "skin");
        File rar = TestHost.rar(new File(src, "picked"), new File(src, "skin"));
        // The picked Uri carries no file name; only the provider's DISPLAY_NAME row says ".rar",
        // and the stream supplier serves the RAR's bytes.
        Uri picked = Uri.parse("content://picked/document/msf%3A1000024");
        Robolectric.setupContentProvider(Picked.class, "picked");
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(rar);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Points nativeLibraryDir at an executable unrar so the extraction step can run.
        TestHost.installUnrar();
        open(SettingsActivity.TAB_MODS);
        addMod(picked, "Skin");
        File mod = new File(ModManager.modsDir(ctx), "Skin");
        assertEquals("skin", read(new File(mod, "nativePC_MT/arc/a.arc")));
        assertFalse(new File(mod, "re5dx9.exe").exists());
    }

    /** A picker's document: a Uri with no file name, "Skin.rar" only in DISPLAY_NAME. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same one-row cursor whatever projection or selection is asked for.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"Skin.rar"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void s10SavesFolderExportImportStopDelete() throws Exception {
        // The save sits under the first root returned by SaveSync.roots, in a numbered user
        // folder.
        File save = new File(SaveSync.roots(ctx).get(0), "123456/remote/save.dat");
        write(save, "game save");
        open(SettingsActivity.TAB_SAVES);
        // Nine bytes round to 0.00 MB in the summary.
        assertTrue(shows("1 arquivos · 0.00 MB"));

        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        // With this app op set to errored, the folder row opens the all-files access settings
        // screen instead of a picker; once it is allowed, the row opens the document tree picker.
        shadowOf(ops).setMode(92, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap("Escolher a pasta dos saves");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(92, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap("Escolher a pasta dos saves");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        // A tree Uri for primary:RE5Saves maps to RE5Saves on external storage, and saves are
        // exported under userdata/ there.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", "primary:RE5Saves")));
        File copy = new File(Environment.getExternalStorageDirectory(),
                "RE5Saves/userdata/123456/remote/save.dat");
        TestHost.waitFor(() -> copy.isFile() && shows("Exportar agora"));

        write(copy, "from the folder");
        // The folder copy is made 60 s newer than the game's save, so the import takes it and
        // reports one file copied.
        copy.setLastModified(save.lastModified() + 60_000);
        tap("Importar agora");
        TestHost.waitFor(() -> "1 arquivos copiados".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("from the folder", read(save));
        write(save, "played");
        tap("Exportar agora");
        TestHost.waitFor(() -> "played".equals(read(copy)));

        // Stopping clears the stored folder; deleting removes only the game's saves and leaves the
        // folder copy in place.
        tap("Parar de usar a pasta");
        assertNull(SaveSync.externalDir(ctx));
        assertTrue(shows("Nenhuma pasta escolhida"));
        tap("Apagar os saves do jogo");
        button(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> !save.exists() && shows("Nenhum save ainda"));
        assertTrue(copy.isFile());
    }

    @Test
    public void s11AdvancedEditsRe5Env() throws Exception {
        game.mkdirs();
        File env = new File(game, "re5_env.txt");
        open(SettingsActivity.TAB_ADV);
        EditText edit = (EditText) find(root(), EditText.class);
        // Saving trims the surrounding whitespace and ends the file with a newline; the editor
        // shows the text without that newline when reloaded, and a blank text deletes the file.
        edit.setText("  RE5_FPS_LOG=1\nRE5_CPUS=4 ");
        tap("Salvar variáveis");
        assertEquals("RE5_FPS_LOG=1\nRE5_CPUS=4\n", read(env));
        open(SettingsActivity.TAB_ADV);
        edit = (EditText) find(root(), EditText.class);
        assertEquals("RE5_FPS_LOG=1\nRE5_CPUS=4", edit.getText().toString());
        edit.setText(" ");
        tap("Salvar variáveis");
        assertFalse(env.exists());
    }

    @Test
    public void s12LanguageFromSettings() {
        open(SettingsActivity.TAB_LANG);
        // Choosing a language stores it, updates L.lang at once and recreates the activity on the
        // same section; ctl.get() then returns the new instance.
        choose("Idioma do app", "English");
        assertEquals("en", prefs.getString("app_lang", ""));
        assertEquals("en", L.lang());
        assertTrue(a.isDestroyed()); // rebuilt in the new language, on the same section
        a = ctl.get();
        assertTrue(shows(L.t("Idioma do app")));
        assertTrue(shows("English  ›"));
    }

    @Test
    public void s13AchievementsScreen() throws Exception {
        open(SettingsActivity.TAB_MENU);
        tap("Conquistas");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), started.getComponent().getClassName());

        // A fresh activity built from the same intent is what rereads achievements.json; the first
        // one shows only the empty-state text.
        a = Robolectric.buildActivity(AchievementsActivity.class, started).setup().get();
        assertTrue(shows("Nenhuma conquista ainda: a lista aparece depois que o jogo abrir uma vez."));

        write(new File(game, "achievements.json"), "[{\"name\":\"Primeiro sangue\",\"description\":\"Vença\","
                + "\"unlocked\":true,\"time\":1700000000},{\"name\":\"Mestre\",\"description\":\"Tudo\","
                + "\"unlocked\":false,\"time\":0}]");
        a = Robolectric.buildActivity(AchievementsActivity.class, started).setup().get();
        assertTrue(shows("Desbloqueadas: 1 / 2"));
        assertTrue(shows("Vença"));
        // The time is in seconds: 1700000000 becomes 1_700_000_000_000 ms before being formatted
        // as a medium date.
        assertTrue(shows("Desbloqueada em " + java.text.DateFormat.getDateInstance(
                java.text.DateFormat.MEDIUM).format(new java.util.Date(1_700_000_000_000L))));
        assertTrue(shows("Bloqueada"));
        ImageView lit = (ImageView) card("Primeiro sangue").getChildAt(0);
        ImageView dim = (ImageView) card("Mestre").getChildAt(0);
        // Unlocked icons are fully opaque and locked ones are dimmed.
        assertEquals(1f, lit.getAlpha(), 0);
        assertTrue(dim.getAlpha() < 1f);
        tap("←");
        assertTrue(a.isFinishing());
    }

    // ---- the rules under the rows ----

    @Test
    public void iniRoundTripKeepsTheOtherLines() throws Exception {
        File dir = new File(ctx.getCacheDir(), "ini");
        String text = "; RE5\r\n[DISPLAY]\r\nResolution = 1280x720\r\nFullScreen=ON\r\n\r\n"
                + "[GRAPHICS]\r\nShadowQuality=LOW\r\n";
        write(new File(dir, "config.ini"), text);
        GameConfigIni ini = new GameConfigIni(dir);
        // Sections and keys match regardless of case, but a key is looked up only within its own
        // section.
        assertEquals("1280x720", ini.get("display", "RESOLUTION", "?"));
        assertEquals("?", ini.get("GRAPHICS", "Resolution", "?"));
        ini.set("DISPLAY", "Resolution", "1920x1080");
        ini.set("DISPLAY", "Vsync", "OFF");
        ini.set("CPU", "JobThread", "3");
        assertTrue(ini.save());
        // Updating a key keeps the text before "=" (including its space) and drops the space
        // before the old value; a new key goes after the section's last non-blank line, a new
        // section is appended at the end, and CRLF line endings are kept.
        assertEquals("; RE5\r\n[DISPLAY]\r\nResolution =1920x1080\r\nFullScreen=ON\r\nVsync=OFF\r\n\r\n"
                + "[GRAPHICS]\r\nShadowQuality=LOW\r\n[CPU]\r\nJobThread=3\r\n",
                read(new File(dir, "config.ini")));

        // A missing folder gives exists() false, and save creates both the folder and the file.
        GameConfigIni fresh = new GameConfigIni(new File(dir, "new"));
        assertFalse(fresh.exists());
        fresh.set("CPU", "JobThread", "2");
        assertTrue(fresh.save());
        assertEquals("[CPU]\r\nJobThread=2\r\n", read(new File(dir, "new/config.ini")));
        // A path that is a file cannot serve as the folder, so save returns false.
        assertFalse(new GameConfigIni(new File(dir, "config.ini")).save()); // a file as the folder
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h720dp-mdpi")
    public void fsrResolutionIsTheLandscapeHeightTimesScale() {
        // At 400x720 px the landscape size is 720x400, and half of it is 360x200; the result is
        // the same in either orientation.
        assertEquals("360x200", GameConfigIni.fsrResolution(ctx, 0.5f));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("360x200", GameConfigIni.fsrResolution(ctx, 0.5f));
    }

    @Test
    public void pathFromTreeTakesPrimaryAndRemovableVolumesOnly() {
        String ext = "com.android.externalstorage.documents";
        // Primary volumes map under external storage, a removable volume id maps under
        // /storage/<id>, and any other provider or non-volume id returns null.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Saves/RE5"),
                SaveSync.pathFromTree(DocumentsContract.buildTreeDocumentUri(ext, "primary:Saves/RE5")));
        assertEquals(new File("/storage/1A2B-3C4D/RE5"),
                SaveSync.pathFromTree(DocumentsContract.buildTreeDocumentUri(ext, "1A2B-3C4D:RE5")));
        assertNull(SaveSync.pathFromTree(DocumentsContract.buildTreeDocumentUri(
                "com.android.providers.downloads.documents", "raw:/storage/emulated/0/Download")));
        assertNull(SaveSync.pathFromTree(DocumentsContract.buildTreeDocumentUri(ext, "home:RE5")));
    }

    @Test
    public void pullTakesOnlyNewerFilesAndAFailureCountsMinusOne() throws Exception {
        File ext = new File(ctx.getCacheDir(), "ext");
        SaveSync.setExternalDir(ctx, ext);
        File root = SaveSync.roots(ctx).get(0);
        File older = new File(root, "1/a.sav"), newer = new File(root, "1/b.sav");
        write(older, "game");
        write(newer, "game");
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(3_000_000_000_000L);
        for (String n : new String[]{"a", "b", "c"}) {
            File f = new File(ext, "userdata/1/" + n + ".sav");
            write(f, "folder");
            f.setLastModified(2_000_000_000_000L);
        }
        // a.sav (1e12) is older than the folder copy (2e12) and is replaced, b.sav (3e12) is newer
        // and kept, and c.sav is missing and gets created: 2 in total.
        assertEquals(2, SaveSync.pull(ctx));
        assertEquals("folder", read(older));
        assertEquals("game", read(newer));
        assertEquals("folder", read(new File(root, "1/c.sav")));
        // Copies keep the folder's timestamp, so they are equal to it rather than older, and
        // nothing is copied a second time.
        assertEquals(0, SaveSync.pull(ctx)); // the copies kept their dates

        File notADir = new File(ctx.getCacheDir(), "file");
        write(notADir, "x");
        SaveSync.setExternalDir(ctx, notADir);
        // A file set as the external folder makes push return -1.
        assertEquals(-1, SaveSync.push(ctx));
    }

    @Test
    public void aModOnSwapsItsFilesInOffOrRemovedRestoresTheOriginals() throws Exception {
        File arc = new File(game, "nativePC_MT/arc/a.arc"), added = new File(game, "nativePC_MT/arc/new.arc");
        write(arc, "original");
        File mod = new File(ModManager.modsDir(ctx), "Skin");
        // The mod spells the folder ARC while the game spells it arc; the file must overwrite the
        // game's existing arc/a.arc rather than create a second folder.
        write(new File(mod, "nativePC_MT/ARC/a.arc"), "skin"); // the game's spelling wins
        write(new File(mod, "nativePC_MT/arc/new.arc"), "new");

        ModManager.setEnabled(ctx, "Skin", true);
        applyMods();
        assertEquals("skin", read(arc));
        assertEquals("new", read(added));
        ModManager.setEnabled(ctx, "Skin", false);
        applyMods();
        // Disabling the mod puts back the game's own bytes and deletes files the mod added.
        assertEquals("original", read(arc));
        assertFalse(added.exists());

        ModManager.setEnabled(ctx, "Skin", true);
        applyMods();
        // Removing an enabled mod and then applying restores the game's files as well as deleting
        // the mod folder.
        ModInstaller.removeMod(ctx, "Skin");
        applyMods();
        assertEquals("original", read(arc));
        assertFalse(added.exists() || mod.exists());
    }

    // ---- helpers ----

    private void open(int tab) {
        // SettingsActivity.open builds the intent for the given section; setup runs the activity
        // through create, start and resume.
        ctl = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.open(ctx, tab)).setup();
        a = ctl.get();
    }

    private View root() {
        return a.getWindow().getDecorView();
    }

    /** The first shown TextView with exactly this text. */
    private static TextView shown(View v, String text) {
        // A hidden view hides its whole subtree, so text in panes that are not shown never counts
        // as shown.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = shown(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Depth-first, the first view of the given type, regardless of visibility.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return shown(root(), text) != null;
    }

    /** The row (card) whose title is this text. */
    private ViewGroup card(String title) {
        TextView t = shown(root(), title);
        assertNotNull(title, t);
        // Assumes the title TextView sits in a layout whose parent is the card; the tests index
        // that card's children, such as the switch as last child.
        return (ViewGroup) t.getParent().getParent();
    }

    /** Taps the text, or the row around it, as a finger would. */
    private void tap(String text) {
        View v = shown(root(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper applies posted UI updates before the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(String item) {
        ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are matched by their toString text and clicked with no item view.
            if (item.equals(lv.getAdapter().getItem(i).toString())) {
                lv.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no item " + item);
    }

    private void choose(String row, String item) {
        tap(row);
        pick(item);
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog exists, so waitFor keeps polling instead of failing.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private void importDriver(File zip) {
        tap("Driver Vulkan customizado");
        button(DialogInterface.BUTTON_NEUTRAL); // Importar .zip…
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The neutral button starts the picker; its request intent comes back with the zip's file
        // Uri as the result.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    private void addMod(Uri picked, String name) {
        tap("Adicionar mod");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TestHost.waitFor(() -> shows(name) && swapDone());
    }

    private void flip(String mod) {
        ViewGroup c = card(mod);
        // The enable switch is the card's last child.
        c.getChildAt(c.getChildCount() - 1).performClick();
    }

    /** No mod work running and no progress dialog up. */
    private static boolean swapDone() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Both conditions are needed: work may be finished while its dialog is still up, or the
        // dialog may be closed while work continues.
        return !ModInstaller.busy() && (d == null || !d.isShowing());
    }

    private void applyMods() throws InterruptedException {
        // "running" is the sentinel value; onDone replaces it with "ok" or with the error text,
        // and the wait ends on any change.
        AtomicReference<String> result = new AtomicReference<>("running");
        ModInstaller.apply(ctx, new ModInstaller.Callback() {
            @Override
            public void onProgress(String title, int permille, String detail) {
            }

            @Override
            public void onDone(String error) {
                result.set(error == null ? "ok" : error);
            }
        });
        TestHost.waitFor(() -> !"running".equals(result.get()));
        assertEquals("ok", result.get());
    }

    private File zip(String name, Object... entries) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries alternate between an entry name and its bytes.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
            }
        }
        return f;
    }

    private static void write(File f, String s) throws IOException {
        // Creates the parent folders so tests can write deep paths in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returns null for a missing file, so wait conditions can compare contents before the
            // file exists.
            return null;
        }
    }
}
