/*
 * Keeps an on-device catalog of Vulkan driver packages, where each visible subfolder of
 * files/gpu_drivers that passes DriverPackage.validateDir becomes a DriverInfo. importZip unpacks
 * a zip into a hidden staging folder, validates it, moves it to a unique id folder and makes it
 * read-only. Small text files in the app files folder hold the last launch status (key=value
 * lines), a pending id marker and a blocked-id list. Launch code is expected to call beginLaunch
 * with the driver id and endLaunch once the launch has come back; at the next start,
 * blockIfPreviousCrashed turns a leftover pending id into a blocked entry.
 */
package com.re5.recompiled;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Catálogo local de drivers Vulkan alternativos para o AdrenoTools. */
public final class GpuDriverManager {
    /**
     * Each subfolder of this root is one installed driver, and the folder name is its id.
     */
    private static final String DIR_NAME = "gpu_drivers";
    static final String PREF_ID = "gfx_driver_id";
    private static final String STATUS_FILE = "gpu_driver_status.txt";
    static final long STABLE_AFTER_MS = 25_000L;
    // O "pending" guarda (com fsync) o id do driver entregue à partida; se ele
    // ainda existir no arranque seguinte sem endLaunch(), a partida anterior não
    // voltou e o driver é bloqueado. O "blocked" lista os ids em quarentena.
    private static final String PENDING_FILE = "gpu_driver_pending.txt";
    /**
     * One id per line, read back as a set.
     */
    private static final String BLOCKED_FILE = "gpu_driver_blocked.txt";

    private GpuDriverManager() {}

    /** Raiz interna onde cada subpasta é um driver. */
    public static File driversRoot(Context ctx) {
        return new File(ctx.getFilesDir(), DIR_NAME);
    }

    public static boolean supportedOnThisDevice() {
        return true;
    }

    /**
     * Returns an empty list when the root folder cannot be listed, for example before the first
     * import. Plain files and names starting with a dot are skipped, which also hides in-progress
     * ".importing_" staging folders. Folders that fail validation are dropped silently.
     */
    public static List<DriverInfo> list(Context ctx) {
        File root = driversRoot(ctx);
        File[] children = root.listFiles();
        if (children == null) return Collections.emptyList();
        List<DriverInfo> out = new ArrayList<>();
        for (File child : children) {
            if (!child.isDirectory() || child.getName().startsWith(".")) continue;
            DriverInfo info = readDriverDir(child.getName(), child);
            if (info != null) out.add(info);
        }
        // Orders by display name, ignoring case. Collections.sort is stable, so equal names keep
        // the listing order.
        Collections.sort(out, new Comparator<DriverInfo>() {
            @Override
            public int compare(DriverInfo a, DriverInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return out;
    }

    /**
     * The id must be a single safe path segment so it cannot point outside the drivers root. The
     * package is validated again on every call, so a folder that no longer passes returns null.
     */
    public static DriverInfo getSelected(Context ctx, String id) {
        if (!DriverPackage.isSafeSingleSegment(id)) return null;
        File dir = new File(driversRoot(ctx), id);
        if (!dir.isDirectory()) return null;
        return readDriverDir(id, dir);
    }

    /**
     * Returns false for an unsafe id or a folder that does not exist. Otherwise the id leaves
     * quarantine before deletion, so no blocked entry outlives the folder, even if the recursive
     * delete then fails.
     */
    public static boolean delete(Context ctx, String id) {
        if (!DriverPackage.isSafeSingleSegment(id)) return false;
        File dir = new File(driversRoot(ctx), id);
        if (!dir.exists()) return false;
        // Tira da quarentena também.
        unblock(ctx, id);
        return DriverPackage.deleteRecursive(dir);
    }

    /**
     * Validates against the running SDK level. An IOException turns into null, which is how list
     * and getSelected skip broken packages.
     */
    private static DriverInfo readDriverDir(String id, File dir) {
        try {
            DriverPackage.Meta meta = DriverPackage.validateDir(dir, Build.VERSION.SDK_INT);
            return new DriverInfo(id, meta, dir);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Wraps package rejections in a plain IOException whose message comes from describe(). The
     * original exception is kept as the cause.
     */
    public static DriverInfo importZip(Context ctx, Uri uri) throws IOException {
        try {
            return importZipImpl(ctx, uri);
        } catch (DriverPackage.PackageException e) {
            throw new IOException(describe(e), e);
        }
    }

    private static DriverInfo importZipImpl(Context ctx, Uri uri) throws IOException {
        if (uri == null) throw new IOException(L.t("Arquivo inválido."));
        File root = driversRoot(ctx);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException(L.t("Não foi possível criar a pasta de drivers."));
        }

        // The leading dot keeps list() from showing the half-extracted package. The timestamp
        // separates imports made at different milliseconds.
        File stage = new File(root, ".importing_" + System.currentTimeMillis());
        if (stage.exists()) DriverPackage.deleteRecursive(stage);
        if (!stage.mkdirs()) {
            throw new IOException(L.t("Não foi possível preparar a extração do driver."));
        }

        DriverInfo installed;
        try {
            // ContentResolver may return a null stream, which is reported as an unreadable
            // selection instead of causing a NullPointerException.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(L.t("Não foi possível abrir o arquivo selecionado."));
                DriverPackage.extractZip(in, stage);
            }
            // The folder that is validated and installed is the one findPackageRoot returns inside
            // the stage, not necessarily the stage itself.
            File pkg = DriverPackage.findPackageRoot(stage);
            DriverPackage.Meta meta = DriverPackage.validateDir(pkg, Build.VERSION.SDK_INT);
            // The id is based on meta.name, or on libraryName when the name is empty. uniqueId
            // picks a name under root for the new folder.
            String id = DriverPackage.uniqueId(root, meta.name.isEmpty() ? meta.libraryName : meta.name);
            File dest = new File(root, id);
            // The move happens before makeReadOnly, so only the final location is locked.
            DriverPackage.moveDir(pkg, dest);
            // Deixa a pasta instalada do driver somente leitura.
            DriverPackage.makeReadOnly(dest);
            // The package is read back from its final location. If it no longer validates, the
            // installed folder is removed and the import fails, so list() never shows it.
            installed = readDriverDir(id, dest);
            if (installed == null) {
                DriverPackage.deleteRecursive(dest);
                throw new IOException(L.t("Falha ao validar o driver após a extração."));
            }
        } finally {
            // Runs on success and on failure, removing whatever the move left behind in the stage.
            if (stage.exists()) DriverPackage.deleteRecursive(stage);
        }
        return installed;
    }

    /** Mensagem curta e leiga para cada motivo de recusa do pacote. */
    static String describe(DriverPackage.PackageException e) {
        // A null arg becomes "", so messages never end in "null".
        String a = e.arg == null ? "" : e.arg;
        switch (e.err) {
            case ZIP_UNREADABLE: return L.t("Não consegui ler o arquivo .zip.");
            case ZIP_TOO_MANY_ENTRIES: return L.t("O .zip tem arquivos demais para ser um driver.");
            case ZIP_TOO_BIG: return L.t("O .zip é grande demais (limite de 128 MB descompactado).");
            case ZIP_BAD_PATH: return L.t("O .zip tem um caminho inválido (fora da pasta do driver): ") + a;
            case ZIP_IO: return L.t("Erro ao gravar os arquivos do driver (sem espaço?): ") + a;
            case META_MISSING: return L.t("meta.json não encontrado no pacote de driver (.zip).");
            case META_AMBIGUOUS: return L.t("O .zip tem mais de um meta.json: não sei qual é o driver.");
            case META_TOO_BIG: return L.t("meta.json muito grande.");
            case META_INVALID: return L.t("meta.json inválido no pacote de driver.");
            case SCHEMA_UNSUPPORTED: return L.t("Formato de pacote não suportado (schemaVersion ") + a + ").";
            case LIB_NAME_INVALID: return L.t("meta.json sem libraryName .so válido.");
            case MIN_API: return L.t("Este driver exige Android API ") + a + "+.";
            case LIB_MISSING: return L.t("Biblioteca do driver não encontrada no ZIP: ") + a;
            case ELF_NOT_ELF: return L.t("A biblioteca não é um arquivo .so válido: ") + a;
            case ELF_NOT_ARM64: return L.t("A biblioteca não é ARM64 de 64 bits (o app só roda drivers arm64-v8a): ") + a;
            case ELF_NOT_SO: return L.t("A biblioteca não é uma biblioteca compartilhada (.so): ") + a;
            case ELF_NO_HMI: return L.t("A biblioteca não é um driver Vulkan de Android (falta o módulo HAL 'HMI'). Pacotes de ICD (Winlator, Linux) não servem: use um pacote do AdrenoTools: ") + a;
            default: return e.getMessage();
        }
    }

    // ====================================================================
    // Status da última partida (de onde veio a GPU).
    // Curto, key=value por linhas.
    // ====================================================================

    public static final class LoadStatus {
        /**
         * When built by parseStatus, this field and the four below are never null; missing keys
         * stay "".
         */
        public final String state;   // "custom" | "fallback" | "loading"
        public final String reason;  // motivo quando fallback
        public final String driver;  // nome do driver
        public final String device;  // deviceName, quando custom
        public final String api;     // apiVersion string, quando custom
        LoadStatus(String state, String reason, String driver, String device, String api) {
            this.state = state; this.reason = reason; this.driver = driver;
            this.device = device; this.api = api;
        }
    }

    public static File statusFile(Context ctx) {
        return new File(ctx.getFilesDir(), STATUS_FILE);
    }

    /** Apaga o status gravado e o temporário dele. */
    public static void clearStatus(Context ctx) {
        // Both return values are ignored, so a missing file is not an error.
        statusFile(ctx).delete();
        new File(ctx.getFilesDir(), STATUS_FILE + ".tmp").delete();
    }

    /**
     * Returns null when the file is absent, larger than 16 KiB, unreadable or has no state line.
     */
    public static LoadStatus readStatus(Context ctx) {
        return parseStatus(readSmall(statusFile(ctx)));
    }

    /** key=value por linhas; null sem "state". */
    static LoadStatus parseStatus(String text) {
        if (text == null || text.isEmpty()) return null;
        String state = "", reason = "", driver = "", device = "", api = "";
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "state": state = value; break;
                case "reason": reason = value; break;
                case "driver": driver = value; break;
                case "device": device = value; break;
                case "api": api = value; break;
                default: break;
            }
        }
        if (state.isEmpty()) return null;
        return new LoadStatus(state, reason, driver, device, api);
    }

    /** Traduz o código curto do fallback numa frase legível. */
    static String describeReason(String r) {
        switch (r == null ? "" : r) {
            case "env_invalid":   return L.t("as configurações do driver estavam incompletas");
            case "hooks_missing": return L.t("faltam os ganchos do AdrenoTools no app");
            case "driver_missing":return L.t("o arquivo do driver não foi encontrado");
            case "open_failed":   return L.t("o Android recusou abrir o driver (pode ser incompatível com este aparelho)");
            case "no_gipa":       return L.t("o carregador Vulkan não respondeu");
            case "not_mapped":    return L.t("o Android usou o driver do sistema no lugar dele");
            case "probe_failed":  return L.t("o driver não conseguiu criar uma instância Vulkan");
            case "no_device":     return L.t("o driver não achou a GPU");
            case "api_too_old":   return L.t("o driver só tem Vulkan 1.0 (o jogo precisa do 1.1)");
            case "no_adrenotools":return L.t("este build do app não inclui o AdrenoTools");
            default: return (r == null || r.isEmpty()) ? L.t("motivo desconhecido") : r;
        }
    }

    /** Frase pronta pra mostrar na UI, ou null se não há o que mostrar. */
    public static String describeStatus(LoadStatus s) {
        // Example: state "custom" with device "X" and api "1.3" gives the custom-driver sentence
        // followed by " — X (Vulkan 1.3)". Empty device or api parts are left out, and any state
        // other than the three known ones yields null.
        if (s == null) return null;
        switch (s.state) {
            case "custom":
                return L.t("Última partida: driver customizado em uso")
                        + (s.device.isEmpty() ? "" : " — " + s.device)
                        + (s.api.isEmpty() ? "" : " (Vulkan " + s.api + ")");
            case "fallback":
                return L.t("Última partida: usou o driver do sistema, porque ")
                        + describeReason(s.reason) + ".";
            case "loading":
                return L.t("Última partida: o jogo fechou enquanto carregava o driver.");
            default:
                return null;
        }
    }

    // ====================================================================
    // Quarentena do driver: ids cuja partida não voltou.
    // ====================================================================

    private static File pendingFile(Context ctx) {
        return new File(ctx.getFilesDir(), PENDING_FILE);
    }

    private static File blockedFile(Context ctx) {
        return new File(ctx.getFilesDir(), BLOCKED_FILE);
    }

    /**
     * Se ficou um "pending" sem endLaunch(), põe o id em quarentena e o devolve.
     * null = nada a acusar. Sempre consome o "pending".
     */
    public static String blockIfPreviousCrashed(Context ctx) {
        String suspect = readSmall(pendingFile(ctx));
        if (suspect == null) return null;
        suspect = suspect.trim();
        pendingFile(ctx).delete(); // desarma antes de acusar
        if (!DriverPackage.isSafeSingleSegment(suspect)) return null;
        Set<String> bl = readBlocked(ctx);
        bl.add(suspect);
        writeBlocked(ctx, bl);
        return suspect;
    }

    /** Marca o driver em uso na partida; endLaunch() desfaz. */
    public static void beginLaunch(Context ctx, String driverId) {
        writeSmall(pendingFile(ctx), driverId);
    }

    public static void endLaunch(Context ctx) {
        pendingFile(ctx).delete();
    }

    /**
     * Reads the blocked file on every call.
     */
    public static boolean isBlocked(Context ctx, String driverId) {
        return readBlocked(ctx).contains(driverId);
    }

    /**
     * The file is rewritten only when the id was actually present. An emptied set deletes the
     * file.
     */
    public static void unblock(Context ctx, String driverId) {
        Set<String> bl = readBlocked(ctx);
        if (bl.remove(driverId)) writeBlocked(ctx, bl);
    }

    /**
     * Lines are trimmed, blank lines are ignored and duplicates collapse. A missing or oversized
     * file reads as an empty set.
     */
    private static Set<String> readBlocked(Context ctx) {
        Set<String> out = new HashSet<>();
        String t = readSmall(blockedFile(ctx));
        if (t == null) return out;
        for (String line : t.split("\n")) {
            line = line.trim();
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    /**
     * The file is deleted rather than left empty. Ids are written in HashSet iteration order, one
     * per line.
     */
    private static void writeBlocked(Context ctx, Set<String> ids) {
        if (ids.isEmpty()) {
            blockedFile(ctx).delete();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) sb.append(id).append('\n');
        writeSmall(blockedFile(ctx), sb.toString());
    }

    /**
     * Files over 16 KiB, or anything that is not a regular file, read as null. The buffer is sized
     * from the length at the check, and reading stops at EOF, so a file that shrank is decoded
     * only up to the bytes actually read.
     */
    private static String readSmall(File f) {
        if (!f.isFile() || f.length() > 16 * 1024) return null;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // Grava e força o conteúdo no disco (fsync).
    private static void writeSmall(File f, String text) {
        // Truncates and overwrites the whole file, then syncs the descriptor. Any IOException is
        // ignored, so callers cannot tell whether the write happened.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies the validated metadata together with the folder id and its location.
     */
    public static final class DriverInfo {
        public final String id;
        public final String name;
        public final String driverVersion;
        public final String author;
        public final String description;
        public final String vendor;
        public final String libraryName;
        public final int minApi;
        public final File dir;

        DriverInfo(String id, DriverPackage.Meta meta, File dir) {
            this.id = id;
            this.name = meta.name;
            this.driverVersion = meta.driverVersion;
            this.author = meta.author;
            this.description = meta.description;
            this.vendor = meta.vendor;
            this.libraryName = meta.libraryName;
            this.minApi = meta.minApi;
            this.dir = dir;
        }

        /**
         * Example: name "X" with driverVersion "1.2" gives "X (1.2)". A null or empty version
         * gives just the name.
         */
        public String displayLabel() {
            return driverVersion == null || driverVersion.isEmpty()
                    ? name
                    : name + " (" + driverVersion + ")";
        }

        /**
         * True quando nome, vendor, nome da lib ou descrição indicam um driver
         * para GPU Adreno (Qualcomm).
         */
        public boolean forAdreno() {
            // All four fields are joined into one lowercase string with Locale.ROOT. The (?s) flag
            // lets the regex span line breaks in descriptions; it matches "vulkan.ad" followed by
            // at least one digit.
            String hay = (name + " " + vendor + " " + libraryName + " " + description)
                    .toLowerCase(Locale.ROOT);
            return hay.contains("turnip")
                    || hay.contains("adreno")
                    || hay.contains("freedreno")
                    || hay.contains("qualcomm")
                    || hay.matches("(?s).*vulkan\\.ad\\d+.*");
        }

        /**
         * Motivo para NÃO usar este driver na GPU atual, ou null se pode usar:
         * driver Adreno num aparelho sem GPU Adreno.
         */
        public String incompatibleReason() {
            // Non-null only in this one case. The device check goes through GpuInfo, which caches
            // the Vulkan HAL property for the whole process.
            if (forAdreno() && !GpuInfo.isAdreno()) {
                return L.t("Este driver é para GPU Adreno (Qualcomm) e este aparelho não tem uma: ele não acharia a GPU e o jogo fecharia ao iniciar. ")
                        + L.t("Em GPU Mali use o driver do sistema.");
            }
            return null;
        }

        /** Caminho da pasta do driver, terminando em "/". */
        public String driverPathWithSlash() {
            // The trailing slash is added only when it is missing, so a path is never given two.
            String p = dir.getAbsolutePath();
            return p.endsWith("/") ? p : p + "/";
        }

        /** Subpasta {@code redirect/} do driver, ou null se o pacote não tiver uma. */
        public String redirectDirOrNull() {
            // Returned as an absolute path without a trailing slash, unlike driverPathWithSlash.
            File r = new File(dir, "redirect");
            return r.isDirectory() ? r.getAbsolutePath() : null;
        }
    }
}
