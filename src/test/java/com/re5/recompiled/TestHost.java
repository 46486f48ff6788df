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
}
