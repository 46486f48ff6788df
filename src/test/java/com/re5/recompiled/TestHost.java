package com.re5.recompiled;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** What the device gives the app and Robolectric leaves out, and the tests' view look-ups. */
final class TestHost {
    private TestHost() {
    }

    /** A primary storage volume and a Vulkan 1.1 feature, as on a phone. */
    static void prepare() {
        ShadowEnvironment.addExternalDir("emulated");
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x00401000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemAvailableFeature(vulkan);
    }

    /**
     * The unrar stand-in (stubs/bin/unrar) where ArchiveExtractor looks first: an executable
     * libunrar.so in the app's nativeLibraryDir, here a new temp folder.
     */
    static void installUnrar() throws IOException {
        File dir = Files.createTempDirectory("native-libs").toFile();
        File bin = new File(dir, "libunrar.so");
        Files.copy(new File("stubs/bin/unrar").toPath(), bin.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        bin.setExecutable(true);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                dir.getAbsolutePath();
    }

    /** A RAR of everything below src, written by ../shared/make_rar.py. */
    static File rar(File out, File src) throws Exception {
        out.getParentFile().mkdirs();
        Process p = new ProcessBuilder("python3", "../shared/make_rar.py",
                out.getAbsolutePath(), src.getAbsolutePath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("make_rar.py failed");
        return out;
    }

    /** The first TextView under root whose text is exactly text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Runs the main looper until done holds (background workers post their results there). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The smallest ARM64 shared object DriverPackage takes: one PT_LOAD, a PT_DYNAMIC
     *  with DT_STRTAB/DT_STRSZ, and "HMI" in the dynamic string table. */
    static byte[] driverElf() {
        ByteBuffer b = ByteBuffer.allocate(229).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0x7F, 'E', 'L', 'F', 2, 1, 1});
        b.putShort(16, (short) 3).putShort(18, (short) 183).putLong(32, 64)
                .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        b.putInt(64, 1).putLong(64 + 8, 0).putLong(64 + 16, 0).putLong(64 + 32, 229); // PT_LOAD
        b.putInt(120, 2).putLong(120 + 8, 176).putLong(120 + 16, 176).putLong(120 + 32, 48); // PT_DYNAMIC
        b.putLong(176, 5).putLong(184, 224).putLong(192, 10).putLong(200, 5); // STRTAB, STRSZ
        b.position(224);
        b.put(new byte[]{0, 'H', 'M', 'I', 0});
        return b.array();
    }
}
