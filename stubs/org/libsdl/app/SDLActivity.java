/*
 * Stand-in for the game's runtime: the SDL build (SDL2's org.libsdl.app.SDLActivity with the
 * recompiled game behind its natives). The game itself is not rebuilt here; this class does what
 * the app's side sees of it:
 *  - onCreate shows a plain game surface, whose loop draws a frame every 16 ms and measures the
 *    frame figures (FPS and frame time) that fps() and frameTimeMs() give;
 *  - the static natives keep what they are handed (env, pad, touch notes, pointer events), and
 *    nativeIsCursorHidden / nativeActiveInput answer from the fields cursorHidden / activeInput;
 *  - its "game main" runs on the first onResume, after the subclass has handed the environment in
 *    its onCreate. Handed a custom driver (RE5_DRIVER_LIB), it writes GpuDriverManager's status
 *    file as the runtime does when it cannot load one: state=fallback, reason=no_adrenotools
 *    (this build has no AdrenoTools).
 * A new onCreate is a new game: what the natives kept from the last one is dropped. The natives
 * are called on the main thread, as TouchControlsView and GameActivity do.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.re5.recompiled.GpuDriverManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SDLActivity extends Activity {

    /** The environment handed through nativeSetenv, in the order handed; a name handed again keeps the last value. */
    public static final Map<String, String> env = new LinkedHashMap<>();
    /** nativeIsCursorHidden's answer: true in gameplay, false while the game shows a menu. */
    public static boolean cursorHidden = true;
    /** nativeActiveInput's answer: 0 touch, 1 keyboard, 2 game pad. */
    public static int activeInput = 0;
    /** The last pad state handed: buttons, and lx, ly, rx, ry, lt, rt. */
    public static int padButtons;
    public static final float[] padAxes = new float[6];
    /** How many touch notes were handed. */
    public static int touchNotes;
    /** Each pointer event handed, as {action, x, y}. */
    public static final List<float[]> pointers = new ArrayList<>();

    private static float fps = -1f, frameMs = -1f;

    /** The window's content: the game surface, with room for views over it. */
    protected RelativeLayout mLayout;
    private boolean mainStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        env.clear();
        pointers.clear();
        Arrays.fill(padAxes, 0f);
        padButtons = 0;
        touchNotes = 0;
        cursorHidden = true;
        activeInput = 0;
        fps = frameMs = -1f;
        mLayout = new RelativeLayout(this);
        mLayout.addView(new GameSurface(this), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mainStarted) {
            mainStarted = true;
            gameMain();
        }
    }

    /** The start of the game: what it does with the environment before its first frame. */
    private void gameMain() {
        String lib = env.get("RE5_DRIVER_LIB");
        if (lib == null) return;
        // The runtime writes a temporary file and renames it, so a reader never sees half of it.
        File status = GpuDriverManager.statusFile(this);
        File tmp = new File(status.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(("state=fallback\nreason=no_adrenotools\ndriver=" + lib + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        tmp.renameTo(status);
    }

    /** Frames per second over the last second measured; -1 until one is. */
    public static float fps() {
        return fps;
    }

    /** Mean frame time in ms over the last second measured; -1 until one is. */
    public static float frameTimeMs() {
        return frameMs;
    }

    public static void nativeSetenv(String name, String value) {
        env.put(name, value);
    }

    public static boolean nativeIsCursorHidden() {
        return cursorHidden;
    }

    public static int nativeActiveInput() {
        return activeInput;
    }

    public static void nativeTouchPad(int buttons, float lx, float ly, float rx, float ry,
                                      float lt, float rt) {
        padButtons = buttons;
        padAxes[0] = lx; padAxes[1] = ly; padAxes[2] = rx;
        padAxes[3] = ry; padAxes[4] = lt; padAxes[5] = rt;
    }

    public static void nativeTouchNote() {
        touchNotes++;
    }

    public static void nativeTouchPointer(int action, float x, float y) {
        pointers.add(new float[]{action, x, y});
    }

    /**
     * The game's surface: its loop draws a plain frame every FRAME_MS, as the game's render loop
     * would, and times each frame from the previous one.
     */
    private static final class GameSurface extends View {
        private static final long FRAME_MS = 16;
        private final Runnable frame = this::frame;
        private long windowStart, last;
        private int frames;

        GameSurface(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            last = 0;
            post(frame);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(frame);
            super.onDetachedFromWindow();
        }

        private void frame() {
            long now = SystemClock.elapsedRealtimeNanos();
            if (last == 0) {
                windowStart = now;
            } else {
                frames++;
            }
            last = now;
            // Once a second, the figures of the frames since the previous one.
            if (frames > 0 && now - windowStart >= 1_000_000_000L) {
                float span = (now - windowStart) / 1e6f;
                fps = frames * 1000f / span;
                frameMs = span / frames;
                frames = 0;
                windowStart = now;
            }
            invalidate();
            postDelayed(frame, FRAME_MS);
        }
    }
}
