/*
 * Turns a driver package into a validated directory on disk. extractZip unpacks a ZIP stream into
 * a staging directory under limits on entry count, decompressed bytes and path confinement.
 * findPackageRoot then locates the single directory holding meta.json. validateDir parses that
 * meta and checks that the named library is a 64-bit little-endian AArch64 shared object whose
 * dynamic string table holds an exact "HMI" entry. Failures surface as PackageException with an
 * Err code and optional detail, and static storage helpers derive ids and move, copy, delete or
 * lock down directory trees.
 */
package com.re5.recompiled;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package validation, ZIP extraction, and ELF inspection — pure Java,
 * no Android framework.
 */
final class DriverPackage {

    // ---- limits -----------------------------------------------------------
    static final int MAX_ENTRIES = 1024;
    /**
     * Cap on the sum of decompressed bytes across all entries of one extraction, counted as bytes
     * are actually read.
     */
    static final long MAX_UNCOMPRESSED_BYTES = 128L * 1024 * 1024;
    /**
     * Compared against the file length before meta.json is read at all.
     */
    static final int MAX_META_BYTES = 1024 * 1024;

    /**
     * Used with matches(), so the whole string must fit; with no slash or backslash allowed, a
     * passing name stays a single path segment inside the package directory.
     */
    private static final Pattern LIB_NAME = Pattern.compile("[A-Za-z0-9_.+-]+\\.so");

    private DriverPackage() {
    }

    // ---- meta -------------------------------------------------------------

    static final class Meta {
        final int schemaVersion;
        final String name;
        final String vendor;
        final String driverVersion;
        final String packageVersion;
        final String author;
        final String description;
        final int minApi;
        final String libraryName;

        Meta(int schemaVersion, String name, String vendor, String driverVersion,
             String packageVersion, String author, String description,
             int minApi, String libraryName) {
            this.schemaVersion = schemaVersion;
            this.name = name;
            this.vendor = vendor;
            this.driverVersion = driverVersion;
            this.packageVersion = packageVersion;
            this.author = author;
            this.description = description;
            this.minApi = minApi;
            this.libraryName = libraryName;
        }
    }

    /**
     * Structured package failure. Carries an Err instead of a pre-formatted
     * message; arg is the interpolated detail (names, limits) and may be null.
     */
    static final class PackageException extends IOException {
        final Err err;
        final String arg;

        PackageException(Err err, String arg) {
            // Message is the enum name plus ": arg" when arg is present, e.g. "LIB_MISSING:
            // libfoo.so".
            super(err + (arg == null ? "" : ": " + arg)); // stable, language-neutral toString
            this.err = err;
            this.arg = arg;
        }
    }

    enum Err {
        ZIP_UNREADABLE, ZIP_TOO_MANY_ENTRIES, ZIP_TOO_BIG, ZIP_BAD_PATH, ZIP_IO,
        META_MISSING, META_AMBIGUOUS, META_TOO_BIG, META_INVALID,
        SCHEMA_UNSUPPORTED, LIB_NAME_INVALID, MIN_API,
        LIB_MISSING, ELF_NOT_ELF, ELF_NOT_ARM64, ELF_NOT_SO, ELF_NO_HMI
    }

    /** Safe .so file name: no path components, portable charset, bounded length. */
    static boolean isSafeLibraryName(String s) {
        // The leading-dot rule rejects hidden names such as ".x.so".
        return s != null && s.length() <= 120 && !s.startsWith(".")
                && LIB_NAME.matcher(s).matches();
    }

    /**
     * Replaces control characters and DEL with spaces, stops after max characters, then trims, so
     * the result can be shorter than max; e.g. clean("a\tb  ", 10) gives "a b".
     */
    static String clean(String s, int max) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char c = s.charAt(i);
            sb.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return sb.toString().trim();
    }

    /** Parses + validates meta.json against the given API level. */
    static Meta parseMeta(String json, int sdkInt) throws PackageException {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new PackageException(Err.META_INVALID, null);
        }
        // A meta file without schemaVersion is treated as version 1; any other value is rejected.
        int schema = o.optInt("schemaVersion", 1);
        if (schema != 1) {
            throw new PackageException(Err.SCHEMA_UNSUPPORTED, String.valueOf(schema));
        }
        // The raw trimmed value is checked, not a cleaned one, so embedded control characters fail
        // the check; only the error detail is cleaned and cut to 60 characters.
        String lib = o.optString("libraryName", "").trim();
        if (!isSafeLibraryName(lib)) {
            throw new PackageException(Err.LIB_NAME_INVALID, clean(lib, 60));
        }
        // Absent minApi becomes 0 and passes on any level; minApi equal to sdkInt passes.
        int minApi = o.optInt("minApi", 0);
        if (minApi > sdkInt) {
            throw new PackageException(Err.MIN_API, String.valueOf(minApi));
        }
        // Display name falls back to the library file name when it is blank after cleaning.
        String name = clean(o.optString("name", ""), 120);
        if (name.isEmpty()) {
            name = lib;
        }
        return new Meta(schema, name,
                clean(o.optString("vendor", ""), 40),
                clean(o.optString("driverVersion", ""), 64),
                clean(o.optString("packageVersion", ""), 64),
                clean(o.optString("author", ""), 80),
                clean(o.optString("description", ""), 400),
                minApi, lib);
    }

    // ---- ELF inspection ---------------------------------------------------

    static final class ElfInfo {
        /**
         * Stays empty when the library has no DT_SONAME entry.
         */
        String soname = "";
        final List<String> needed = new ArrayList<>();
        boolean hasHmi;
    }

    /**
     * Inspects an ARM64 ET_DYN ELF: SONAME / DT_NEEDED via PT_DYNAMIC and the
     * dynamic string table, "HMI" presence in that table, and the
     * architecture. Conservative: anything structurally suspect throws.
     */
    static ElfInfo readElf(File f) throws PackageException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // 64 bytes is the size of the ELF64 file header, which holds every field read below.
            final int headerSize = 64;
            if (raf.length() < headerSize) {
                throw new PackageException(Err.ELF_NOT_ELF, f.getName());
            }
            byte[] eh = new byte[headerSize];
            raf.readFully(eh);
            if (eh[0] != 0x7F || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F') {
                throw new PackageException(Err.ELF_NOT_ELF, f.getName());
            }
            ByteBuffer b = ByteBuffer.wrap(eh).order(ByteOrder.LITTLE_ENDIAN);
            // e_ident bytes 4 and 5 give class and byte order; e_machine sits at offset 18.
            if (eh[4] != 2 /*ELFCLASS64*/ || eh[5] != 1 /*LE*/
                    || (b.getShort(18) & 0xFFFF) != 183 /*EM_AARCH64*/) {
                throw new PackageException(Err.ELF_NOT_ARM64, f.getName());
            }
            // e_type at offset 16; executables and relocatable objects are rejected here.
            int type = b.getShort(16) & 0xFFFF;
            if (type != 3 /*ET_DYN*/) {
                throw new PackageException(Err.ELF_NOT_SO, f.getName());
            }
            // e_phoff, e_phentsize and e_phnum sit at offsets 32, 54 and 56 of the header.
            long phoff = b.getLong(32);
            int phentsize = b.getShort(54) & 0xFFFF;
            int phnum = b.getShort(56) & 0xFFFF;
            // An entry size of at least 56 keeps the reads at offsets up to 40 inside each entry;
            // e.g. phoff 64, phentsize 56, phnum 8 needs 64 + 448 = 512 bytes of file. These
            // structural failures report ELF_NO_HMI.
            if (phentsize < 56 || phnum == 0 || phnum > 256 || phoff <= 0
                    || phoff + (long) phentsize * phnum > raf.length()) {
                throw new PackageException(Err.ELF_NO_HMI, f.getName());
            }
            byte[] ph = new byte[phentsize * phnum];
            raf.seek(phoff);
            raf.readFully(ph);
            ByteBuffer p = ByteBuffer.wrap(ph).order(ByteOrder.LITTLE_ENDIAN);

            long dynOff = -1, dynSize = 0;
            List<long[]> loads = new ArrayList<>(); // {vaddr, fileOff, filesz}
            // Reads p_type, p_offset, p_vaddr and p_filesz at offsets 0, 8, 16 and 32; if several
            // PT_DYNAMIC entries appear, the last one wins.
            for (int i = 0; i < phnum; i++) {
                int o = i * phentsize;
                int pt = p.getInt(o);
                long fileOff = p.getLong(o + 8);
                long vaddr = p.getLong(o + 16);
                long filesz = p.getLong(o + 32);
                if (pt == 1 /*PT_LOAD*/) {
                    loads.add(new long[]{vaddr, fileOff, filesz});
                } else if (pt == 2 /*PT_DYNAMIC*/) {
                    dynOff = fileOff;
                    dynSize = filesz;
                }
            }
            // 16 bytes is one Elf64_Dyn entry; the upper cap keeps the int cast below in range.
            if (dynOff <= 0 || dynSize < 16 || dynSize > MAX_DYNAMIC_BYTES
                    || dynOff + dynSize > raf.length()) {
                throw new PackageException(Err.ELF_NO_HMI, f.getName());
            }
            byte[] dyn = new byte[(int) dynSize];
            raf.seek(dynOff);
            raf.readFully(dyn);
            ByteBuffer d = ByteBuffer.wrap(dyn).order(ByteOrder.LITTLE_ENDIAN);

            long strtabV = 0, strsz = 0, sonameOff = -1;
            List<Long> neededOffs = new ArrayList<>();
            // Each entry is an 8-byte tag then an 8-byte value; scanning stops at DT_NULL or the
            // buffer end, ignoring a trailing partial entry. Every DT_NEEDED is kept in order,
            // while a repeated STRTAB, STRSZ or SONAME tag overwrites the earlier value.
            for (int pos = 0; pos + 16 <= dyn.length; pos += 16) {
                long tag = d.getLong(pos);
                long val = d.getLong(pos + 8);
                if (tag == 0 /*DT_NULL*/) {
                    break;
                }
                if (tag == 1 /*DT_NEEDED*/) {
                    neededOffs.add(val);
                } else if (tag == 5 /*DT_STRTAB*/) {
                    strtabV = val;
                } else if (tag == 10 /*DT_STRSZ*/) {
                    strsz = val;
                } else if (tag == 14 /*DT_SONAME*/) {
                    sonameOff = val;
                }
            }
            // DT_STRTAB is a vaddr; map it back to a file offset via PT_LOAD.
            long strtabFileOff = -1;
            // Uses the first PT_LOAD whose range [vaddr, vaddr + filesz) contains the address;
            // e.g. vaddr 0x10000, offset 0x0, filesz 0x5000 maps 0x10400 to file offset 0x400.
            for (long[] ld : loads) {
                if (strtabV >= ld[0] && strtabV < ld[0] + ld[2]) {
                    strtabFileOff = ld[1] + (strtabV - ld[0]);
                    break;
                }
            }
            // strtabV 0 means no DT_STRTAB, and strtabFileOff -1 means no PT_LOAD covered it; the
            // size cap keeps the int cast below in range.
            if (strtabV == 0 || strsz <= 0 || strsz > MAX_STRTAB_BYTES
                    || strtabFileOff < 0 || strtabFileOff + strsz > raf.length()) {
                throw new PackageException(Err.ELF_NO_HMI, f.getName());
            }
            byte[] st = new byte[(int) strsz];
            raf.seek(strtabFileOff);
            raf.readFully(st);

            ElfInfo info = new ElfInfo();
            if (sonameOff >= 0) {
                info.soname = cstr(st, sonameOff);
            }
            // Offsets outside the table or pointing at a NUL give empty strings, which are
            // dropped.
            for (long no : neededOffs) {
                String s = cstr(st, no);
                if (!s.isEmpty()) {
                    info.needed.add(s);
                }
            }
            // An exact "HMI" entry in the dynamic string table marks a driver.
            int start = 0;
            // Splits the table at NUL bytes, treating the buffer end as a terminator too, and
            // matches only a segment of exactly the three bytes H, M, I, so a longer string such
            // as "fooHMI" does not count.
            for (int i = 0; i <= st.length; i++) {
                if (i == st.length || st[i] == 0) {
                    if (i - start == 3 && st[start] == 'H' && st[start + 1] == 'M'
                            && st[start + 2] == 'I') {
                        info.hasHmi = true;
                        break;
                    }
                    start = i + 1;
                }
            }
            return info;
        } catch (PackageException e) {
            throw e;
        } catch (IOException e) {
            throw new PackageException(Err.ELF_NOT_ELF, f.getName());
        }
    }

    private static final int MAX_DYNAMIC_BYTES = 256 * 1024;
    private static final int MAX_STRTAB_BYTES = 16 * 1024 * 1024;

    /**
     * Reads a NUL-terminated string starting at off, or up to the array end if no NUL follows; an
     * offset outside the array yields "". Decoding is US-ASCII, so high bytes become replacement
     * characters.
     */
    private static String cstr(byte[] b, long off) {
        if (off < 0 || off >= b.length) {
            return "";
        }
        int e = (int) off;
        while (e < b.length && b[e] != 0) {
            e++;
        }
        return new String(b, (int) off, e - (int) off, StandardCharsets.US_ASCII);
    }

    /** Convenience: readElf + require the HMI marker, throwing a structured error. */
    static ElfInfo requireDriverElf(File f) throws PackageException {
        // readElf already enforces architecture and file type; this adds the HMI requirement.
        ElfInfo info = readElf(f);
        if (!info.hasHmi) {
            throw new PackageException(Err.ELF_NO_HMI, f.getName());
        }
        return info;
    }

    // ---- ZIP extraction ---------------------------------------------------

    /**
     * Extracts zip into stage with all safety gates (entry count, total
     * size, path confinement). Strips nothing. Throws structured exceptions
     * on the first violation.
     */
    static void extractZip(InputStream in, File stage) throws IOException {
        // The prefix ends with a separator so a sibling such as /data/stage2 does not pass as
        // being under /data/stage; e.g. entry "../stage2/x" resolves to /data/stage2/x and is
        // rejected.
        String stageCanon = stage.getCanonicalPath();
        String prefix = stageCanon.endsWith(File.separator) ? stageCanon
                : stageCanon + File.separator;
        long total = 0;
        int entries = 0;
        byte[] buf = new byte[32 * 1024];
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Counted before the __MACOSX filter, so skipped entries still count toward the
                // limit and toward the empty-archive check.
                if (++entries > MAX_ENTRIES) {
                    throw new PackageException(Err.ZIP_TOO_MANY_ENTRIES, null);
                }
                String rawName = e.getName();
                if (rawName == null || rawName.isEmpty()
                        || rawName.replace('\\', '/').startsWith("__MACOSX/")
                        || rawName.replace('\\', '/').equals("__MACOSX")) {
                    continue; // metadata resource-fork trash — ignore entirely
                }
                // Backslashes become slashes so archives built with Windows separators create real
                // subdirectories.
                String name = rawName.replace('\\', '/');
                File out = new File(stage, name);
                String outCanon = out.getCanonicalPath();
                // Equality with the stage itself is allowed, so an entry like "./" that resolves
                // to the stage directory passes.
                if (!outCanon.equals(stageCanon) && !outCanon.startsWith(prefix)) {
                    throw new PackageException(Err.ZIP_BAD_PATH, name);
                }
                // An existing directory is accepted without error.
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new PackageException(Err.ZIP_IO, name);
                    }
                    continue;
                }
                File pdir = out.getParentFile();
                if (pdir != null && !pdir.isDirectory() && !pdir.mkdirs()) {
                    throw new PackageException(Err.ZIP_IO, name);
                }
                // A later entry with the same name overwrites the earlier file, and both count
                // toward the byte total.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        // Track the ACTUAL decompressed bytes, not the declared
                        // entry size, so a forged/lying zip header cannot
                        // under-report its expansion.
                        total += n;
                        if (total > MAX_UNCOMPRESSED_BYTES) {
                            throw new PackageException(Err.ZIP_TOO_BIG, null);
                        }
                        fos.write(buf, 0, n);
                    }
                }
            }
        } catch (ZipException e) {
            throw new PackageException(Err.ZIP_UNREADABLE, null);
        }
        // A stream that is empty or not a ZIP yields no entries from ZipInputStream, so it is
        // reported as unreadable too.
        if (entries == 0) {
            throw new PackageException(Err.ZIP_UNREADABLE, null);
        }
    }

    /**
     * Locates the package root directory under stage: meta.json is searched
     * in stage and up to two levels down, skipping dot directories and
     * __MACOSX. Returns the directory directly containing meta.json. Exactly
     * one meta is expected.
     */
    static File findPackageRoot(File stage) throws PackageException {
        List<File> found = new ArrayList<>();
        // Depth 0 is the stage itself; recursion happens only below depth 2, so meta.json is found
        // in the stage, its children and its grandchildren.
        collectMeta(stage, 0, found);
        if (found.isEmpty()) {
            throw new PackageException(Err.META_MISSING, null);
        }
        if (found.size() > 1) {
            throw new PackageException(Err.META_AMBIGUOUS, null);
        }
        return found.get(0).getParentFile();
    }

    private static void collectMeta(File dir, int depth, List<File> out) {
        // listFiles returns null for non-directories and on I/O errors; such directories are
        // skipped silently.
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File k : kids) {
            String n = k.getName();
            // The dot and __MACOSX exclusions apply only to directories; a meta.json file is
            // collected from any directory that is searched.
            if (k.isFile() && n.equals("meta.json")) {
                out.add(k);
            } else if (k.isDirectory() && depth < 2 && !n.startsWith(".")
                    && !n.equals("__MACOSX")) {
                collectMeta(k, depth + 1, out);
            }
        }
    }

    // ---- text + validation of a prepared directory ------------------------

    static String readUtf8(File f) throws IOException {
        if (f.length() > MAX_META_BYTES) {
            throw new PackageException(Err.META_TOO_BIG, null);
        }
        // Bytes are gathered fully before decoding so multi-byte UTF-8 sequences are not split
        // across buffer reads; malformed bytes become replacement characters.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Validates a prepared package directory (meta.json + library) and
     * returns its parsed meta.
     */
    static Meta validateDir(File dir, int sdkInt) throws IOException {
        // Expects meta.json directly in dir, unlike the depth-limited search in findPackageRoot.
        File metaFile = new File(dir, "meta.json");
        if (!metaFile.isFile()) {
            throw new PackageException(Err.META_MISSING, null);
        }
        Meta meta = parseMeta(readUtf8(metaFile), sdkInt);
        // libraryName has passed isSafeLibraryName, so it names a file directly inside dir.
        File lib = new File(dir, meta.libraryName);
        if (!lib.isFile()) {
            throw new PackageException(Err.LIB_MISSING, meta.libraryName);
        }
        requireDriverElf(lib);
        return meta;
    }

    // ---- storage helpers --------------------------------------------------

    /** Storage-safe id derived from a hint. */
    static String slug(String hint) {
        // Disallowed characters collapse into a single hyphen and are never added at the start;
        // e.g. "My Driver v2!" builds "My-Driver-v2-", which becomes "my-driver-v2".
        StringBuilder sb = new StringBuilder();
        String s = hint == null ? "" : hint;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
                sb.append('-');
            }
        }
        // Strips leading hyphens and dots and trailing hyphens, including ones copied from the
        // hint itself.
        String r = sb.toString().replaceAll("^[-.]+|-+$", "");
        if (r.isEmpty()) {
            r = "driver";
        }
        // Truncates to 48 characters and strips any trailing hyphens that the cut exposes;
        // lowercasing happens last.
        if (r.length() > 48) {
            r = r.substring(0, 48).replaceAll("-+$", "");
        }
        return r.toLowerCase(Locale.ROOT);
    }

    /**
     * Tries base, then base-2, base-3 and so on until no entry of that name exists under root;
     * e.g. with "driver" taken the result is "driver-2".
     */
    static String uniqueId(File root, String hint) {
        String base = slug(hint);
        String cand = base;
        int n = 2;
        while (new File(root, cand).exists() || cand.startsWith(".")) {
            cand = base + "-" + n;
            n++;
        }
        return cand;
    }

    /**
     * True only for a non-empty name with no leading dot, no slash, backslash or NUL, so it cannot
     * climb out of or descend below its parent.
     */
    static boolean isSafeSingleSegment(String s) {
        return s != null && !s.isEmpty() && !s.startsWith(".")
                && s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf('\0') < 0;
    }

    /**
     * Deletes depth-first; the result reflects only whether f itself was removed, and failures on
     * children are not reported.
     */
    static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursive(k);
                }
            }
        }
        return f.delete();
    }

    /**
     * Recurses into anything listFiles can list and marks only regular files; directories
     * themselves keep their permissions.
     */
    static void makeReadOnly(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                makeReadOnly(k);
            }
        } else if (f.isFile()) {
            f.setReadOnly();
        }
    }

    /**
     * renameTo can fail, for example across file systems; the fallback copies the tree and then
     * deletes the source.
     */
    static void moveDir(File from, File to) throws IOException {
        if (from.renameTo(to)) {
            return;
        }
        copyRecursive(from, to);
        deleteRecursive(from);
    }

    /**
     * A directory creation failure is reported with ZIP_IO and the target name; existing
     * destination files are overwritten.
     */
    private static void copyRecursive(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new PackageException(Err.ZIP_IO, dst.getName());
            }
            File[] kids = src.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    copyRecursive(k, new File(dst, k.getName()));
                }
            }
            return;
        }
        byte[] buf = new byte[32 * 1024];
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
