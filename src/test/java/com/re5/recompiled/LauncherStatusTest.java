/*
 * Covers the launcher's main screen against the app's game folder. That includes status rows that
 * react to files added between resumes, the all-files-access card, the in-app file browser and the
 * document provider, and deletion. It also includes the LAN profile dialog with the ini file it
 * writes, and navigation from the tiles and the gear. The static helpers write, installGame,
 * value, latest, press and title are shared with LauncherImportTest. Each test starts from
 * TestHost.prepare and the Portuguese setting, because views are looked up by exact label text.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The launcher's status, storage card, file views, deletion, LAN card and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStatusTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private File game;

    @Before
    public void setUp() {
        TestHost.prepare();
        L.save(app, 1); // português, a língua dos textos
        game = GameStorage.gameDir(app);
    }

    /**
     * Creates missing parent folders and overwrites any file already there; the text is encoded
     * with the platform charset.
     */
    static void write(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    /** re5dx9.exe (3 B) and nativePC_MT/a.arc (5 B). */
    static void installGame(File dir) throws IOException {
        write(new File(dir, "re5dx9.exe"), "exe");
        write(new File(dir, "nativePC_MT/a.arc"), "arc12");
    }

    /** The text beside a label (info rows, the device card). */
    static String value(View root, String label) {
        // Reads child 1 of the label's parent row, so it only works where the value sits right
        // after the label.
        View row = (View) TestHost.find(root, label).getParent();
        return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
    }

    static AlertDialog latest() {
        // Null when no dialog has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; its listener runs through the main looper. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    private static List<String> items(AlertDialog d) {
        // Items are compared as shown text, icons and sizes included.
        ListAdapter a = d.getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i).toString());
        return out;
    }

    /**
     * Walks depth-first in layout order, so the indexes used in the LAN test follow the dialog's
     * field order.
     */
    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                edits(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void statusFollowsTheGameFolder() throws IOException {
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        View root = root(c.get());
        // With an empty folder, play is disabled and the status says not installed.
        assertFalse(TestHost.find(root, "JOGAR").isEnabled());
        assertEquals("Não instalados", value(root, "Situação"));
        assertNotNull(TestHost.find(root, "●  FALTAM ARQUIVOS"));
        assertTrue(value(root, "Aparelho").endsWith(" · Vulkan 1.1"));

        // Only the data folder is present, so the status names the missing exe.
        write(new File(game, "nativePC_MT/a.arc"), "arc12");
        // The launcher checks the folder again on resume.
        c.pause().resume();
        assertEquals("Falta o re5dx9.exe", value(root, "Situação"));

        write(new File(game, "re5dx9.exe"), "exe");
        c.pause().resume();
        // The size row fills in later than the status, so the test polls for 3 + 5 = 8 B.
        TestHost.waitFor(() -> value(root, "Tamanho").equals("8 B"));
        assertEquals("Instalados", value(root, "Situação"));
        assertEquals("Pasta do app — apagada junto ao desinstalar", value(root, "Local"));
        assertNotNull(TestHost.find(root, "●  PRONTO"));
        assertTrue(TestHost.find(root, "JOGAR").isEnabled());
    }

    @Test
    public void storageCardAsksForAllFilesAccess() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The app op with code 92 is set to errored for this app so the storage card appears.
        shadowOf(ops).setMode(92, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        View root = root(c.get());
        assertTrue(TestHost.find(root, "Acesso aos arquivos").isShown());
        TestHost.find(root, "Permitir acesso").performClick();
        Intent asked = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.re5.recompiled", asked.getDataString());

        shadowOf(ops).setMode(92, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, a resume hides the card.
        c.pause().resume();
        assertFalse(TestHost.find(root, "Acesso aos arquivos").isShown());
    }

    @Test
    public void browsesTheGameFiles() throws IOException {
        installGame(game);
        write(new File(game, "b.txt"), "b");
        TestHost.find(root(Robolectric.setupActivity(LauncherActivity.class)), "Ver arquivos")
                .performClick();
        assertEquals("game", title(latest()));
        // Folders come first, marked ▸ with a slash, then files with their sizes; each group is
        // sorted by name. A user/ folder appears although the test writes none.
        assertEquals(List.of("▸  nativePC_MT/", "▸  user/", "    b.txt   1 B", "    re5dx9.exe   3 B"),
                items(latest()));

        shadowOf(latest()).clickOnItem(0);
        assertEquals("game/nativePC_MT", title(latest()));
        // Inside a subfolder, a ⬑ .. entry leads the list.
        assertEquals(List.of("⬑  ..", "    a.arc   5 B"), items(latest()));

        AlertDialog before = latest();
        shadowOf(before).clickOnItem(1); // um arquivo: a mesma lista de novo
        // A new dialog is on screen with the same folder listed.
        assertTrue(latest() != before && latest().isShowing());
        assertEquals("game/nativePC_MT", title(latest()));

        // Item 0 is the parent entry, which goes back up one level.
        shadowOf(latest()).clickOnItem(0);
        assertEquals("game", title(latest()));
    }

    @Test
    public void opensTheGameFolderInTheFilesApp() throws IOException {
        installGame(game);
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        TestHost.find(root(a), "Ver arquivos").performClick();
        // The neutral button hands the folder to a Files app as a document root.
        press(latest(), AlertDialog.BUTTON_NEUTRAL);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("vnd.android.document/root", view.getType());

        // Como um app Arquivos: a raiz, o seu documento e os filhos, tudo por Uris.
        String authority = view.getData().getAuthority();
        ContentResolver cr = a.getContentResolver();
        String rootDoc;
        try (Cursor roots = cr.query(
                DocumentsContract.buildRootsUri(authority), null, (Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals(DocumentsContract.getRootId(view.getData()),
                    roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_ROOT_ID)));
            rootDoc = roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID));
        }
        try (Cursor c = cr.query(DocumentsContract.buildDocumentUri(authority, rootDoc),
                null, (Bundle) null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Document.MIME_TYPE_DIR,
                    c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
        }
        Map<String, String> top = children(cr, authority, rootDoc);
        // The provider lists the same entries as the in-app browser, user/ included.
        assertEquals(Set.of("nativePC_MT/", "re5dx9.exe", "user/"), top.keySet());
        assertEquals(Set.of("a.arc"), children(cr, authority, top.get("nativePC_MT/")).keySet());
    }

    /** Os filhos de um documento, do nome (pastas com "/") ao document id. */
    private static Map<String, String> children(ContentResolver cr, String authority, String doc) {
        Map<String, String> out = new HashMap<>();
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUri(authority, doc),
                null, (Bundle) null, null)) {
            while (c.moveToNext()) {
                boolean dir = Document.MIME_TYPE_DIR.equals(
                        c.getString(c.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
                // Folders get a trailing slash so they can be told apart from files with the same
                // name.
                out.put(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME))
                        + (dir ? "/" : ""),
                        c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)));
            }
        }
        return out;
    }

    @Test
    public void deletesTheGameFiles() throws IOException {
        installGame(game);
        View root = root(Robolectric.setupActivity(LauncherActivity.class));
        TestHost.find(root, "Apagar").performClick();
        assertEquals("Apagar os arquivos do jogo?", title(latest()));
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        // Deletion runs off the main thread; the test waits for the missing-files badge to come
        // back.
        TestHost.waitFor(() -> TestHost.find(root, "●  FALTAM ARQUIVOS") != null);
        assertFalse(game.exists());
        assertEquals("Não instalados", value(root, "Situação"));
        // Once there is nothing to show, the browse button hides.
        assertFalse(TestHost.find(root, "Ver arquivos").isShown());
    }

    @Test
    public void lanCardAndDialogWriteTheProfile() throws IOException {
        View root = root(Robolectric.setupActivity(LauncherActivity.class));
        // Defaults before any profile is written.
        assertEquals("Jogador · BR", value(root, "Jogador"));
        assertEquals("rede local (automático)", value(root, "Procurar em"));
        TestHost.find(root, "Editar multiplayer").performClick();
        TestHost.waitFor(() -> true);
        AlertDialog d = latest();
        List<EditText> f = new ArrayList<>();
        edits(d.getWindow().getDecorView(), f);
        f.get(0).setText("Ana");
        f.get(1).setText("pt");
        // 300 is out of range for an address part, so the dialog stays open with an error on the
        // hosts field.
        f.get(2).setText("10.0.0.300");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertNotNull(f.get(2).getError());

        // Semicolons and spaces are accepted as separators; the ini stores the hosts
        // comma-separated.
        f.get(2).setText("192.168.0.10; 10.0.0.2");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        String ini = new String(Files.readAllBytes(
                new File(game, "user/drive_c/Users/Player/re5_lan.ini").toPath()));
        // The country is stored upper-case (pt becomes PT), and a six-digit id is added; the
        // Jogador row shows name #id.
        Matcher m = Pattern.compile("nome=Ana\npais=PT\nhosts=192.168.0.10,10.0.0.2\nid=(\\d{6})\n")
                .matcher(ini);
        assertTrue(ini, m.find());
        assertEquals("Ana #" + m.group(1) + " · PT", value(root, "Jogador"));
        assertEquals("192.168.0.10,10.0.0.2", value(root, "Procurar em"));

        // The profile lives under game/user, so writing the game files afterwards must not replace
        // it; a fresh launcher reads back the same id.
        installGame(game); // the next start, with the game, keeps the profile
        assertEquals("Ana #" + m.group(1) + " · PT",
                value(root(Robolectric.setupActivity(LauncherActivity.class)), "Jogador"));
    }

    @Test
    public void tilesAndGearOpenTheirScreens() {
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        View root = root(a);
        TestHost.find(root, "⚙").performClick();
        Intent gear = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), gear.getComponent().getClassName());
        assertEquals(SettingsActivity.TAB_MENU, gear.getIntExtra(SettingsActivity.EXTRA_TAB, 0));
        ((View) TestHost.find(root, "Desempenho").getParent()).performClick();
        // The Desempenho tile opens the settings screen on tab 3.
        assertEquals(3, shadowOf(a).getNextStartedActivity()
                .getIntExtra(SettingsActivity.EXTRA_TAB, -1));
        ((View) TestHost.find(root, "Editar layout").getParent()).performClick();
        assertEquals(ControlsEditorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ((View) TestHost.find(root, "Multiplayer").getParent()).performClick();
        assertEquals("Multiplayer (LAN)", title(latest()));
        latest().dismiss();

        // A settings result carrying RESULT_OPEN_LAN makes the launcher reopen the LAN dialog.
        shadowOf(a).receiveResult(gear, Activity.RESULT_OK,
                new Intent().putExtra(SettingsActivity.RESULT_OPEN_LAN, true));
        assertTrue(latest().isShowing());
        assertEquals("Multiplayer (LAN)", title(latest()));
    }

    @Test
    public void installedNeedsTheExeFileAndTheDataFolder() throws IOException {
        File d = new File(tmp.getRoot(), "g");
        // Neither a missing folder nor an empty one has data.
        assertFalse(GameStorage.hasData(d));
        assertTrue(d.mkdir());
        assertFalse(GameStorage.hasData(d));
        write(new File(d, "nativePC_MT"), "arquivo, não pasta");
        write(new File(d, "re5dx9.exe/x"), "pasta, não arquivo");
        // hasData accepts the two names even with the wrong types, while isInstalled needs
        // re5dx9.exe as a file and nativePC_MT as a folder.
        assertTrue(GameStorage.hasData(d));
        assertFalse(GameStorage.isInstalled(d));
        GameStorage.deleteTree(d);
        installGame(d);
        assertTrue(GameStorage.isInstalled(d));
    }
}
