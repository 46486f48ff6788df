package com.re5.recompiled;

import android.content.Context;

// SKELETON: replaced by the real class (issue 4).
final class GameSession {
    private GameSession() {}
    static void markStarted(Context c) {}
    static String consumeLaunch(Context c) { return null; }
    static String readRecentLog(String since, int maxLines) { return ""; }
    static String findError(String log) { return null; }
}
