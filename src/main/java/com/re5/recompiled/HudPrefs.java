package com.re5.recompiled;

import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/** Utilitários do HUD: posição na tela, métricas de CPU/GPU e flags ITEM_*. */
public final class HudPrefs {
    private HudPrefs() {}

    /** Máscara com todos os itens. */
    public static final int DEFAULT_ITEMS = 31;

    public static final int POS_TOP_LEFT = 0, POS_TOP_RIGHT = 1, POS_BOTTOM_LEFT = 2, POS_BOTTOM_RIGHT = 3;
    public static final String[] POS_NAMES = {"Canto superior esquerdo", "Canto superior direito",
            "Canto inferior esquerdo", "Canto inferior direito"};

    /** Alinha o HUD num dos 4 cantos da tela (POS_*) com as folgas {@code mx}/{@code my}
     *  da borda. */
    public static void place(RelativeLayout.LayoutParams lp, int pos, int mx, int my) {
        // A pos outside 0..3 behaves as top-left.
        boolean right = pos == POS_TOP_RIGHT || pos == POS_BOTTOM_RIGHT;
        boolean bottom = pos == POS_BOTTOM_LEFT || pos == POS_BOTTOM_RIGHT;
        // Margins go only on the anchored sides. E.g. top-right with mx=8, my=10 gives left 0, top
        // 50, right 8, bottom 0.
        lp.addRule(right ? RelativeLayout.ALIGN_PARENT_RIGHT
                : RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : RelativeLayout.ALIGN_PARENT_TOP);
        // No canto superior direito o HUD desce mais 4× a folga vertical.
        lp.setMargins(right ? 0 : mx,
                bottom ? 0 : my + (right ? my * 4 : 0),
                right ? mx : 0,
                bottom ? my : 0);
    }

    public static final int ITEM_FPS = 1, ITEM_MS = 2, ITEM_CPU = 4, ITEM_GPU = 8, ITEM_RAM = 16;

    // ------------------------------------------------------------------
    // Sondagem de métricas.
    // ------------------------------------------------------------------

    /** CPU total do processo (utime+stime, em ticks de 1/100 s). -1 se indisponível. */
    public static long processCpuTicks() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = br.readLine();
            if (line == null) return -1L;
            // The command name may contain spaces or ')', so splitting starts after the last ')';
            // +2 skips ") ". f[0] is the state field, so f[11] and f[12] are utime and stime.
            String[] f = line.substring(line.lastIndexOf(')') + 2).trim().split("\\s+");
            // Any parse failure, including a short line, lands in the catch and gives -1.
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Resultado da sondagem de threads do processo. */
    public static final class BusiestThread {
        public float pct = -1f;   // % de uma core da thread mais pesada; -1 = indisponível
        public String name = "";
    }

    /**
     * Varre /proc/self/task/&#42;/stat e acha a thread que mais gastou CPU desde a última
     * chamada. {@code prev} guarda os ticks por tid entre chamadas, é mantido pelo
     * chamador e substituído aqui pela amostra atual; {@code wallDeltaMs} é o tempo real
     * desde a sondagem anterior.
     */
    public static BusiestThread busiestThread(Map<Integer, Long> prev, long wallDeltaMs) {
        BusiestThread r = new BusiestThread();
        Map<Integer, Long> cur = new HashMap<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        // With no task list, pct stays -1 and prev is left untouched.
        if (tasks == null) return r;
        long bestDelta = -1;
        for (File t : tasks) {
            int tid;
            try {
                tid = Integer.parseInt(t.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(new File(t, "stat")))) {
                String line = br.readLine();
                if (line == null) continue;
                int lo = line.indexOf('(');
                int hi = line.lastIndexOf(')');
                if (lo < 0 || hi < lo) continue;
                String[] f = line.substring(hi + 2).trim().split("\\s+");
                long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                cur.put(tid, ticks);
                Long before = prev.get(tid);
                // Threads without a baseline cannot win. On the first call prev only gets seeded,
                // and pct stays -1.
                if (before == null) continue;
                long delta = ticks - before;
                // On a tie the first thread seen keeps the name.
                if (delta > bestDelta) {
                    bestDelta = delta;
                    r.name = line.substring(lo + 1, hi);
                }
            } catch (Exception ignored) {
            }
        }
        // prev is replaced outright, so threads that exited drop out.
        prev.clear();
        prev.putAll(cur);
        if (bestDelta >= 0 && wallDeltaMs > 0)
            r.pct = Math.min(100f, bestDelta * 100f * 10f / wallDeltaMs);
        return r;
    }

    /** % de carga da GPU do SoC; -1 indisponível. Nós lidos:
     *  /sys/kernel/gpu/gpu_busy e /sys/class/kgsl/kgsl-3d0/gpu_busy_percentage. */
    public static int gpuBusy() {
        String line = readFirstLine("/sys/kernel/gpu/gpu_busy");
        // The KGSL node is read only when the first node is missing.
        if (line == null) line = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage");
        if (line == null) return -1;
        try {
            // The '%' is stripped and the first token taken, so "37 %" gives 37.
            return Integer.parseInt(line.replace("%", "").trim().split("\\s+")[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Frequência atual da GPU em MHz; -1 indisponível. O nó do KGSL vem em Hz; o
     *  /sys/kernel/gpu/gpu_clock em kHz ou MHz, decidido pela magnitude. */
    public static int gpuMhz() {
        String line = readFirstLine("/sys/kernel/gpu/gpu_clock");
        if (line == null) {
            line = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpuclk");
            if (line != null) {
                try {
                    // The KGSL value is in Hz. E.g. 585000000 gives 585; the division truncates.
                    return (int) (Long.parseLong(line.trim()) / 1_000_000L); // Hz→MHz
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        if (line == null) return -1;
        try {
            long v = Long.parseLong(line.trim());
            // E.g. 600000 (kHz) gives 600, while 600 is kept as MHz.
            return (int) (v > 10_000L ? v / 1_000L : v); // kHz→MHz (>10 MHz) ou já MHz
        } catch (Exception e) {
            return -1;
        }
    }

    private static String readFirstLine(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // Only the first line is returned. An empty file gives null, the same as an error.
            return br.readLine();
        } catch (Exception e) {
            return null;
        }
    }

}
