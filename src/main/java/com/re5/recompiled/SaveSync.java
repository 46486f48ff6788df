package com.re5.recompiled;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.util.Collections;
import java.util.List;

// SKELETON: replaced by the real class (issue 6).
final class SaveSync {
    private SaveSync() {}
    static List<File> roots(Context c) { return Collections.emptyList(); }
    static long[] stats(Context c) { return new long[]{0, 0}; }
    static File externalDir(Context c) { return null; }
    static void setExternalDir(Context c, File dir) {}
    static boolean hasAccess() { return false; }
    static File pathFromTree(Uri tree) { return null; }
    static int push(Context c) { return -1; }
    static int pull(Context c) { return -1; }
}
