package com.re5.recompiled;

import android.content.Context;
import java.io.File;

// SKELETON: replaced by the real class (issue 6).
final class GameConfigIni {
    GameConfigIni(File gameDir) {}
    String get(String section, String key, String def) { return def; }
    void set(String section, String key, String value) {}
    boolean save() { return false; }
    boolean exists() { return false; }
    static String fsrResolution(Context c, float scale) { return "1280x720"; }
}
