/*
 * Runs the game's start screen. It builds every view in code, and on each resume it checks the
 * game folder, the storage permission, an older install folder and Download/game.rar to decide
 * which cards show and whether JOGAR is enabled. Moving, deleting, sizing the folder and reading
 * the last run's log each run on their own thread. Extraction goes through ArchiveExtractor, whose
 * callbacks are posted back. Every view update and dialog from background work goes through the
 * main-thread Handler. While setBusy holds busy true, the action cards stay hidden and JOGAR stays
 * disabled. The LAN card and dialog read and rewrite re5_lan.ini inside the game folder.
 */
package com.re5.recompiled;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Launcher do RE5: capa do jogo, estado da instalação, importação do
 * arquivo do jogo, espaço em disco, multiplayer LAN e o botão JOGAR.
 */
public final class LauncherActivity extends Activity {

    // Identidade visual
    private static final int BG = 0xFF0A0B0D;
    /**
     * Palette shared by all views: SURFACE fills cards; SURFACE_2 fills buttons, tiles, dialog
     * fields and the disabled JOGAR background; STROKE outlines cards and fields.
     */
    private static final int SURFACE = 0xFF15171B;
    private static final int SURFACE_2 = 0xFF22252B;
    private static final int STROKE = 0xFF25282E;
    private static final int TEXT = 0xFFF1F1F1;
    private static final int TEXT_DIM = 0xFF9BA1A8;
    /**
     * RED marks primary buttons, the progress bar and the hero kicker line. GREEN and AMBER are
     * the ready and warning colours used by the status chip and the state row.
     */
    private static final int RED = 0xFFC8102E;
    private static final int RED_DARK = 0xFF7A0A1C; // gradiente do botão JOGAR
    private static final int GREEN = 0xFF46B37F;
    private static final int AMBER = 0xFFE8A33D;

    // Multiplayer LAN: tamanho máximo do nome do jogador.
    private static final int LAN_NAME_MAX = 24;

    /**
     * Request codes that onActivityResult uses to tell the archive picker from the settings
     * screen. REQUEST_STORAGE_PERMISSION is only handed to requestPermissions.
     */
    private static final int REQUEST_ARCHIVE_PICK = 1001;
    private static final int REQUEST_STORAGE_PERMISSION = 1002;
    private static final int REQUEST_SETTINGS = 1003;

    /**
     * Handler on the main looper. Worker threads and extraction callbacks post their view changes
     * and dialogs through it, because views may only be touched on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True from setBusy(true, …) until the job posts setBusy(false, …). While it is set, refresh
     * hides the migrate, install, permission and cleanup cards and disables JOGAR, so their
     * buttons are out of reach during the job.
     */
    private boolean busy;
    private long gameSize = -1; // -1 = calculando em background
    private int sizeScan; // the latest updateSize worker; an older one's result is dropped

    /**
     * View references assigned by buildScreen and later written by refresh, refreshLan and the
     * progress callbacks. They stay null until setContentView(buildScreen()) has run in onCreate,
     * so refresh must not be called before that.
     */
    private TextView statusChip, rowState, rowWhere, rowDevice, rowSize;
    private View installCard, migrateCard, filesActions;
    private TextView migrateText;
    private TextView rowLanProfile, rowLanHosts, rowLanIp;
    private View permCard;
    private View rarCleanCard;
    private TextView rarCleanText;
    private TextView installRarButton;
    private View progressCard;
    private TextView progressTitle, progressDetail;
    private ProgressBar progressBar;
    private TextView playButton;
    /**
     * Gradient background of the enabled JOGAR button. It is kept in a field so refresh can swap
     * between it and the flat disabled background.
     */
    private GradientDrawable playBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // L.init runs before buildScreen and the LAN code, since both call L.t for their visible
        // strings.
        L.init(this);
        // Marks re5_lan.ini as this install's before the LAN card reads it or the dialog writes it,
        // so a profile edited before the first game is kept by the game screen. Only with the game
        // installed: the marker's folders would make an empty game folder look half installed.
        File gameDir = GameStorage.gameDir(this);
        if (GameStorage.isInstalled(gameDir)) LanIdentity.ensureOwned(this, gameDir);
        // A transparent status bar lets the hero cover show beneath it. The navigation bar takes
        // BG so it matches the fixed JOGAR bar at the bottom.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(BG);
        setContentView(buildScreen());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen (from the game, settings, the permission page or the file
        // picker) recomputes the whole state, because any of them may have changed the files or
        // the permission.
        refresh();
        // Sessão anterior: procura erro no log e oferece o diagnóstico.
        String launchedAt = GameSession.consumeLaunch(this);
        if (launchedAt != null) {
            reportLastRun(launchedAt);
        }
    }

    private boolean hasStoragePermission() {
        // From Android 11 (R), reading /sdcard outside the app's folders needs all-files access.
        // Earlier versions need both the runtime read and write permissions granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Atualiza o estado de tudo a partir da realidade do armazenamento. */
    private void refresh() {
        // Each flag is read fresh from disk. legacyData and rarExists are forced false without
        // permission, so the migrate card, the cleanup card and the Download button stay hidden
        // when those files can't be reached.
        File dir = GameStorage.gameDir(this);
        boolean installed = GameStorage.isInstalled(dir);
        boolean perm = hasStoragePermission();
        File legacy = GameStorage.legacyDir();
        boolean legacyData = perm && GameStorage.hasData(legacy);
        File rar = GameStorage.downloadedRar();
        boolean rarExists = perm && rar.isFile();

        // There are three states. A complete install shows Instalados in green. Data without a
        // complete install shows the missing re5dx9.exe text. An empty folder shows Não
        // instalados. Both of the last two are amber.
        rowState.setText(installed ? L.t("Instalados")
                : GameStorage.hasData(dir) ? L.t("Falta o re5dx9.exe")
                : L.t("Não instalados"));
        rowState.setTextColor(installed ? GREEN : AMBER);
        rowWhere.setText(L.t("Pasta do app — apagada junto ao desinstalar"));
        // Capitalises the maker's first letter, so samsung becomes Samsung, then appends the
        // model, the Android release and the Vulkan text.
        rowDevice.setText(Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.ROOT)
                + Build.MANUFACTURER.substring(1) + " " + Build.MODEL
                + L.t(" · Android ") + Build.VERSION.RELEASE + " · " + vulkanVersion());

        // The browse and delete buttons depend on data being present, not on a complete install. A
        // half-extracted folder can still be inspected or wiped.
        filesActions.setVisibility(GameStorage.hasData(dir)
                ? View.VISIBLE : View.GONE);

        // The size is computed in the background and the LAN rows are reread, so both follow the
        // current disk state on every refresh.
        updateSize(dir);
        refreshLan();

        // The card is hidden while busy, including during the move it starts itself, so Mover
        // agora can't be tapped again mid-move.
        migrateCard.setVisibility(legacyData && !busy ? View.VISIBLE : View.GONE);
        if (legacyData) {
            migrateText.setText(L.t("Os arquivos estão em ")
                    + legacy.getAbsolutePath() + L.t(", fora da pasta do app: o Android não os conta no tamanho do app nem os apaga ao ")
                    + L.t("desinstalar. Mova-os para a pasta do app (não precisa de espaço extra)."));
        }

        // The install card also stays hidden when old data exists. The user is led to move that
        // data instead of importing the game again.
        installCard.setVisibility(!installed && !legacyData && !busy
                ? View.VISIBLE : View.GONE);
        // The Download shortcut appears only when game.rar is readable, and its label carries the
        // file's current size.
        installRarButton.setVisibility(rarExists ? View.VISIBLE : View.GONE);
        if (rarExists) {
            installRarButton.setText(L.t("Extrair Download/game.rar (")
                    + GameStorage.formatSize(rar.length()) + ")");
        }

        // Só aparece sem permissão e com o jogo ainda não instalado.
        permCard.setVisibility(!perm && !installed && !busy
                ? View.VISIBLE : View.GONE);

        // Jogo importado e a cópia no Download só ocupando espaço.
        rarCleanCard.setVisibility(installed && rarExists && !busy
                ? View.VISIBLE : View.GONE);
        if (rarExists) {
            rarCleanText.setText(L.t("Download/game.rar ainda ocupa ")
                    + GameStorage.formatSize(rar.length())
                    + L.t(". O jogo já está instalado; pode apagar."));
        }

        // JOGAR needs a complete install and no running job. The disabled look swaps the gradient
        // for the flat SURFACE_2 background and grey text.
        playButton.setEnabled(installed && !busy);
        playButton.setBackground(installed && !busy
                ? playBackground : flat(SURFACE_2, 14));
        playButton.setTextColor(installed && !busy ? 0xFFFFFFFF : 0xFF5C6168);

        // The chip checks busy first, so TRABALHANDO… shows even when the game is already
        // installed.
        if (busy) setChip(L.t("TRABALHANDO…"), AMBER);
        else if (installed) setChip(L.t("PRONTO"), GREEN);
        else setChip(L.t("FALTAM ARQUIVOS"), AMBER);
    }

    /**
     * The size row shows the last known size while a new one is computed. A gameSize of -1 shows
     * "calculando…". Each refresh starts a new worker, and only the latest one's result is kept.
     * The result is posted to the main thread because views may only be touched there. A size of
     * 0 shows a dash.
     */
    private void updateSize(File dir) {
        rowSize.setText(gameSize < 0 ? L.t("calculando…")
                : GameStorage.formatSize(gameSize));
        // Each call bumps the counter and captures it. Example: two quick refreshes set sizeScan
        // to 1 and then 2. If worker 1 finishes last, its post sees 1 != 2 and returns, so worker
        // 2's size stays on the row.
        int scan = ++sizeScan;
        new Thread(() -> {
            long size = GameStorage.sizeOf(dir);
            main.post(() -> {
                if (scan != sizeScan) return;
                // The cached size is what confirmDeleteGame quotes and what the next refresh shows
                // while it recomputes.
                gameSize = size;
                rowSize.setText(size == 0 ? "—" : GameStorage.formatSize(size));
            });
        }, "re5-size").start();
    }

    private String vulkanVersion() {
        // Searches the system features for the Vulkan version feature. Its version field packs the
        // major number in bits 22 and up and the minor in bits 12 to 21, so 0x00401000 prints
        // Vulkan 1.1. Without that feature, the sem Vulkan text is returned.
        for (FeatureInfo fi : getPackageManager().getSystemAvailableFeatures()) {
            if ("android.hardware.vulkan.version".equals(fi.name)) {
                return "Vulkan " + (fi.version >>> 22) + "."
                        + ((fi.version >> 12) & 0x3FF);
            }
        }
        return L.t("sem Vulkan");
    }

    private void setChip(String text, int color) {
        statusChip.setText("●  " + text);
        statusChip.setTextColor(color);
        // Keeps the colour's RGB and replaces its alpha: 0x26 for the fill and 0x80 for the
        // outline. GREEN 0xFF46B37F becomes fill 0x2646B37F and stroke 0x8046B37F, a faint tinted
        // pill with a half-opaque border.
        statusChip.setBackground(pill(color & 0x00FFFFFF | 0x26000000,
                color & 0x00FFFFFF | 0x80000000));
    }

    /**
     * Flips busy, then calls refresh so the cards, the chip and JOGAR follow the new value. Every
     * caller here runs it on the main thread, either from a click or through the Handler.
     */
    private void setBusy(boolean isBusy, String title) {
        busy = isBusy;
        if (isBusy) {
            // Mantém a tela ligada enquanto o trabalho anda.
            getWindow().addFlags(android.view.WindowManager.LayoutParams
                    .FLAG_KEEP_SCREEN_ON);
            // Each job starts with its own title, an empty detail line and an indeterminate bar.
            // showProgress turns the bar determinate once byte counts arrive.
            progressTitle.setText(title);
            progressDetail.setText("");
            progressBar.setIndeterminate(true);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams
                    .FLAG_KEEP_SCREEN_ON);
        }
        progressCard.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        refresh();
    }

    // ── Jogar ────────────────────────────────────────────────────────────────

    private void launchGame() {
        // Starts GameActivity on the game folder and records the start, so the next onResume can
        // look at the log of this run.
        File dir = GameStorage.gameDir(this);
        GameSession.markStarted(this); // detector de fechamento no próximo Resume
        Intent intent = new Intent(this, GameActivity.class);
        // GameActivity receives the game folder as an absolute path in GAME_DIR.
        intent.putExtra("GAME_DIR", dir.getAbsolutePath());
        // LAUNCH_ID joins wall-clock milliseconds and nanoTime with a dash, so two launches within
        // the same millisecond still get different ids.
        intent.putExtra("LAUNCH_ID", Long.toString(
                System.currentTimeMillis()) + "-" + System.nanoTime());
        // Garante o lançamento no display onde o launcher está.
        ActivityOptions opts = ActivityOptions.makeBasic();
        // The current display id is passed only when getDisplay returns one; otherwise the options
        // stay basic.
        if (getDisplay() != null) {
            opts.setLaunchDisplayId(getDisplay().getDisplayId());
        }
        // NEW_TASK starts the game in its own task. With no finish(), the launcher stays below it,
        // so onResume runs again when the launcher comes back to front.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, opts.toBundle());
        // Sem finish(): o launcher fica por baixo do jogo.
    }

    private void reportLastRun(String since) {
        // Reading and searching the log happen off the main thread. A dialog is posted only when
        // findError returns a message; otherwise the run passes silently.
        new Thread(() -> {
            String log = GameSession.readRecentLog(since, 200);
            String error = GameSession.findError(log);
            if (error == null) return;
            main.post(() -> new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(L.t("O jogo fechou com erro"))
                    .setMessage(error + L.t("\n\nO registro completo pode ser copiado para enviar a quem desenvolve."))
                    .setPositiveButton(L.t("Copiar registro"),
                            (d, w) -> copyToClipboard(log))
                    .setNegativeButton(L.t("Fechar"), null)
                    .show());
        }, "re5-crashlog").start();
    }

    /**
     * When the clipboard service is unavailable, nothing is copied and no toast is shown.
     */
    private void copyToClipboard(String text) {
        ClipboardManager cm =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("RE5", text));
            Toast.makeText(this, L.t("Registro copiado."), Toast.LENGTH_SHORT).show();
        }
    }

    // ── Permissão (só para importação de instalação antiga) ────────────────────

    private void requestStorageAccess() {
        // The per-app settings page is tried first. If no activity handles it, the general
        // all-files-access list opens, where the user has to find the app. The new state is picked
        // up by refresh on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            // Below Android 11 the normal runtime permission dialog asks for both read and write
            // access together.
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    // ── Migração de uma instalação antiga ────────────────────────────────────

    private void migrateLegacy() {
        // The move runs on a worker thread. moveTree reports each file with bytes done and the
        // total, and each report is posted to showProgress.
        File from = GameStorage.legacyDir();
        File to = GameStorage.gameDir(this);
        setBusy(true, L.t("Movendo arquivos para a pasta do app…"));
        new Thread(() -> {
            String err = null;
            try {
                GameStorage.moveTree(from, to, (file, done, total) ->
                        main.post(() -> showProgress(file, done, total)));
            } catch (Exception e) {
                // Only the exception's message is kept for the alert. setBusy(false) is posted on
                // both the failure and the success path, so the screen leaves the busy state
                // either way.
                err = e.getMessage();
            }
            String finalErr = err;
            main.post(() -> {
                setBusy(false, null);
                if (finalErr != null) {
                    alert(L.t("Não foi possível mover tudo"),
                            finalErr + L.t("\n\nO que já foi movido está na pasta do app; toque em mover de novo para continuar."));
                } else {
                    Toast.makeText(this, L.t("Arquivos movidos para a pasta do app."),
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "re5-move").start();
    }

    // ── Extração do arquivo ──────────────────────────────────────────────────

    private void showProgress(String file, long done, long total) {
        // The bar works in thousandths: 250 MB done of 1000 MB gives 250, a quarter full. A total
        // of 0 leaves it at 0 instead of dividing by zero, and the product is computed in long
        // before the cast.
        progressBar.setIndeterminate(false);
        progressBar.setMax(1000);
        progressBar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
        progressDetail.setText(GameStorage.formatSize(done) + L.t(" de ")
                + GameStorage.formatSize(total) + "\n" + file);
    }

    private void openArchivePicker() {
        // ACTION_OPEN_DOCUMENT with any MIME type lets the user pick a .rar or .zip from any
        // provider. The chosen Uri comes back to onActivityResult under REQUEST_ARCHIVE_PICK.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_ARCHIVE_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked document starts extraction from its Uri, with no file path. A cancelled picker
        // or an empty result does nothing.
        if (requestCode == REQUEST_ARCHIVE_PICK
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            startExtraction(data.getData(), null);
        }
        // The settings screen can ask for the LAN dialog by returning RESULT_OPEN_LAN true. The
        // flag is read only when the result is RESULT_OK.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra(SettingsActivity.RESULT_OPEN_LAN, false)) {
            showLanDialog();
        }
    }

    /**
     * Each caller gives one source and passes null for the other: a content Uri from the picker,
     * or the absolute path of Download/game.rar from the install card's button. Files always go to
     * the app's game folder.
     */
    private void startExtraction(Uri uri, String directPath) {
        File target = GameStorage.gameDir(this);
        setBusy(true, L.t("Extraindo arquivos do jogo…"));
        new ArchiveExtractor().extractArchive(this, uri, directPath, target, new ArchiveExtractor.Callback() {
            @Override
            public void onProgress(String currentFile, long processedCount, int totalFiles) {
                // totalFiles is not used. Progress shows the file count and the
                // current name.
                main.post(() -> progressDetail.setText(processedCount + L.t(" arquivos\n") + currentFile));
            }

            @Override
            public void onSuccess(int totalFiles, long totalBytes) {
                main.post(() -> {
                    // Resetting gameSize makes the size row show calculando… instead of the
                    // pre-extraction size while refresh sizes the folder again.
                    gameSize = -1;
                    setBusy(false, null);
                    // onSuccess alone is not taken as proof of a usable game. The folder is
                    // checked for a complete install before reporting success; otherwise the user
                    // is told what is missing.
                    if (GameStorage.isInstalled(target)) {
                        Toast.makeText(LauncherActivity.this, L.t("Jogo instalado."),
                                Toast.LENGTH_LONG).show();
                        // Só o arquivo escolhido no seletor é oferecido para apagar.
                        if (uri != null) offerDeleteArchive(uri);
                    } else {
                        alert(L.t("Arquivo incompleto"),
                                L.t("A extração terminou, mas não encontrei ")
                                + "nativePC_MT/ e re5dx9.exe" + L.t(" na pasta do jogo. O arquivo tem a pasta do jogo completa?"));
                    }
                });
            }

            @Override
            public void onError(String error) {
                main.post(() -> {
                    setBusy(false, null);
                    alert(L.t("Erro na extração"), error);
                });
            }
        });
    }

    /** Oferece apagar o arquivo compactado depois da extração. */
    private void offerDeleteArchive(Uri uri) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Apagar o arquivo compactado?"))
                .setMessage(L.t("O jogo já foi extraído para a pasta do app. O arquivo original não é mais necessário."))
                .setPositiveButton(L.t("Apagar"), (d, w) -> {
                    boolean ok = false;
                    try {
                        // Document Uris are deleted through DocumentsContract, and other Uris
                        // through DocumentFile. Any exception leaves ok false and only changes the
                        // toast text.
                        if (DocumentsContract.isDocumentUri(this, uri)) {
                            ok = DocumentsContract.deleteDocument(
                                    getContentResolver(), uri);
                        } else {
                            DocumentFile df = DocumentFile.fromSingleUri(this, uri);
                            ok = df != null && df.delete();
                        }
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(this,
                            L.t(ok ? "Arquivo apagado." : "Não foi possível apagar."),
                            Toast.LENGTH_SHORT).show();
                    // refresh afterwards updates the Download button and the cleanup card, in case
                    // the deleted file was Download/game.rar itself.
                    refresh();
                })
                .setNegativeButton(L.t("Manter"), null)
                .show();
    }

    private void confirmDeleteRar() {
        // The size in the message is read when the dialog opens. The delete itself runs on the
        // main thread when Apagar is tapped, and refresh then hides the cleanup card if it
        // succeeded.
        File rar = GameStorage.downloadedRar();
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Apagar Download/game.rar?"))
                .setMessage(L.t("Libera ") + GameStorage.formatSize(rar.length())
                        + L.t(". O jogo instalado não é afetado."))
                .setPositiveButton(L.t("Apagar"), (d, w) -> {
                    Toast.makeText(this, L.t(rar.delete() ? "game.rar apagado." : "Não foi possível apagar."),
                            Toast.LENGTH_SHORT).show();
                    refresh();
                })
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    /** Descarta o jogo inteiro para re-importar. */
    private void confirmDeleteGame() {
        // Wipes the whole game folder, saves included, after confirmation, so the game has to be
        // imported again.
        File dir = GameStorage.gameDir(this);
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Apagar os arquivos do jogo?"))
                .setMessage(L.t("Remove ")
                        + (gameSize > 0 ? GameStorage.formatSize(gameSize) + " " : "")
                        + L.t("da pasta do app, inclusive saves. Para jogar de novo será preciso importar o jogo outra vez."))
                .setPositiveButton(L.t("Apagar tudo"), (d, w) -> {
                    // Deletion runs on a worker under the busy state. gameSize is reset afterwards
                    // so the row doesn't keep showing the size of the deleted files.
                    setBusy(true, L.t("Apagando arquivos do jogo…"));
                    new Thread(() -> {
                        GameStorage.deleteTree(dir);
                        main.post(() -> {
                            gameSize = -1;
                            setBusy(false, null);
                        });
                    }, "re5-delete").start();
                })
                .setNegativeButton(L.t("Cancelar"), null)
                .show();
    }

    // ── Ver os arquivos: tenta abrir no gerenciador de documentos
    //    (document-id "" = raiz da pasta do jogo) ──

    private void openInFilesApp() {
        // The authority must be the one registered by the app's documents provider for these URIs
        // to resolve. Root "re5" is the game folder, with document id "re5". The id "" below
        // can't be carried in a document Uri, so only the root Uri reaches the folder.
        final String authority = "com.re5.recompiled.files";
        Uri root = DocumentsContract.buildRootUri(authority, "re5");
        Uri dirDoc = DocumentsContract.buildDocumentUri(authority, "");
        // Three attempts in order: view the provider root, view the folder document, then open the
        // tree picker starting there. The first one that starts ends the method.
        Intent[] attempts = {
                new Intent(Intent.ACTION_VIEW).setDataAndType(root,
                        "vnd.android.document/root"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(dirDoc,
                        "vnd.android.document/directory"),
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .putExtra(DocumentsContract.EXTRA_INITIAL_URI, dirDoc)
        };
        for (Intent attempt : attempts) {
            try {
                // Read and write grants are added so the app that opens can work with the
                // provider's Uris.
                attempt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(attempt);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        // Reached only when every attempt threw ActivityNotFoundException or SecurityException.
        Toast.makeText(this, L.t("Nenhum app de arquivos disponível."),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one game folder as a list dialog. Each tap opens a fresh dialog for the parent, for
     * the chosen subfolder, or for the same folder again.
     */
    private void browse(File dir) {
        File base = GameStorage.gameDir(this);
        // listFiles returns null for an unreadable folder, which becomes an empty list instead of
        // failing.
        File[] children = dir.listFiles();
        List<File> entries = new ArrayList<>(children != null
                ? Arrays.asList(children) : new ArrayList<>());
        // Folders come before files, and within each group names sort case-insensitively, so
        // [b.txt, A/, a.txt] becomes [A/, a.txt, b.txt].
        entries.sort((a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));

        List<String> labels = new ArrayList<>();
        boolean atRoot = dir.equals(base);
        // Outside the root, position 0 is the .. entry, so list position which maps to
        // entries[which - 1]. At the root, positions and entries line up one to one.
        if (!atRoot) labels.add("\u2b11  ..");
        for (File f : entries) {
            labels.add(f.isDirectory()
                    ? "▸  " + f.getName() + "/"
                    : "    " + f.getName() + "   " + GameStorage.formatSize(f.length()));
        }

        // The title is game plus the path below the game folder. With base /x/g and dir
        // /x/g/nativePC_MT, rel is /nativePC_MT and the title reads game/nativePC_MT.
        String rel = atRoot ? "" :
                dir.getAbsolutePath().substring(base.getAbsolutePath().length());
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("game" + rel)
                .setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, labels), (d, which) -> {
                    if (!atRoot && which == 0) {
                        browse(dir.getParentFile());
                        return;
                    }
                    File chosen = entries.get(atRoot ? which : which - 1);
                    if (chosen.isDirectory()) browse(chosen);
                    else browse(dir); // arquivos: mostra o nome/tamanho só
                })
                .setNeutralButton(L.t("App Arquivos"), (d, w) -> openInFilesApp())
                .setNegativeButton(L.t("Fechar"), null)
                .show();
    }

    private void alert(String title, String msg) {
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(L.t("OK"), null)
                .show();
    }

    // ── Construção da UI ─────────────────────────────────────────────────────

    private View buildScreen() {
        // Builds the whole tree in code: a FrameLayout holding a scroll column (the hero, then the
        // cards in display order) and, overlaid at the bottom, the fixed JOGAR bar. Every view
        // field is assigned here.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(col);

        // Hero: a própria capa do jogo
        FrameLayout hero = new FrameLayout(this);
        ImageView cover = new ImageView(this);
        cover.setImageResource(R.drawable.re5_hero);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(cover, match());

        View shade = new View(this);
        // The shade darkens the top edge behind the round buttons, stays clear in the middle and
        // fades into BG at the bottom, so the cover runs into the page.
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66000000, 0x00000000, 0x990A0B0D, BG}));
        hero.addView(shade, match());

        LinearLayout heroText = new LinearLayout(this);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setGravity(Gravity.BOTTOM);
        heroText.setPadding(dp(20), 0, dp(20), dp(6));
        TextView kicker = text(L.t("RECOMPILAÇÃO ESTÁTICA · ARM64"), 11, RED, true);
        kicker.setLetterSpacing(0.12f);
        heroText.addView(kicker);
        TextView title = text("RESIDENT EVIL 5", 34, TEXT, true);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setLetterSpacing(0.02f);
        heroText.addView(title);
        statusChip = text("", 11, TEXT, true);
        statusChip.setPadding(dp(12), dp(5), dp(12), dp(5));
        LinearLayout.LayoutParams chipLp = wrap();
        chipLp.topMargin = dp(8);
        heroText.addView(statusChip, chipLp);
        // Engrenagem no canto do hero: abre os ajustes.
        TextView btnSettings = new TextView(this);
        btnSettings.setText("⚙");
        btnSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        btnSettings.setGravity(Gravity.CENTER);
        btnSettings.setTextColor(TEXT);
        GradientDrawable settingsBg = new GradientDrawable();
        settingsBg.setShape(GradientDrawable.OVAL);
        settingsBg.setColor(0xAA15171B);
        settingsBg.setStroke(dp(1), 0x66FFFFFF);
        btnSettings.setBackground(settingsBg);
        FrameLayout.LayoutParams settingsLp = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.END);
        settingsLp.setMargins(0, dp(38), dp(18), 0);
        btnSettings.setOnClickListener(v -> openSettings(SettingsActivity.TAB_MENU));
        hero.addView(btnSettings, settingsLp);
        TextView btnLang = new TextView(this);
        btnLang.setText("🌐");
        btnLang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btnLang.setGravity(Gravity.CENTER);
        GradientDrawable langBg = new GradientDrawable();
        langBg.setShape(GradientDrawable.OVAL);
        langBg.setColor(0xAA15171B);
        langBg.setStroke(dp(1), 0x66FFFFFF);
        btnLang.setBackground(langBg);
        FrameLayout.LayoutParams langLp = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.END);
        // The gear sits 18dp from the right edge. The globe's 72dp margin puts it just left of the
        // gear: 18 + 44 of width + a 10dp gap.
        langLp.setMargins(0, dp(38), dp(72), 0);
        btnLang.setOnClickListener(v -> chooseLanguage());
        hero.addView(btnLang, langLp);
        hero.addView(heroText, match());
        // The hero is a fixed 340dp tall, with the cover centre-cropped to fill it.
        col.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(340)));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(10), dp(16), dp(16));
        col.addView(body);

        // Progresso (oculto até haver trabalho em andamento)
        LinearLayout prog = card(body);
        // Cards appear in the order they are created, so the progress card sits first, right under
        // the hero. It stays hidden until setBusy shows it.
        progressCard = prog;
        progressTitle = text("", 14, TEXT, true);
        prog.addView(progressTitle);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(RED));
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(8));
        pbLp.setMargins(0, dp(10), 0, dp(8));
        prog.addView(progressBar, pbLp);
        progressDetail = text("", 12, TEXT_DIM, false);
        progressDetail.setMaxLines(2);
        prog.addView(progressDetail);
        prog.setVisibility(View.GONE);

        // Instalação antiga fora da pasta do app: mover para dentro.
        LinearLayout mig = card(body);
        migrateCard = mig;
        mig.addView(cardTitle(L.t("Mover arquivos para a pasta do app"), AMBER));
        migrateText = text("", 13, TEXT_DIM, false);
        mig.addView(migrateText);
        mig.addView(button(L.t("Mover agora"), RED, TEXT,
                v -> migrateLegacy()), buttonLp());

        // Permissão de acesso aos arquivos
        LinearLayout perm = card(body);
        permCard = perm;
        perm.addView(cardTitle(L.t("Acesso aos arquivos"), AMBER));
        perm.addView(text(
                L.t("Permita o acesso para o app achar o game.rar em Download ou uma instalação antiga em /sdcard/re5. ")
                + L.t("Não é preciso para importar escolhendo o arquivo."), 13, TEXT_DIM, false));
        perm.addView(button(L.t("Permitir acesso"),
                SURFACE_2, TEXT, v -> requestStorageAccess()), buttonLp());

        // Instalação do jogo (onboarding)
        LinearLayout inst = card(body);
        installCard = inst;
        inst.addView(cardTitle(L.t("Instalar o jogo"), TEXT));
        inst.addView(text(L.t(
                "Escolha o game.rar (ou .zip) com a pasta do jogo: re5dx9.exe e nativePC_MT/."),
                13, TEXT_DIM, false));
        // The Download button's label and visibility are set by refresh. This only wires it to
        // extract game.rar by its file path.
        installRarButton = button("", RED, TEXT, v -> startExtraction(null,
                GameStorage.downloadedRar().getAbsolutePath()));
        inst.addView(installRarButton, buttonLp());
        inst.addView(button(L.t("Escolher arquivo…"),
                SURFACE_2, TEXT, v -> openArchivePicker()), buttonLp());

        // Multiplayer cooperativo em rede local: identidade do jogador e IPs
        // para procurar a sessão.
        LinearLayout mp = card(body);
        mp.addView(cardTitle(L.t("Multiplayer cooperativo (LAN)"), TEXT));
        rowLanProfile = infoRow(mp, L.t("Jogador"));
        rowLanHosts = infoRow(mp, L.t("Procurar em"));
        rowLanIp = infoRow(mp, L.t("IP deste aparelho"));
        mp.addView(text(L.t("Os dois aparelhos na mesma rede Wi-Fi (ou um no hotspot do outro). No jogo: Multiplayer > ")
                + L.t("criar ou entrar na sessão."), 12, TEXT_DIM, false));
        mp.addView(button(L.t("Editar multiplayer"), SURFACE_2, TEXT,
                v -> showLanDialog()), buttonLp());

        // Ajustes: atalhos para as telas de configuração.
        LinearLayout tiles = card(body);
        tiles.addView(cardTitle(L.t("Ajustes"), TEXT));
        // tileSpecs and tileActions are matched by index, and the loop lays out 2 rows of 3. Both
        // arrays need exactly six entries in the same order.
        String[][] tileSpecs = {
                {"🎨", L.t("Gráficos")},
                {"🕹", L.t("Controles")},
                {"✋", L.t("Editar layout")},
                {"📊", "HUD"},
                {"⚡", L.t("Desempenho")},
                {"🌐", L.t("Multiplayer")},
        };
        Runnable[] tileActions = {
                () -> openSettings(SettingsActivity.TAB_GRAPHICS),
                () -> openSettings(SettingsActivity.TAB_CONTROLS),
                () -> startActivity(new Intent(this, ControlsEditorActivity.class)),
                () -> openSettings(SettingsActivity.TAB_HUD),
                () -> openSettings(SettingsActivity.TAB_PERF),
                this::showLanDialog,
        };
        for (int r = 0; r < 2; r++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 3; c++) {
                // i = r * 3 + c numbers the tiles row by row: row 1, column 2 is tile 5, the
                // multiplayer dialog.
                int i = r * 3 + c;
                line.addView(tile(tileSpecs[i][0], tileSpecs[i][1],
                        tileActions[i]), weightLp());
            }
            LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(84));
            lLp.topMargin = dp(8);
            tiles.addView(line, lLp);
        }

        // Arquivos do jogo
        LinearLayout info = card(body);
        info.addView(cardTitle(L.t("Arquivos do jogo"), TEXT));
        rowState = infoRow(info, L.t("Situação"));
        rowSize = infoRow(info, L.t("Tamanho"));
        rowWhere = infoRow(info, L.t("Local"));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(button(L.t("Ver arquivos"), SURFACE_2, TEXT,
                v -> browse(GameStorage.gameDir(this))), weightLp());
        actions.addView(button(L.t("Apagar"), SURFACE_2, 0xFFFF8A8A,
                v -> confirmDeleteGame()), weightLp());
        // Kept so refresh can hide the browse and delete pair when the folder holds no data.
        filesActions = actions;
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        aLp.topMargin = dp(12);
        info.addView(actions, aLp);

        // Liberar espaço (jogo já instalado e game.rar ainda no Download)
        LinearLayout clean = card(body);
        rarCleanCard = clean;
        clean.addView(cardTitle(L.t("Liberar espaço"), TEXT));
        rarCleanText = text("", 13, TEXT_DIM, false);
        clean.addView(rarCleanText);
        clean.addView(button(L.t("Apagar game.rar"), SURFACE_2,
                0xFFFF8A8A, v -> confirmDeleteRar()), buttonLp());

        // Aparelho
        LinearLayout dev = card(body);
        dev.addView(cardTitle(L.t("Aparelho"), TEXT));
        rowDevice = text("", 13, TEXT_DIM, false);
        dev.addView(rowDevice);

        // The scroll is added before the bottom bar, so the bar draws over the scrolled content.
        root.addView(scroll, match());

        // Barra fixa inferior com o JOGAR (sempre visível)
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000A0B0D, BG, BG}));
        bottom.setPadding(dp(16), dp(22), dp(16), dp(16));
        playButton = button(L.t("JOGAR"), RED, 0xFFFFFFFF, v -> launchGame());
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        playButton.setLetterSpacing(0.2f);
        playBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{RED, RED_DARK});
        playBackground.setCornerRadius(dp(14));
        bottom.addView(playButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bottom, bLp);
        // When insets arrive, the system bar height is added below the JOGAR button. The body gets
        // 110dp plus that inset as bottom padding, so its last card can scroll clear of the
        // overlaid bar.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottomInset = insets.getInsets(
                    WindowInsets.Type.systemBars()).bottom;
            bottom.setPadding(dp(16), dp(22), dp(16), dp(16) + bottomInset);
            body.setPadding(dp(16), dp(10), dp(16), dp(110) + bottomInset);
            // The insets are returned unchanged, so child views still receive them.
            return insets;
        });

        return root;
    }

    // ── Helpers de UI ────────────────────────────────────────────────────────

    private LinearLayout card(LinearLayout parent) {
        // Creates a rounded, outlined card, adds it to parent with a 12dp top gap and returns it
        // for filling.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(14), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(SURFACE);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), STROKE);
        c.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        parent.addView(c, lp);
        return c;
    }

    private TextView cardTitle(String s, int color) {
        TextView t = text(s, 15, color, true);
        t.setPadding(0, 0, 0, dp(6));
        return t;
    }

    /**
     * The label takes a fixed 92dp column and the value takes the rest through weight 1. Only the
     * value view is returned, for refresh and refreshLan to write.
     */
    private TextView infoRow(LinearLayout parent, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(5), 0, dp(5));
        TextView l = text(label, 13, TEXT_DIM, false);
        row.addView(l, new LinearLayout.LayoutParams(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = text("", 13, TEXT, false);
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(row);
        return v;
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Bold text uses sans-serif-medium in bold; regular text uses plain sans-serif.
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /**
     * Buttons are styled TextViews: a solid rounded background, plus a selector drawn as the
     * foreground for touch feedback.
     */
    private TextView button(String s, int bg, int fg, View.OnClickListener l) {
        TextView b = text(s, 14, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setAllCaps(false);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(12));
        b.setBackground(d);
        b.setClickable(true);
        b.setFocusable(true);
        b.setForeground(getDrawable(android.R.drawable.list_selector_background));
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout.LayoutParams buttonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        lp.topMargin = dp(12);
        return lp;
    }

    private LinearLayout.LayoutParams weightLp() {
        // Zero width with weight 1 splits a row equally. 4dp on each side leaves 8dp between
        // neighbours.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(dp(4), 0, dp(4), 0);
        return lp;
    }

    /**
     * Flat rounded fill with no outline, used for tiles and the disabled JOGAR.
     */
    private GradientDrawable flat(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private GradientDrawable pill(int bg, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        // The 20dp radius rounds the chip's short sides fully, giving the pill shape.
        d.setCornerRadius(dp(20));
        d.setStroke(dp(1), stroke);
        return d;
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels with the display density and truncates: 16dp at density 2.625 gives 42
     * px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }

    // ── Multiplayer LAN ─────────────────────────────────────────────────────

    static class LanConfig {
        /**
         * Defaults used when the file or a key is missing. An id of 0 means no id yet, which
         * saveLanConfig replaces with a new six-digit one.
         */
        String name = L.t("Jogador");
        String country = "BR";
        String hosts = "";
        long id = 0;

        private LanConfig() {
        }
    }

    private File lanConfigFile() {
        // The ini sits inside the game folder, so deleting the game removes the LAN identity too.
        return new File(GameStorage.gameDir(this),
                "user/drive_c/Users/Player/re5_lan.ini");
    }

    /** Lê o re5_lan.ini: chave=valor, comentários com "#" e ";". */
    private LanConfig loadLanConfig() {
        // Keys match case-insensitively in Portuguese or English (nome/name, pais/country, hosts,
        // id). Unknown keys are skipped, a later duplicate overwrites an earlier one, and a
        // non-numeric id leaves 0. A read error keeps whatever was parsed before it.
        LanConfig cfg = new LanConfig();
        File f = lanConfigFile();
        if (!f.isFile()) return cfg;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.startsWith(";") || !line.contains("=")) continue;
                // The line is split at the first '=', so a value may itself contain '='. Both
                // sides are trimmed: " nome = Jogador 2 " gives key nome and value Jogador 2.
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                if (key.equalsIgnoreCase("nome") || key.equalsIgnoreCase("name")) cfg.name = val;
                else if (key.equalsIgnoreCase("pais") || key.equalsIgnoreCase("country")) cfg.country = val;
                else if (key.equalsIgnoreCase("hosts")) cfg.hosts = val;
                else if (key.equalsIgnoreCase("id")) {
                    try { cfg.id = Long.parseLong(val); } catch (NumberFormatException ignored) {}
                }
            }
        } catch (Exception ignored) {
        }
        return cfg;
    }

    /** Regrava no formato do ini, comentários de ajuda inclusos. id fora de 6 dígitos sorteia um novo. */
    private void saveLanConfig(String name, String country, String hosts, long existingId) {
        LanIdentity.ensureOwned(this, GameStorage.gameDir(this)); // marks the ini as this install's
        File f = lanConfigFile();
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // An id from 100000 to 999999 is kept. Anything else, such as the default 0, is replaced
        // by 100000 plus a random value below 900000, which also lands in that range.
        long id = existingId >= 100000 && existingId < 1000000
                ? existingId : 100000 + (long) (Math.random() * 900000);
        // '#' is removed from the name. An empty result falls back to the default name, and
        // anything over 24 characters is cut, so a 30-letter name keeps its first 24.
        String n = name != null ? name.replace("#", "").trim() : "";
        if (n.isEmpty()) n = L.t("Jogador");
        if (n.length() > LAN_NAME_MAX) n = n.substring(0, LAN_NAME_MAX);
        // " pt" becomes PT and "usa" becomes US. Anything shorter than two letters after trimming
        // falls back to BR.
        String c = country != null && country.trim().length() >= 2
                ? country.trim().substring(0, 2).toUpperCase(Locale.US) : "BR";
        String h = hosts != null ? hosts.replace(" ", "").replace(";", ",").trim() : "";
        // The file is rewritten whole: the help header, then the four keys in fixed order. Any
        // comments or extra keys added by hand are dropped.
        try (FileWriter w = new FileWriter(f)) {
            // Cabeçalho de ajuda do ini.
            w.write("# Identidade do jogador no multiplayer LAN do RE5.\n"
                    + "# Tambem editavel no launcher do app (Multiplayer).\n"
                    + "# nome:  o que os outros jogadores veem (ate " + LAN_NAME_MAX + " caracteres, sem '#').\n"
                    + "# pais:  codigo de duas letras da bandeira (BR, PT, US...).\n"
                    + "# hosts: IPs de hosts para procurar direto, separados por virgula (rede sem broadcast).\n"
                    + "# id:    seu codigo unico na rede; nao copie este arquivo para outro aparelho.\n"
                    + "#        Apague a linha para gerar um novo.\n");
            w.write("nome=" + n + "\n");
            w.write("pais=" + c + "\n");
            w.write("hosts=" + h + "\n");
            w.write("id=" + id + "\n");
        } catch (Exception e) {
            // A write failure only shows a toast. The card keeps whatever the file held before.
            Toast.makeText(this, L.t("Erro ao salvar re5_lan.ini: ") + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshLan() {
        LanConfig lan = loadLanConfig();
        // " #123456" is shown only when the id is positive, so a file without an id shows just the
        // name and country.
        rowLanProfile.setText(lan.name + (lan.id > 0 ? " #" + lan.id : "")
                + " · " + lan.country);
        rowLanHosts.setText(lan.hosts.isEmpty() ? L.t("rede local (automático)") : lan.hosts);
        String ips = localIpv4();
        rowLanIp.setText(ips.isEmpty() ? L.t("sem rede") : ips);
    }

    /** IPs IPv4 que o aparelho usa na rede local (o que o outro jogador digita). */
    private static String localIpv4() {
        // Walks every interface that is up and not loopback, skipping names that start with rmnet,
        // ccmni or dummy. It joins each IPv4 address with ", " and leaves IPv6 out. Any exception
        // returns what was collected so far, possibly an empty string.
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                String nm = nif.getName();
                // interfaces de dados móveis não servem à LAN
                if (nm.startsWith("rmnet") || nm.startsWith("ccmni") || nm.startsWith("dummy")) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(a.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    private static boolean validHosts(String hosts) {
        if (hosts.isEmpty()) return true;
        for (String h : hosts.split(",")) {
            if (!h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
            for (String part : h.split("\\.")) {
                if (Integer.parseInt(part) > 255) return false;
            }
        }
        return true;
    }

    private void showLanDialog() {
        // The fields start from the file's current values, and the loaded id is carried through to
        // the save.
        LanConfig lan = loadLanConfig();
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(16), dp(20), dp(16));
        scroll.addView(col);

        col.addView(text(
                L.t("Sua identidade no cooperativo em rede local. Vale na próxima vez que o jogo abrir."),
                12, TEXT_DIM, false));

        col.addView(dialogFieldLabel(L.t("Nome do jogador (até ") + LAN_NAME_MAX + L.t(" letras)")));
        EditText editName = dialogEditText(lan.name);
        // The length filter matches LAN_NAME_MAX, so the field can't hold more than saveLanConfig
        // keeps.
        editName.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(LAN_NAME_MAX)});
        col.addView(editName);

        col.addView(dialogFieldLabel(L.t("País da bandeira (duas letras: BR, PT, US...)")));
        EditText editCountry = dialogEditText(lan.country);
        // The field is limited to two characters and uppercased while typing, the same shape
        // saveLanConfig stores.
        editCountry.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2),
                new InputFilter.AllCaps()});
        col.addView(editCountry);

        col.addView(dialogFieldLabel(L.t("Procurar sessão nestes IPs (opcional)")));
        EditText editHosts = dialogEditText(lan.hosts);
        editHosts.setHint(L.t("Ex.: 192.168.1.100, 192.168.43.1"));
        col.addView(editHosts);
        String ips = localIpv4();
        col.addView(text(L.t("Deixe vazio para achar a sessão sozinho na rede. Use só se a rede bloqueia a busca: ")
                + L.t("o IP do aparelho que cria a sessão. O deste aparelho: ")
                + (ips.isEmpty() ? L.t("sem rede") : ips) + ".",
                12, TEXT_DIM, false));

        AlertDialog dlg = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Multiplayer (LAN)"))
                .setView(scroll)
                .setPositiveButton(L.t("Salvar"), null) // dentro: valida antes de fechar
                .setNegativeButton(L.t("Cancelar"), null)
                .create();
        // Salvar gets its handler after show. A button set through the builder closes the dialog
        // on every tap, but this handler returns early with an error on invalid hosts and
        // dismisses only after saving.
        dlg.setOnShowListener(shown -> dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Applies the same normalisation as saveLanConfig, so validation checks
                    // exactly what will be written.
                    String hosts = editHosts.getText().toString().replace(" ", "").replace(";", ",");
                    if (!validHosts(hosts)) {
                        editHosts.setError(L.t("IPs no formato 192.168.0.10, separados por vírgula"));
                        return;
                    }
                    // Passing the loaded id back keeps the player's id the same across edits.
                    // refreshLan then rereads the file for the card.
                    saveLanConfig(editName.getText().toString(),
                            editCountry.getText().toString(), hosts, lan.id);
                    refreshLan();
                    Toast.makeText(this, L.t("Multiplayer salvo"), Toast.LENGTH_SHORT).show();
                    dlg.dismiss();
                }));
        dlg.show();
    }

    private void chooseLanguage() {
        String[] names = new String[L.NAMES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = i < 2
                    ? L.t(L.NAMES[i]) : L.NAMES[i];
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(L.t("Idioma"))
                .setSingleChoiceItems(names, L.savedIndex(this), (d, which) -> {
                    L.save(this, which);
                    d.dismiss();
                    recreate();
                })
                .show();
    }

    private void openSettings(int tab) {
        // Opens settings on the given tab under REQUEST_SETTINGS, so onActivityResult can honour a
        // request to open the LAN dialog.
        startActivityForResult(SettingsActivity.open(this, tab), REQUEST_SETTINGS);
    }

    /**
     * A square tile with the icon above a bold label. The whole tile is clickable and runs r on a
     * tap.
     */
    private View tile(String icon, String label, Runnable r) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setBackground(flat(SURFACE_2, 14));
        t.setClickable(true);
        t.setForeground(getDrawable(android.R.drawable.list_selector_background));
        TextView iconView = text(icon, 24, TEXT, false);
        iconView.setGravity(Gravity.CENTER);
        t.addView(iconView);
        TextView labelView = text(label, 12, TEXT, true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(0, dp(4), 0, 0);
        t.addView(labelView);
        t.setOnClickListener(v -> r.run());
        return t;
    }

    private TextView dialogFieldLabel(String label) {
        TextView t = text(label, 12, TEXT_DIM, false);
        t.setPadding(0, dp(10), 0, dp(4));
        return t;
    }

    private EditText dialogEditText(String value) {
        EditText e = new EditText(this);
        // A null value shows as an empty field.
        e.setText(value != null ? value : "");
        e.setTextColor(TEXT);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(SURFACE_2);
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), STROKE);
        e.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(4);
        e.setLayoutParams(lp);
        return e;
    }

    private View dialogDivider() {
        // A 1dp STROKE-coloured line with 16dp above and 14dp below.
        View v = new View(this);
        v.setBackgroundColor(STROKE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.setMargins(0, dp(16), 0, dp(14));
        v.setLayoutParams(lp);
        return v;
    }
}
