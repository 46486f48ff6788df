/*
 * Covers the three ways the game reaches app storage: an archive picked through the system
 * document picker, Download/game.rar extracted from its own button, and a legacy folder moved in.
 * Each launcher test first sets Portuguese text and installs the unrar tool, then builds the
 * launcher and clicks views by their visible labels. It then polls with TestHost.waitFor until the
 * background work reports back through a toast, a dialog or the status row. Two tests call
 * GameStorage.moveTree and ArchiveExtractor directly, to pin down partial moves, entries that
 * escape the target, and lifting of a top-level "game" folder.
 */
package com.re5.recompiled;

import static com.re5.recompiled.LauncherStatusTest.installGame;
import static com.re5.recompiled.LauncherStatusTest.latest;
import static com.re5.recompiled.LauncherStatusTest.press;
import static com.re5.recompiled.LauncherStatusTest.title;
import static com.re5.recompiled.LauncherStatusTest.value;
import static com.re5.recompiled.LauncherStatusTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Getting the game in: a picked archive, Download/game.rar, a legacy /sdcard/re5. */
@RunWith(RobolectricTestRunner.class)
public class LauncherImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's game folder, resolved again in each setUp.
     */
    private File game;

    @Before
    public void setUp() throws IOException {
        TestHost.prepare();
        TestHost.installUnrar();
        L.save(app, 1); // português, a língua dos textos
        game = GameStorage.gameDir(app);
    }

    /** A RAR of a top-level "game" folder holding the game. */
    private File gameRar(File out) throws Exception {
        File src = tmp.newFolder();
        // Nesting the game one level down makes the archive's top entry "game/", which extraction
        // has to lift into the target.
        installGame(new File(src, "game"));
        return TestHost.rar(out, src);
    }

    /** The line under a busy card's title (the progress detail). */
    private static TextView progressDetail(View root, String busyTitle) {
        TextView t = TestHost.find(root, busyTitle);
        assertTrue(t.isShown());
        // Child 2 of the title's parent is the detail line; movesALegacyInstall reads the progress
        // bar at child 1 of that same parent.
        return (TextView) ((ViewGroup) t.getParent()).getChildAt(2);
    }

    @Test
    public void importsAPickedRar() throws Exception {
        // An upper-case name in a subfolder shows the import goes by the picked Uri, not by a file
        // name.
        File rar = gameRar(new File(tmp.getRoot(), "escolhido/GAME.RAR"));
        File other = tmp.newFolder();
        write(new File(other, "outro.txt"), "not the picked archive");
        // A different archive at Download/game.rar would install the wrong files if the import
        // read the default download instead of the picked one.
        TestHost.rar(GameStorage.downloadedRar(), other);
        Activity a = Robolectric.setupActivity(LauncherActivity.class);
        View root = a.getWindow().getDecorView();
        TestHost.find(root, "Escolher arquivo…").performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Delivers the picker result as if the user had chosen the RAR.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rar)));
        // Read while the work runs; progressDetail also asserts that the busy title is on screen.
        TextView detail = progressDetail(root, "Extraindo arquivos do jogo…");

        TestHost.waitFor(() -> latest() != null);
        // Two files, re5dx9.exe and nativePC_MT/a.arc, as installGame writes them.
        assertTrue(detail.getText().toString().startsWith("2 arquivos\n"));
        assertEquals("Jogo instalado.", ShadowToast.getTextOfLatestToast());
        // Once installed, the launcher offers to delete the archive it came from.
        assertEquals("Apagar o arquivo compactado?", title(latest()));
        assertTrue(GameStorage.isInstalled(game));
        assertEquals("Instalados", value(root, "Situação"));
    }

    @Test
    public void extractsDownloadGameRarThenFreesItsSpace() throws Exception {
        File rar = gameRar(GameStorage.downloadedRar());
        View root = Robolectric.setupActivity(LauncherActivity.class).getWindow().getDecorView();
        // The free-space card stays hidden before the game is extracted.
        assertFalse(TestHost.find(root, "Liberar espaço").isShown());
        // The button label carries the RAR's size, so the test builds it with the same formatter.
        TestHost.find(root, "Extrair Download/game.rar ("
                + GameStorage.formatSize(rar.length()) + ")").performClick();
        TestHost.waitFor(() -> value(root, "Situação").equals("Instalados"));
        assertTrue(GameStorage.isInstalled(game));

        assertTrue(TestHost.find(root, "Liberar espaço").isShown());
        TestHost.find(root, "Apagar game.rar").performClick();
        // Confirming deletes the RAR, and the card hides again.
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(rar.exists());
        assertFalse(TestHost.find(root, "Liberar espaço").isShown());
    }

    @Test
    public void movesALegacyInstallAndSaysWhatWasLeft() throws IOException {
        File legacy = GameStorage.legacyDir();
        installGame(legacy);
        // A folder sitting where re5dx9.exe must go blocks that file, forcing the partial-move
        // path.
        write(new File(game, "re5dx9.exe/x"), "uma pasta onde o arquivo deve ir");
        View root = Robolectric.setupActivity(LauncherActivity.class).getWindow().getDecorView();
        TestHost.find(root, "Mover agora").performClick();
        TestHost.waitFor(() -> latest() != null);
        assertEquals("Não foi possível mover tudo", title(latest()));
        String msg = shadowOf(latest()).getMessage().toString();
        // The message names the blocked file and tells the user to tap move again.
        assertTrue(msg, msg.contains("re5dx9.exe") && msg.contains("toque em mover de novo"));
        press(latest(), AlertDialog.BUTTON_POSITIVE);

        // With the blocker removed, the second attempt can finish.
        GameStorage.deleteTree(new File(game, "re5dx9.exe"));
        TestHost.find(root, "Mover agora").performClick();
        TextView detail = progressDetail(root, "Movendo arquivos para a pasta do app…");
        ProgressBar bar = (ProgressBar) ((ViewGroup) detail.getParent()).getChildAt(1);
        TestHost.waitFor(() -> "Arquivos movidos para a pasta do app."
                .equals(ShadowToast.getTextOfLatestToast()));
        // At the end the bar stands at 1000.
        assertEquals(1000, bar.getProgress());
        String shown = detail.getText().toString();
        // The detail shows bytes done of the total plus the last file moved; either file may be
        // last, because the walk order is not fixed.
        assertTrue(shown, shown.matches("\\d+ B de \\d+ B\n(re5dx9.exe|nativePC_MT/a.arc)"));
        assertTrue(GameStorage.isInstalled(game));
        // A full move removes the legacy folder itself.
        assertFalse(legacy.exists());
        assertEquals("Instalados", value(root, "Situação"));
    }

    @Test
    public void moveTreeStopsAtAFileThatCannotMoveAndKeepsWhatMoved() throws IOException {
        File from = tmp.newFolder("from"), to = tmp.newFolder("to");
        write(new File(from, "a.bin"), "1");
        write(new File(from, "b.bin"), "22");
        write(new File(from, "c.bin"), "333");
        String[] order = from.list(); // a ordem em que moveTree os encontra
        // Choosing the third name lets the first two move before the failure.
        String stuck = order[2];
        write(new File(to, stuck + "/x"), "pasta no lugar do arquivo");
        List<String> moved = new ArrayList<>();
        // Holds the done and total byte counts from the last progress callback.
        long[] last = new long[2];
        try {
            GameStorage.moveTree(from, to, (f, done, total) -> {
                moved.add(f);
                last[0] = done;
                last[1] = total;
            });
            // Reaching this line means moveTree returned without the expected IOException.
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(stuck));
        }
        // Only the two files before the stuck one were reported, in walk order.
        assertEquals(List.of(order[0], order[1]), moved);
        for (String n : moved) {
            assertTrue(new File(to, n).isFile());
            assertFalse(new File(from, n).exists());
        }
        // The stuck file stays at its source, and the blocking folder at the target is left alone.
        assertTrue(new File(from, stuck).isFile());
        assertTrue(new File(to, stuck + "/x").isFile());
        // The total is all three files, 1 + 2 + 3 = 6 bytes.
        assertEquals(6, last[1]);
        // The bytes done leave out only the stuck file; if c.bin is stuck, that is 6 - 3 = 3.
        assertEquals(6 - new File(from, stuck).length(), last[0]);
    }

    private String extract(File archive, File target) throws Exception {
        // Turns the callbacks into one result for the test thread: null on onSuccess, the error
        // text on onError. get waits at most 15 seconds and throws TimeoutException if neither
        // callback comes.
        CompletableFuture<String> end = new CompletableFuture<>();
        new ArchiveExtractor().extractArchive(app, Uri.fromFile(archive), null, target,
                new ArchiveExtractor.Callback() {
                    @Override public void onProgress(String file, long n, int total) {
                    }

                    @Override public void onSuccess(int files, long bytes) {
                        end.complete(null);
                    }

                    @Override public void onError(String error) {
                        end.complete(error);
                    }
                });
        return end.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void zipSkipsEntriesOutsideTheTargetAndLiftsTheGameFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "game.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../x" points above the target; the other two entries sit under a top "game" folder.
            for (String n : new String[]{"../x", "game/re5dx9.exe", "game/nativePC_MT/a.arc"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.getBytes());
                z.closeEntry();
            }
        }
        File target = new File(tmp.getRoot(), "out/game");
        // Null means onSuccess was called.
        assertEquals(null, extract(zip, target));
        assertTrue(GameStorage.isInstalled(target));
        // The "game" folder was lifted, not nested inside the target.
        assertFalse(new File(target, "game").exists());
        // The escaping entry was not written beside the target.
        assertFalse(new File(tmp.getRoot(), "out/x").exists());

        File broken = new File(tmp.getRoot(), "broken.rar");
        write(broken, "não é um rar");
        // A text file named .rar is handed to UnRAR, which exits with code 2; the error text
        // reaches onError with that code in it.
        assertEquals("UnRAR falhou com código de saída: 2", extract(broken, target));
    }
}
