package com.re5.recompiled;

import android.os.VibrationEffect;
import android.os.Vibrator;

/** Vibração de um motor (controle ou celular) numa força de 1 a 255. */
final class Rumble {
    private Rumble() {
    }

    static void play(Vibrator v, int amplitude, long ms) {
        v.vibrate(VibrationEffect.createOneShot(ms, Math.max(1, Math.min(255, amplitude))));
    }
}
