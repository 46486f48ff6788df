package org.libsdl.app;

import android.app.Activity;

// SKELETON: replaced by the real stand-in (issue 5).
public class SDLActivity extends Activity {
    public static void nativeSetenv(String name, String value) {}
    public static boolean nativeIsCursorHidden() { return true; }
    public static int nativeActiveInput() { return 0; }
    public static void nativeTouchPad(int buttons, float lx, float ly, float rx, float ry, float lt, float rt) {}
    public static void nativeTouchNote() {}
    public static void nativeTouchPointer(int action, float x, float y) {}
}
