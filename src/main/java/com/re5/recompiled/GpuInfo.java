package com.re5.recompiled;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Família da GPU do aparelho (Adreno, Mali) a partir de ro.hardware.vulkan, de nós
 * de dispositivo em /dev e da identificação do SoC.
 */
final class GpuInfo {

    /**
     * The cache holds "" too, so a failed getprop is not retried within the process.
     */
    private static String halCache;

    private GpuInfo() {}

    /** Fabricante do SoC, modelo do SoC e Build.HARDWARE, em minúsculas. */
    private static String soc() {
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31; below that they count as "".
        String manu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MANUFACTURER != null
                ? Build.SOC_MANUFACTURER : "";
        String model = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null
                ? Build.SOC_MODEL : "";
        String hw = Build.HARDWARE != null ? Build.HARDWARE : "";
        // Parts are joined by spaces, so isAdreno's " sm" only matches a model or hardware name
        // that starts with "sm".
        return (manu + " " + model + " " + hw).toLowerCase(Locale.ROOT);
    }

    /** ro.hardware.vulkan lido via getprop, em cache por processo. "" quando não
     *  der para ler ou quando o valor passar de 32 caracteres. */
    static synchronized String vulkanHal() {
        if (halCache != null) return halCache;
        String out = "";
        try {
            Process p = new ProcessBuilder("getprop", "ro.hardware.vulkan")
                    .redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String s = r.readLine();
                if (s != null) out = s.trim().toLowerCase(Locale.ROOT);
            }
            // The line has already been read. This only stops a process still running after 2 s.
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroy();
        } catch (Exception ignored) {}
        // Values longer than 32 characters are treated as unreadable.
        halCache = out.length() > 32 ? "" : out;
        return halCache;
    }

    /** Adreno: módulo Vulkan ("adreno"), nó do KGSL, ou SoC da Qualcomm. */
    static boolean isAdreno() {
        String hal = vulkanHal();
        // A known HAL decides on its own. The /dev node and SoC checks run only when it is "".
        if (!hal.isEmpty()) return hal.equals("adreno");
        if (new File("/dev/kgsl-3d0").exists()) return true;
        String s = soc();
        return s.contains("qti") || s.contains("qualcomm") || s.contains("qcom")
                || s.contains(" sm") || s.contains(" sdm") || s.contains(" qcs");
    }

    /** Mali: módulo Vulkan ("mali"), nó /dev/mali0 ou /dev/mali, ou SoC Tensor/Google,
     *  desde que não seja Adreno. */
    static boolean isMali() {
        String hal = vulkanHal();
        if (!hal.isEmpty()) return hal.equals("mali");
        // Adreno takes precedence over Mali device nodes and SoC names.
        if (isAdreno()) return false;
        if (new File("/dev/mali0").exists() || new File("/dev/mali").exists()) return true;
        String s = soc();
        return s.contains("tensor") || s.contains("google");
    }

    static String describe() {
        // "?" when neither family is detected.
        String gpu = isAdreno() ? "Adreno" : isMali() ? "Mali" : "?";
        String hal = vulkanHal();
        return gpu + " (ro.hardware.vulkan=" + (hal.isEmpty() ? "-" : hal)
                + ", " + soc().trim() + ")";
    }
}
