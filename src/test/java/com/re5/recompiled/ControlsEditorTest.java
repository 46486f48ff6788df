/*
 * Drives the controls editor the way a finger would and checks what lands in the "re5_layout"
 * preferences. open() starts the activity and lays out its TouchControlsView at 1600 × 800.
 * touch() builds multi-pointer MotionEvents and sends them straight to that view. bar() taps the
 * editor's top bar at a given x and idles the main looper so the tap's effects have run before the
 * asserts. One test runs four cases in order (save, back, restore, options), each on a fresh
 * activity, so every case starts from the layout the previous one saved.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The controls editor, driven by touches on its view and its bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ControlsEditorTest {
    /**
     * Under mdpi one dp is one pixel, so these sizes and the dp offsets in bar() mean the same
     * units.
     */
    private static final int W = 1600, H = 800;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences layout = ctx.getSharedPreferences("re5_layout", 0);
    private ControlsEditorActivity a;
    private TouchControlsView view;

    @Before
    public void setUp() {
        TestHost.prepare();
        // Portuguese is chosen so the toast and dialog title can be compared with "Layout salvo"
        // and "Opções dos controles".
        ctx.getSharedPreferences("re5_settings", 0).edit().putString("app_lang", "pt").commit();
    }

    @Test
    public void dragPinchSaveKeepsBackDiscardsResetRestoresOptionsOpen() {
        open();
        // The default centre is 0.085 × 1600 = 136 and 0.33 × 800 = 264.
        float x = 0.085f * W, y = 0.33f * H; // the d-pad's default centre
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 300, y + 100);
        touch(MotionEvent.ACTION_UP, x + 300, y + 100);
        x += 300;
        y += 100;
        // The second finger starts 100 px right of the first and moves to 150 px, a spread of 150
        // / 100 = 1.5, which is the dpad_s expected after saving.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN), x, y, x + 100, y);
        touch(MotionEvent.ACTION_MOVE, x, y, x + 150, y);
        touch(pointer(MotionEvent.ACTION_POINTER_UP), x, y, x + 150, y);
        touch(MotionEvent.ACTION_UP, x, y);
        bar(W - 16 - 75); // ✓ SALVAR
        // Positions are stored as fractions of the view: (136 + 300) / 1600 = 0.2725 and (264 +
        // 100) / 800 = 0.455.
        assertEquals(x / W, layout.getFloat("dpad_x", 0), 1e-4);
        assertEquals(y / H, layout.getFloat("dpad_y", 0), 1e-4);
        assertEquals(1.5f, layout.getFloat("dpad_s", 0), 1e-4);
        assertTrue(a.isFinishing());
        assertEquals("Layout salvo", ShadowToast.getTextOfLatestToast());

        open();
        // This drag is dropped by the ← tap, so dpad_x must still be the saved 0.2725.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 200, y);
        touch(MotionEvent.ACTION_UP, x + 200, y);
        bar(16 + 23); // ←
        assertTrue(a.isFinishing());
        assertEquals(x / W, layout.getFloat("dpad_x", 0), 1e-4);

        open();
        bar(W - 16 - 150 - 12 - 88); // ↺ RESTAURAR
        // Restore only resets the editor until SALVAR writes it, hence the second tap.
        bar(W - 16 - 75);
        assertEquals(0.085f, layout.getFloat("dpad_x", 0), 1e-4);
        assertEquals(1f, layout.getFloat("dpad_s", 0), 1e-4);

        open();
        bar(W - 16 - 150 - 12 - 176 - 12 - 75); // ⚙ OPÇÕES
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Opções dos controles", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctx.getSharedPreferences("re5_settings", 0).contains("touch_hide_with_pad"));
        assertFalse(a.isFinishing());
    }

    private void open() {
        a = Robolectric.setupActivity(ControlsEditorActivity.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        view = (TouchControlsView) root.getChildAt(1);
        // Without this layout call the view has no size, and neither the fractions nor the bar
        // offsets would match.
        view.layout(0, 0, W, H); // the bar sits at fixed dp from the top and the right edge
    }

    /** A tap on the top bar (14..60 dp from the top; mdpi, so dp are pixels). */
    private void bar(float x) {
        // 37 is the middle of the bar's 14..60 band.
        touch(MotionEvent.ACTION_DOWN, x, 37);
        touch(MotionEvent.ACTION_UP, x, 37);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pointer(int action) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN / POINTER_UP refer to the
        // second finger.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * xy holds x,y pairs; each pair becomes a finger whose id is its index.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled because the view gets it synchronously and does not keep it.
        e.recycle();
    }
}
