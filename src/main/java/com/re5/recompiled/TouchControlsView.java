/*
 * Draws an on-screen gamepad over the game and turns touches into one packed button mask plus
 * left/right stick and trigger values, passed to SDLActivity.nativeTouchPad only when some value
 * changed. onTouchEvent sends each pointer to onDown, onMove and onUp, which hit-test controls,
 * start a floating left stick or a right-side look drag, or hold a pending touch that becomes a
 * forwarded tap or drag. A 16 ms tick loop runs only while look, fire or reload need time-based
 * updates. A 120 ms stateCheck loop polls native state to switch between gameplay and menu
 * controls and to hide them while a pad or keyboard is in use. Edit mode replaces all input
 * handling with drag-and-pinch layout editing kept in SharedPreferences.
 */
package com.re5.recompiled;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class TouchControlsView extends View {

    public interface OnMenuToggleListener { void onToggleMenu(); }
    /**
     * onEditorClose(false) comes from the back bar after the saved layout is reloaded, and
     * onEditorClose(true) from the save bar after saveLayout; onEditorOptions comes from the
     * options bar.
     */
    public interface EditorListener {
        void onEditorClose(boolean saved); // ✓ salva | ← descarta
        void onEditorOptions();
    }

    /**
     * Button bits are ORed into one int by sendPad. The D-pad bits sit in the low nibble, so a
     * control's dpadBits can be ORed straight into the mask.
     */
    private static final int BTN_NONE = 0;
    private static final int DP_UP = 1, DP_DOWN = 2, DP_LEFT = 4, DP_RIGHT = 8;
    private static final int START = 0x0010, BACK = 0x0020, LB = 0x0100, RB = 0x0200;
    private static final int BTN_A = 0x1000, BTN_B = 0x2000, BTN_X = 0x4000, BTN_Y = 0x8000;

    /**
     * Read only by visible(): SHOW_MENU_BUTTONS needs both menu state and menuButtons, and any
     * other value falls to the default branch, so it is always shown.
     */
    private static final int SHOW_ALWAYS = 0, SHOW_GAMEPLAY = 1, SHOW_MENU = 2, SHOW_MENU_BUTTONS = 3;
    /**
     * Picks the branch in press(): ACT_HOLD sends its bits while a finger stays on it, RUN, AIM
     * and KNIFE toggle mutually exclusive latches, FIRE and RELOAD start timed trigger scripts,
     * INVENTORY toggles a mode, DPAD reads a direction and STICK is never hit-tested.
     */
    private static final int ACT_HOLD = 0, ACT_RUN = 1, ACT_AIM = 2, ACT_KNIFE = 3,
            ACT_FIRE = 4, ACT_RELOAD = 5, ACT_INVENTORY = 6, ACT_DPAD = 7, ACT_STICK = 8;

    /**
     * Action codes passed to nativeTouchPointer for forwarded taps and drags.
     */
    private static final int PTR_DOWN = 0, PTR_MOVE = 1, PTR_UP = 2;
    /**
     * A fire press holds the left trigger at once and adds the right trigger only after this many
     * milliseconds.
     */
    private static final long FIRE_AIM_DELAY_MS = 150;
    /**
     * Fraction of stickRadius below which the left stick outputs zero.
     */
    private static final float STICK_DEADZONE = 0.10f;

    /**
     * Each control stores three floats in this file under its id plus "_x", "_y" and "_s".
     */
    private static final String PREFS_LAYOUT = "re5_layout";

    /**
     * One on-screen control. x and y are fractions of view width and height, and the size in
     * pixels is defSize dp times scale times the global controlsScale; bounds is rebuilt from
     * these by placeCtl. pointerId is the touch pointer holding it, or -1 when up. latched serves
     * toggles and dpadBits only the D-pad.
     */
    static final class Ctl {
        final String id, label;
        final int icon, act, bits, show;
        final float defX, defY, defSize;
        float x, y, scale = 1f;
        final RectF bounds = new RectF();
        boolean latched; int dpadBits;
        int pointerId = -1;
        Bitmap bmp;
        Ctl(String id, String label, int icon, int act, int bits, int show, float x, float y, float size) {
            this.id = id; this.label = label; this.icon = icon; this.act = act; this.bits = bits;
            this.show = show; this.defX = x; this.defY = y; this.defSize = size; this.x = x; this.y = y;
        }
        /**
         * Down only while press() has stored a pointer id; onUp, releaseAll and
         * releaseGameplayOnly put it back to -1.
         */
        boolean isDown() { return pointerId != -1; }
    }

    /**
     * These paints are shared by every draw method, and each method sets style and colour before
     * drawing; tmpRect is scratch space for one shape at a time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmpRect = new RectF();

    private final List<Ctl> ctls = new ArrayList<>();
    /**
     * Direct handles to controls that need special logic; each one is also an entry of ctls.
     */
    private Ctl cDpad, cStick, cFire, cAim, cReload, cInventory, cPause, cBackMenu, cOk, cPartner, cAction, cKnife, cMap, cSwitch, cRun;

    /**
     * The panel and hide pills at the top; onDown checks them before any control, so they work
     * even while controls are disabled.
     */
    private final RectF pillMenu = new RectF(), pillHide = new RectF();

    /**
     * Floating stick: the base follows the finger once it goes past stickRadius and the knob sits
     * at the touch point; both radii come from cStick's bounds.
     */
    private float stickBaseX, stickBaseY, stickKnobX, stickKnobY;
    private float stickRadius, stickKnobRadius;
    private int stickPointer = -1;

    /**
     * Raw pixel motion of the look finger is summed here between ticks and turned into right-stick
     * values by updateLook.
     */
    private int lookPointer = -1;
    private float lookLastX, lookLastY, lookAccX, lookAccY;
    private float lookSensitivity = 1.0f;
    private boolean invertY = false;

    /**
     * pendingPointer is a touch not yet decided between tap and drag; dragPointer is one already
     * forwarded as a pointer drag. Each can hold at most one finger.
     */
    private int pendingPointer = -1, dragPointer = -1;
    private float pendingX, pendingY, dragLastX, dragLastY;
    private boolean pendingLeft;

    /**
     * Current stick values in -1..1, with ly and ry positive upward.
     */
    private float lx, ly, rx, ry;
    /**
     * Uptime at which fire or reload started; 0 means inactive, and the tick loop keeps running
     * while either is non-zero.
     */
    private long fireStart = 0, reloadStart = 0;

    /**
     * inGameplay mirrors nativeIsCursorHidden; inventoryMode is toggled by the inventory control
     * and cleared by partner, back, pause or a mode switch.
     */
    private boolean inGameplay = false, inventoryMode = false, menuButtons = false;
    private boolean controlsEnabled = true;
    private boolean hideWithPad = true;
    /**
     * Set by stateCheck while a pad or keyboard is the active input, and cleared by any touch in
     * onDown.
     */
    private boolean hiddenByDevice = false;
    private boolean vibration = true;
    private float controlsOpacity = 0.85f;
    private float controlsScale = 1.0f;
    /**
     * Set at each reload start: true only when aim was not latched, because a latched aim already
     * holds the left trigger.
     */
    private boolean reloadHoldsAim = false;

    private boolean editMode = false;
    private Ctl editCtl;
    /**
     * editPointer drags the selected control; editPointer2 is the second finger of a pinch.
     */
    private int editPointer = -1, editPointer2 = -1;
    private float editOffX, editOffY, editPinchStart, editScaleStart;
    private final RectF barBack = new RectF(), barOptions = new RectF(), barReset = new RectF(), barSave = new RectF();

    /**
     * Last values handed to native code. The -1 start differs from any real mask, so the first
     * sendPad always sends.
     */
    private int sentButtons = -1;
    private float sentLx, sentLy, sentRx, sentRy;
    private float sentLt, sentRt;
    private int lastSource = 0;

    private String notice;
    /**
     * Starts far in the past so stateCheck's throttle lets the first notice through.
     */
    private long noticeAt = -10000;
    private static final long NOTICE_MS = 3000;
    private static final long TICK_MS = 16;

    private OnMenuToggleListener menuToggleListener;
    private EditorListener editorListener;

    private Vibrator vibrator;

    /**
     * Both loops and the delayed notice redraw run on the main thread, the same thread as touch
     * and draw callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TouchControlsView(Context context) { super(context); init(); }
    public TouchControlsView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) { this.menuToggleListener = listener; }
    public void setEditorListener(EditorListener l) { this.editorListener = l; }

    /**
     * Turning controls off drops every held input, so nothing stays pressed while the controls are
     * hidden.
     */
    public void setControlsEnabled(boolean enabled) { controlsEnabled = enabled; if (!enabled) releaseAll(); invalidate(); }
    public void setControlsOpacity(float opacity) { controlsOpacity = Math.max(0.2f, Math.min(1f, opacity)); invalidate(); }

    /**
     * Clamped to 0.6..1.6, then every control is placed again because its pixel size depends on
     * this value.
     */
    public void setControlsScale(float scale) {
        controlsScale = Math.max(0.6f, Math.min(1.6f, scale));
        layoutControls();
        invalidate();
    }

    /**
     * Clamped to 0.3..4; lookCurve multiplies touch speed by it.
     */
    public void setLookSensitivity(float s) { lookSensitivity = Math.max(0.3f, Math.min(4f, s)); }
    public void setInvertY(boolean inv) { invertY = inv; }
    public void setVibration(boolean on) { vibration = on; }
    public void setMenuButtons(boolean buttons) { this.menuButtons = buttons; invalidate(); }
    public void setHideWithPad(boolean hide) { hideWithPad = hide; }

    /**
     * Entering edit mode releases held inputs first, since sendPad sends nothing while editing;
     * both directions clear the selection and edit pointers.
     */
    public void setEditMode(boolean on) {
        if (on) releaseAll();
        editMode = on; editCtl = null; editPointer = editPointer2 = -1; invalidate();
    }

    public boolean isEditMode() { return editMode; }

    /**
     * The delayed invalidate forces one redraw just after the notice expires, so drawNotice's time
     * check can drop it even when nothing else redraws.
     */
    public void showNotice(String text) {
        notice = text; noticeAt = SystemClock.uptimeMillis();
        invalidate();
        handler.postDelayed(this::invalidate, NOTICE_MS + 50);
    }

    /**
     * Order in ctls matters: it is the draw order, and the editor hit test scans it from last to
     * first, so later controls win in the editor.
     */
    private Ctl add(String id, String label, int icon, int act, int bits, int show, float x, float y, float size) {
        Ctl c = new Ctl(id, label, icon, act, bits, show, x, y, size); ctls.add(c); return c;
    }

    /**
     * Builds every control with default fractional positions and dp sizes, decodes icons for those
     * with a non-zero icon, then applies the saved layout. The two menu controls have icon 0 and
     * are drawn as labelled circles.
     */
    private void init() {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);

        cDpad = add("dpad", "", R.drawable.ic_ctl_dpad, ACT_DPAD, BTN_NONE, SHOW_ALWAYS, 0.085f, 0.33f, 104);
        cStick = add("stick", "", R.drawable.ic_ctl_joystick, ACT_STICK, BTN_NONE, SHOW_ALWAYS, 0.125f, 0.74f, 132);
        cFire = add("fire", "", R.drawable.ic_ctl_gun, ACT_FIRE, BTN_NONE, SHOW_GAMEPLAY, 0.285f, 0.58f, 86);
        cPartner = add("partner", "", R.drawable.ic_ctl_partner, ACT_HOLD, BTN_B, SHOW_GAMEPLAY, 0.795f, 0.24f, 58);
        cInventory = add("inventory", "", R.drawable.ic_ctl_inventory, ACT_INVENTORY, BTN_Y, SHOW_GAMEPLAY, 0.860f, 0.24f, 58);
        cMap = add("map", "", R.drawable.ic_ctl_map, ACT_HOLD, RB, SHOW_GAMEPLAY, 0.925f, 0.24f, 58);
        cAction = add("action", "", R.drawable.ic_ctl_hand, ACT_HOLD, BTN_X, SHOW_GAMEPLAY, 0.845f, 0.42f, 66);
        cKnife = add("knife", "", R.drawable.ic_ctl_knife, ACT_KNIFE, BTN_NONE, SHOW_GAMEPLAY, 0.935f, 0.45f, 62);
        cAim = add("aim", "", R.drawable.ic_ctl_aim, ACT_AIM, BTN_NONE, SHOW_GAMEPLAY, 0.757f, 0.52f, 76);
        cReload = add("reload", "", R.drawable.ic_ctl_reload, ACT_RELOAD, BTN_NONE, SHOW_GAMEPLAY, 0.865f, 0.665f, 72);
        cRun = add("run", "", R.drawable.ic_ctl_run, ACT_RUN, BTN_NONE, SHOW_GAMEPLAY, 0.740f, 0.76f, 68);
        cSwitch = add("switch", "", R.drawable.ic_ctl_switch, ACT_HOLD, BACK, SHOW_ALWAYS, 0.378f, 0.935f, 48);
        cPause = add("pause", "", R.drawable.ic_ctl_pause, ACT_HOLD, START, SHOW_ALWAYS, 0.490f, 0.935f, 48);
        cBackMenu = add("menu_back", L.t("VOLTAR"), 0, ACT_HOLD, BTN_B, SHOW_MENU, 0.60f, 0.70f, 64);
        cOk = add("menu_ok", L.t("OK"), 0, ACT_HOLD, BTN_A, SHOW_MENU_BUTTONS, 0.64f, 0.45f, 72);

        for (Ctl c : ctls) if (c.icon != 0) c.bmp = BitmapFactory.decodeResource(getResources(), c.icon);

        loadLayout();
    }

    /**
     * Missing keys fall back to the defaults and scale 1. layoutControls returns early until the
     * view has a size, and onSizeChanged places the controls later.
     */
    private void loadLayout() {
        SharedPreferences p = getContext().getSharedPreferences(PREFS_LAYOUT, Context.MODE_PRIVATE);
        for (Ctl c : ctls) {
            c.x = p.getFloat(c.id + "_x", c.defX);
            c.y = p.getFloat(c.id + "_y", c.defY);
            c.scale = p.getFloat(c.id + "_s", 1.0f);
        }
        layoutControls();
    }

    /**
     * Writes every control's position and scale; apply() commits in the background.
     */
    public void saveLayout() {
        SharedPreferences.Editor e = getContext().getSharedPreferences(PREFS_LAYOUT, Context.MODE_PRIVATE).edit();
        for (Ctl c : ctls) e.putFloat(c.id + "_x", c.x).putFloat(c.id + "_y", c.y).putFloat(c.id + "_s", c.scale);
        e.apply();
    }

    /**
     * Only resets memory; the defaults are kept on disk only if saveLayout runs afterward.
     */
    public void resetLayout() {
        for (Ctl c : ctls) { c.x = c.defX; c.y = c.defY; c.scale = 1.0f; }
        layoutControls(); invalidate();
    }

    /**
     * Polls every 120 ms from attach until detach; in edit mode it only reschedules. If a native
     * call throws anything, including a link error, gameplay and source 0 are assumed.
     */
    private final Runnable stateCheck = new Runnable() {
        @Override public void run() {
            if (!editMode) {
                // Sends the neutral state once before any touch, because sentButtons is still -1.
                if (sentButtons == -1) sendPad();
                boolean wasInGameplay = inGameplay;
                try { inGameplay = SDLActivity.nativeIsCursorHidden(); } catch (Throwable t) { inGameplay = true; }

                int src = 0;
                try { src = SDLActivity.nativeActiveInput(); } catch (Throwable t) { src = 0; }

                // Source 0 never updates lastSource, so 2 then 0 then 2 shows no notice. Any other
                // non-zero value shows the third notice only when coming from 1 or 2.
                if (src != lastSource && src != 0) {
                    // A notice shows only if the last one began more than 2500 ms ago; lastSource
                    // is updated anyway, so a skipped change is never shown later.
                    if (SystemClock.uptimeMillis() - noticeAt > NOTICE_MS - 500) {
                        if (src == 2) showNotice(L.t("🎮 Usando o controle · toque na tela para voltar"));
                        else if (src == 1) showNotice(L.t("⌨ Usando o teclado · toque na tela para voltar"));
                        else if (lastSource == 2 || lastSource == 1) showNotice(L.t("✋ Usando o toque"));
                    }
                    lastSource = src;
                }

                // Hides only for sources 1 and 2. A touch clears hiddenByDevice in onDown, but the
                // next poll sets it again while the source still reads 1 or 2.
                boolean hide = hideWithPad && (src == 2 || src == 1);
                if (hide != hiddenByDevice) {
                    hiddenByDevice = hide; if (hide) releaseAll(); invalidate();
                }

                // A switch between gameplay and menu drops held gameplay and menu controls,
                // latches, reload and look, so no button stays held across screens.
                if (wasInGameplay != inGameplay) { releaseGameplayOnly(); invalidate(); }
            }
            // Reschedules on every run, editing or not; only onDetachedFromWindow stops it.
            handler.postDelayed(this, 120);
        }
    };

    /**
     * Runs about every 16 ms while needed: it turns look motion into right-stick values, sends the
     * pad and redraws. It stops once no look finger is down, the right stick has decayed to
     * exactly zero and no fire or reload timing is active; startTick starts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateLook();
            sendPad();
            if (lookPointer == -1 && rx == 0f && ry == 0f && fireStart == 0 && reloadStart == 0) {
                ticking = false;
            } else {
                handler.postDelayed(this, TICK_MS);
            }
            invalidate();
        }
    };
    /**
     * Keeps startTick from posting the loop twice.
     */
    private boolean ticking = false;

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); handler.post(stateCheck); }
    /**
     * Removes both loops and clears ticking, so a later attach can start them again.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacks(stateCheck); handler.removeCallbacks(tick); ticking = false; super.onDetachedFromWindow(); }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); layoutControls(); }

    /**
     * Pixel diameter; for example 104 dp at density 2 with scale 1 and controlsScale 1.2 gives
     * 249.6 px.
     */
    private float sizeOf(Ctl c) { return dp(c.defSize) * c.scale * controlsScale; }

    /**
     * The centre is the fraction times the view size, clamped so the whole circle stays on screen.
     * With w = 2000, x = 0 and r = 104 the centre is 104, not 0. The stored fraction is not
     * changed, so a smaller control can move back out later.
     */
    private void placeCtl(Ctl c) {
        float w = getWidth(), h = getHeight(); float r = sizeOf(c) / 2f;
        float cx = Math.max(r, Math.min(w - r, c.x * w));
        float cy = Math.max(r, Math.min(h - r, c.y * h));
        c.bounds.set(cx - r, cy - r, cx + r, cy + r);
    }

    /**
     * Returns early until the view is measured. The bar buttons are laid out from the right edge:
     * save 150 dp, reset 176 dp and options 150 dp wide with 12 dp gaps, and back is a 46 dp
     * square at the left.
     */
    private void layoutControls() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        for (Ctl c : ctls) placeCtl(c);
        stickRadius = cStick.bounds.width() / 2f;
        stickKnobRadius = stickRadius * 0.42f;
        // While the stick is held its floating base is left where the finger put it.
        if (stickPointer == -1) resetStickVisual();
        float mh = dp(32);
        float topY = dp(12);
        pillMenu.set(w / 2f - dp(52), topY, w / 2f + dp(52), topY + mh);
        pillHide.set(w - dp(50), topY, w - dp(14), topY + mh);
        float bh = dp(46), by = dp(14);
        barBack.set(dp(16), by, dp(16) + bh, by + bh);
        barSave.set(w - dp(16) - dp(150), by, w - dp(16), by + bh);
        barReset.set(barSave.left - dp(12) - dp(176), by, barSave.left - dp(12), by + bh);
        barOptions.set(barReset.left - dp(12) - dp(150), by, barReset.left - dp(12), by + bh);
    }

    /**
     * Puts base and knob back on cStick's centre; used on release and after layout or editing.
     */
    private void resetStickVisual() {
        stickBaseX = stickKnobX = cStick.bounds.centerX();
        stickBaseY = stickKnobY = cStick.bounds.centerY();
    }

    /**
     * In edit mode every control is visible. Otherwise disabled controls or device hiding hides
     * all of them, and the rest depends on show and the gameplay/menu state.
     */
    private boolean visible(Ctl c) {
        if (editMode) return true;
        if (!controlsEnabled || hiddenByDevice) return false;
        boolean menu = !inGameplay;
        switch (c.show) {
            case SHOW_GAMEPLAY: return !menu;
            case SHOW_MENU: return menu;
            case SHOW_MENU_BUTTONS: return menu && menuButtons;
            default: return true;
        }
    }

    /**
     * The pills and notice are drawn before the early return, so the hide pill stays reachable
     * while controls are off. The stick is drawn apart from the loop at its floating position,
     * only in gameplay, menu-buttons or inventory mode, at 60% strength outside gameplay.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editMode) { drawEditor(canvas); return; }

        drawPill(canvas, pillMenu, L.t("⚙ PAINEL"), 0xFF3B82F6);
        drawPill(canvas, pillHide, controlsEnabled ? "🎮" : "✋", 0xFF64748B);
        drawNotice(canvas);

        if (!controlsEnabled || hiddenByDevice) return;
        if (inGameplay || menuButtons || inventoryMode) drawStick(canvas, inGameplay ? 1.0f : 0.6f);

        for (Ctl c : ctls) {
            if (c == cStick) continue;
            if (!visible(c)) continue;
            drawCtl(canvas, c, false);
        }
        if (inventoryMode)
            drawHint(canvas, L.t("Inventário: toque para escolher · arraste à esquerda para navegar · 🎒 fecha"));
        else if (!inGameplay)
            drawHint(canvas, menuButtons
                    ? L.t("Menus por botões: setas ou analógico para escolher, OK para confirmar")
                    : L.t("Toque para escolher · arraste à esquerda para navegar"));
    }

    /**
     * Maps 0..1 to a clamped 0..255 alpha; 0.238 gives (int)60.69 = 60.
     */
    private int alpha(float a) { return Math.max(0, Math.min(255, (int) (a * 255f))); }

    private void drawCtl(Canvas canvas, Ctl c, boolean selected) {
        // Outside gameplay and editing, controls draw at 85% of the user opacity.
        float m = controlsOpacity * (inGameplay || editMode ? 1f : 0.85f);
        boolean active = c.isDown() || c.latched
                || (c == cInventory && inventoryMode) || (c == cFire && fireStart != 0) || (c == cReload && reloadStart != 0);

        float r = c.bounds.width() / 2f, cx = c.bounds.centerX(), cy = c.bounds.centerY();
        paint.setStyle(Paint.Style.FILL);
        // Alpha is shifted into the top byte and ORed with an RGB value. An idle control at m =
        // 0.85 gets alpha(0.238) = 60, giving 0x3C0B0F19.
        paint.setColor((alpha((active ? 0.70f : 0.28f) * m) << 24) | (active ? 0xB91C1C : 0x0B0F19));
        canvas.drawCircle(cx, cy, r * 0.96f, paint);

        if (c.bmp != null) {
            // Icons get a 0.10 boost so they stay readable at low opacity, capped at fully opaque.
            iconPaint.setAlpha(alpha(Math.min(1f, (active ? 1.0f : 0.85f) * m + 0.10f)));
            canvas.drawBitmap(c.bmp, null, c.bounds, iconPaint);
        } else {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.2f));
            paint.setColor((alpha(0.90f * m) << 24) | 0xFFFFFF);
            canvas.drawCircle(cx, cy, r - dp(2), paint);
            // Text is 15 dp for controls wider than 32 dp radius and 12 dp otherwise. The baseline
            // is moved by half of descent plus ascent to centre the text vertically.
            textPaint.setTextSize(dp(r > dp(32) ? 15 : 12));
            textPaint.setColor((alpha(Math.min(1f, 0.15f + m)) << 24) | 0xFFFFFF);
            canvas.drawText(c.label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }

        if (c.latched) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
            paint.setColor((alpha(0.95f) << 24) | 0xF87171);
            canvas.drawCircle(cx, cy, r + dp(3), paint);
        }
        if (c == cDpad && c.dpadBits != 0) drawDpadPress(canvas, c);
        if (selected) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFF38BDF8);
            tmpRect.set(c.bounds); tmpRect.inset(-dp(6), -dp(6));
            canvas.drawRoundRect(tmpRect, dp(10), dp(10), paint);
        }
    }

    /**
     * Lights one dot per pressed direction at 55% of the radius, so a diagonal lights two.
     */
    private void drawDpadPress(Canvas canvas, Ctl c) {
        float r = c.bounds.width() / 2f, cx = c.bounds.centerX(), cy = c.bounds.centerY();
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x99B91C1C);
        float d = r * 0.55f, k = r * 0.26f;
        if ((c.dpadBits & DP_UP) != 0) canvas.drawCircle(cx, cy - d, k, paint);
        if ((c.dpadBits & DP_DOWN) != 0) canvas.drawCircle(cx, cy + d, k, paint);
        if ((c.dpadBits & DP_LEFT) != 0) canvas.drawCircle(cx - d, cy, k, paint);
        if ((c.dpadBits & DP_RIGHT) != 0) canvas.drawCircle(cx + d, cy, k, paint);
    }

    /**
     * Drawn at the floating base rather than at cStick's bounds, so the pad follows the thumb; the
     * knob turns red while a finger holds it.
     */
    private void drawStick(Canvas canvas, float mod) {
        float m = controlsOpacity * mod; boolean on = stickPointer != -1;
        paint.setStyle(Paint.Style.FILL); paint.setColor((alpha(0.22f * m) << 24) | 0x0B0F19);
        canvas.drawCircle(stickBaseX, stickBaseY, stickRadius, paint);
        if (cStick.bmp != null) {
            iconPaint.setAlpha(alpha(0.75f * m));
            tmpRect.set(stickBaseX - stickRadius, stickBaseY - stickRadius, stickBaseX + stickRadius, stickBaseY + stickRadius);
            canvas.drawBitmap(cStick.bmp, null, tmpRect, iconPaint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((alpha((on ? 0.85f : 0.45f) * m) << 24) | (on ? 0xB91C1C : 0x1E293B));
        canvas.drawCircle(stickKnobX, stickKnobY, stickKnobRadius, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
        paint.setColor((alpha(0.9f * m) << 24) | 0xFFFFFF);
        canvas.drawCircle(stickKnobX, stickKnobY, stickKnobRadius, paint);
    }

    private void drawPill(Canvas canvas, RectF r, String label, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x770F172A);
        canvas.drawRoundRect(r, dp(16), dp(16), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.2f)); paint.setColor(color);
        canvas.drawRoundRect(r, dp(16), dp(16), paint);
        textPaint.setTextSize(dp(11)); textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(label, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    /**
     * The background is sized from the measured text width with 12 dp padding on each side.
     */
    private void drawHint(Canvas canvas, String t) {
        textPaint.setTextSize(dp(11));
        float tw = textPaint.measureText(t), cx = getWidth() / 2f, y = dp(62);
        tmpRect.set(cx - tw / 2f - dp(12), y - dp(15), cx + tw / 2f + dp(12), y + dp(8));
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x990F172A);
        canvas.drawRoundRect(tmpRect, dp(12), dp(12), paint);
        textPaint.setColor(0xEEFFFFFF);
        canvas.drawText(t, cx, y, textPaint);
    }

    /**
     * Expires by a time check at draw time; notice text is never cleared.
     */
    private void drawNotice(Canvas canvas) {
        if (notice == null) return;
        if (SystemClock.uptimeMillis() - noticeAt > NOTICE_MS) return;
        textPaint.setTextSize(dp(13));
        float tw = textPaint.measureText(notice), cx = getWidth() / 2f, y = dp(96);
        tmpRect.set(cx - tw / 2f - dp(18), y - dp(22), cx + tw / 2f + dp(18), y + dp(12));
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xE00F172A);
        canvas.drawRoundRect(tmpRect, dp(17), dp(17), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.2f)); paint.setColor(0xAA38BDF8);
        canvas.drawRoundRect(tmpRect, dp(17), dp(17), paint);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(notice, cx, y, textPaint);
    }

    /**
     * Every control is drawn, including the stick at its bounds, with the selected one framed.
     * Text alignment is switched to LEFT for the title and restored to CENTER, which the other
     * draw methods rely on.
     */
    private void drawEditor(Canvas canvas) {
        canvas.drawColor(0x55000000);
        for (Ctl c : ctls) drawCtl(canvas, c, c == editCtl);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(dp(20));
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText("←", barBack.left + dp(10), barBack.centerY() + dp(7), textPaint);
        canvas.drawText(L.t("CONTROLES NA TELA"), barBack.right + dp(10), barBack.centerY() + dp(7), textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);

        drawBarButton(canvas, barOptions, L.t("⚙ OPÇÕES"), false);
        drawBarButton(canvas, barReset, L.t("↺ RESTAURAR"), false);
        drawBarButton(canvas, barSave, L.t("✓ SALVAR"), true);

        textPaint.setTextSize(dp(13));
        textPaint.setColor(0xDDFFFFFF);
        // The scale is shown as a rounded percentage; scale 1.25 shows 125.
        String hint = editCtl == null
                ? L.t("Arraste para mover. Pince com dois dedos para mudar o tamanho.")
                : String.format(Locale.US, L.t("Tamanho: %d%%"), Math.round(editCtl.scale * 100));
        canvas.drawText(hint, getWidth() / 2f, barSave.bottom + dp(28), textPaint);
    }

    /**
     * The corner radius is half the height, so the ends are fully round.
     */
    private void drawBarButton(Canvas canvas, RectF r, String label, boolean primary) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(primary ? 0xE6F1F5F9 : 0x99111827);
        canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.2f)); paint.setColor(0x66FFFFFF);
        canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, paint);
        textPaint.setTextSize(dp(14));
        textPaint.setColor(primary ? 0xFF111827 : 0xFFFFFFFF);
        canvas.drawText(label, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    /**
     * Every event ends with sendPad and a redraw, and is always consumed. ACTION_MOVE carries all
     * pointers, so onMove runs for each and decides its roles by id.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (editMode) return onEditTouch(e);
        int action = e.getActionMasked(), idx = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onDown(e.getPointerId(idx), e.getX(idx), e.getY(idx)); break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onUp(e.getPointerId(idx), e.getX(idx), e.getY(idx)); break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) onMove(e.getPointerId(i), e.getX(i), e.getY(i)); break;
            case MotionEvent.ACTION_CANCEL: releaseAll(); break;
        }
        sendPad(); invalidate(); return true;
    }

    /**
     * Hit radius is 12% larger than drawn: a 100 px control accepts touches within 56 px.
     * Overlapping hits go to the nearest centre. The stick is skipped because it floats wherever
     * the thumb lands.
     */
    private Ctl hit(float x, float y) {
        Ctl best = null; float bestD = Float.MAX_VALUE;
        for (Ctl c : ctls) {
            if (c == cStick || !visible(c)) continue;
            float r = c.bounds.width() / 2f * 1.12f;
            float dx = x - c.bounds.centerX(), dy = y - c.bounds.centerY();
            float d = dx * dx + dy * dy;
            if (d <= r * r && d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /**
     * In inventory or touch-driven menus, empty-area touches are forwarded as taps or drags
     * instead of driving the stick or look.
     */
    private boolean directTouch() { return inventoryMode || (!inGameplay && !menuButtons); }

    /**
     * Order matters: pills, then noting the touch, then controls, then empty-area handling. With
     * controls disabled every touch becomes a pending pointer with left = false, so it can only
     * end as a tap or a pointer drag.
     */
    private void onDown(int id, float x, float y) {
        if (pillMenu.contains(x, y)) {
            vibrateClick();
            if (menuToggleListener != null) menuToggleListener.onToggleMenu();
            return;
        }
        if (pillHide.contains(x, y)) {
            vibrateClick();
            setControlsEnabled(!controlsEnabled);
            return;
        }
        noteTouch(); hiddenByDevice = false;
        if (!controlsEnabled) { startPending(id, x, y, false); return; }
        Ctl c = hit(x, y); if (c != null) { vibrateClick(); press(c, id, x, y); return; }
        if (directTouch()) {
            // In the left 45% a drag becomes the stick instead of a pointer drag; a short tap is
            // still forwarded as a tap.
            startPending(id, x, y, x < getWidth() * 0.45f);
            return;
        }
        // Only one stick finger and one look finger at a time; look starts only in gameplay.
        if (x < getWidth() * 0.45f) { if (stickPointer == -1) startStick(id, x, y); }
        else if (inGameplay && lookPointer == -1) startLook(id, x, y);
    }

    /**
     * Toggles return without storing a pointer id, so they are never down and onUp ignores them.
     * With aim or knife latched, fire leaves fireStart at 0, so sendPad gives the right trigger at
     * once. The fire finger also becomes the look finger when none exists, so sliding it aims.
     */
    private void press(Ctl c, int id, float x, float y) {
        switch (c.act) {
            case ACT_RUN: setLatch(cRun, !cRun.latched); return;
            case ACT_AIM: setLatch(cAim, !cAim.latched); return;
            case ACT_KNIFE: setLatch(cKnife, !cKnife.latched); return;
            case ACT_FIRE:
                c.pointerId = id;
                if (!cAim.latched && !cKnife.latched) {
                    setLatchOff(cRun);
                    fireStart = SystemClock.uptimeMillis(); startTick();
                }
                if (lookPointer == -1) startLook(id, x, y);
                return;
            case ACT_RELOAD:
                // A reload already running ignores further presses until sendPad clears
                // reloadStart after 350 ms.
                if (reloadStart == 0) {
                    setLatchOff(cRun);
                    reloadHoldsAim = !cAim.latched;
                    reloadStart = SystemClock.uptimeMillis(); startTick();
                }
                return;
            case ACT_INVENTORY:
                c.pointerId = id; inventoryMode = !inventoryMode;
                // Opening inventory clears the run, aim and knife latches and the fire timing.
                if (inventoryMode) releaseGameplayLatches();
                return;
            case ACT_DPAD: c.pointerId = id; c.dpadBits = dpadDir(c, x, y); return;
            default:
                c.pointerId = id;
                // Partner, back and pause each leave inventory mode as well as sending their bits.
                if (c == cPartner || c == cBackMenu) inventoryMode = false;
                if (c == cPause) inventoryMode = false;
                return;
        }
    }

    /**
     * Run, aim and knife are mutually exclusive: switching one on clears the other two, while
     * switching one off touches only itself.
     */
    private void setLatch(Ctl c, boolean on) {
        if (on) for (Ctl o : new Ctl[]{cRun, cAim, cKnife}) if (o != c) o.latched = false;
        c.latched = on;
    }

    private void setLatchOff(Ctl c) { c.latched = false; }

    private void releaseGameplayLatches() { cRun.latched = cAim.latched = cKnife.latched = false; fireStart = 0; }

    /**
     * The inner 20% of the radius gives no direction. An axis counts when its size exceeds 40% of
     * the larger one: dx = 30, dy = -10 gives RIGHT only, while dx = 30, dy = -15 gives RIGHT and
     * UP.
     */
    private int dpadDir(Ctl c, float x, float y) {
        float dx = x - c.bounds.centerX(), dy = y - c.bounds.centerY();
        float r = c.bounds.width() / 2f;
        if (dx * dx + dy * dy < r * 0.2f * (r * 0.2f)) return 0;
        int bits = 0; float ax = Math.abs(dx), ay = Math.abs(dy), mx = Math.max(ax, ay);
        if (ax > mx * 0.40f) bits |= dx < 0 ? DP_LEFT : DP_RIGHT;
        if (ay > mx * 0.40f) bits |= dy < 0 ? DP_UP : DP_DOWN;
        return bits;
    }

    /**
     * A second finger is ignored while a tap or drag is pending or running.
     */
    private void startPending(int id, float x, float y, boolean left) {
        if (pendingPointer != -1 || dragPointer != -1) return;
        pendingPointer = id; pendingX = x; pendingY = y; pendingLeft = left;
    }

    /**
     * The base is kept at least 0.6 radius from the left and bottom edges and one radius from the
     * top. A clamped base differs from the touch point, so the first update can already give a
     * non-zero output.
     */
    private void startStick(int id, float x, float y) {
        stickPointer = id; stickBaseX = Math.max(stickRadius * 0.6f, x);
        stickBaseY = Math.min(getHeight() - stickRadius * 0.6f, Math.max(stickRadius, y));
        stickKnobX = x; stickKnobY = y; updateStick(x, y);
    }

    /**
     * Clearing the sums and restarting the tick clock keeps old motion and a long idle gap out of
     * the first speed reading.
     */
    private void startLook(int id, float x, float y) {
        lookPointer = id; lookLastX = x; lookLastY = y; lookAccX = lookAccY = 0;
        lookLastTick = SystemClock.uptimeMillis(); startTick();
    }

    /**
     * One pointer can hold several roles, for example the fire finger as look finger, so every
     * check runs rather than stopping at the first match.
     */
    private void onMove(int id, float x, float y) {
        if (id == stickPointer) updateStick(x, y);
        if (id == lookPointer) { lookAccX += x - lookLastX; lookAccY += y - lookLastY; lookLastX = x; lookLastY = y; }
        if (cDpad.pointerId == id) cDpad.dpadBits = dpadDir(cDpad, x, y);
        if (id == pendingPointer) {
            float dx = x - pendingX, dy = y - pendingY;
            // Past 14 dp the pending touch commits. On the left it becomes the stick, based at the
            // original down point. Elsewhere it becomes a pointer drag that sends DOWN at the
            // origin then MOVE to the current point.
            if (dx * dx + dy * dy > dp(14) * dp(14)) {
                pendingPointer = -1;
                if (pendingLeft) { startStick(id, pendingX, pendingY); updateStick(x, y); }
                else {
                    dragPointer = id; dragLastX = x; dragLastY = y;
                    pointer(PTR_DOWN, pendingX, pendingY); pointer(PTR_MOVE, x, y);
                }
            }
        }
        if (id == dragPointer) { dragLastX = x; dragLastY = y; pointer(PTR_MOVE, x, y); }
    }

    /**
     * A pending touch that never moved 14 dp is sent as a tap, DOWN then UP at the original point.
     * Stick release zeroes lx and ly at once, while look release leaves rx and ry to decay over
     * the next ticks.
     */
    private void onUp(int id, float x, float y) {
        if (id == pendingPointer) {
            pendingPointer = -1; vibrateClick();
            pointer(PTR_DOWN, pendingX, pendingY); pointer(PTR_UP, pendingX, pendingY);
        }
        if (id == dragPointer) { dragPointer = -1; pointer(PTR_UP, x, y); }
        for (Ctl c : ctls) {
            if (c.pointerId != id) continue;
            c.pointerId = -1;
            if (c == cDpad) c.dpadBits = 0;
            if (c == cFire) fireStart = 0;
        }
        if (id == stickPointer) { stickPointer = -1; lx = ly = 0; resetStickVisual(); }
        if (id == lookPointer) lookPointer = -1;
    }

    /**
     * Past the radius the base is pulled along the drag so the knob stays on the rim. The output
     * rescales past the deadzone: radius 100 and a 55 px drag right give (0.55 - 0.10) / 0.90 =
     * 0.5, so lx = 0.5. ly is negated because screen y grows downward.
     */
    private void updateStick(float x, float y) {
        float dx = x - stickBaseX, dy = y - stickBaseY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > stickRadius) {
            stickBaseX += dx / dist * (dist - stickRadius); stickBaseY += dy / dist * (dist - stickRadius);
            dx = x - stickBaseX; dy = y - stickBaseY; dist = stickRadius;
        }
        stickKnobX = stickBaseX + dx; stickKnobY = stickBaseY + dy;
        float mag = dist / stickRadius;
        if (mag < STICK_DEADZONE || dist == 0) { lx = ly = 0; return; }
        float out = Math.min(1f, (mag - STICK_DEADZONE) / (1f - STICK_DEADZONE));
        lx = dx / dist * out; ly = -dy / dist * out;
    }

    /**
     * Speed is dp per millisecond since the last tick, with dt at least 1. The shaped target is
     * approached by 70% per tick, and values under 0.01 snap to 0 so the tick loop can stop. After
     * release rx goes 1, 0.3, 0.09, 0.027, then 0.0081 snaps to 0.
     */
    private void updateLook() {
        long now = SystemClock.uptimeMillis(), dt = Math.max(1, now - lookLastTick); lookLastTick = now;
        float vx = (lookAccX / dp(1)) / dt, vy = (lookAccY / dp(1)) / dt;
        lookAccX = lookAccY = 0;
        float tx = lookCurve(vx), ty = -lookCurve(vy);
        // ty was already negated for screen y, so invertY flips it back.
        if (invertY) ty = -ty;
        if (lookPointer == -1) { tx = 0; ty = 0; }
        rx += (tx - rx) * 0.70f; ry += (ty - ry) * 0.70f;
        if (Math.abs(rx) < 0.01f) rx = 0; if (Math.abs(ry) < 0.01f) ry = 0;
    }

    /**
     * Speeds under 0.01 after sensitivity give 0; any other speed gives at least 0.25 and reaches
     * 1 at 0.45 dp/ms. With sensitivity 1, 4 dp in 16 ms is 0.25 dp/ms and gives 0.25 + 0.75 *
     * 0.556 = 0.667.
     */
    private float lookCurve(float v) {
        float a = Math.abs(v) * lookSensitivity;
        if (a < 0.01f) return 0;
        float out = 0.25f + 0.75f * Math.min(1f, a / 0.45f);
        return Math.signum(v) * out;
    }
    private long lookLastTick = 0;

    private void startTick() { if (ticking) return; ticking = true; handler.postDelayed(tick, TICK_MS); }

    /**
     * Bar buttons are checked only on the first finger down. Back reloads the saved layout to drop
     * edits before notifying. The control hit test scans from last to first with 10% slack and
     * takes the first hit, not the nearest, and a touch on empty space clears the selection.
     */
    private boolean onEditTouch(MotionEvent e) {
        int action = e.getActionMasked(), idx = e.getActionIndex();
        int id = e.getPointerId(idx); float x = e.getX(idx), y = e.getY(idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (barBack.contains(x, y)) { loadLayout(); if (editorListener != null) editorListener.onEditorClose(false); return true; }
                if (barOptions.contains(x, y)) { if (editorListener != null) editorListener.onEditorOptions(); return true; }
                if (barReset.contains(x, y)) { vibrateClick(); resetLayout(); return true; }
                if (barSave.contains(x, y)) { vibrateClick(); saveLayout(); if (editorListener != null) editorListener.onEditorClose(true); return true; }
                editCtl = null;
                for (int i = ctls.size() - 1; i >= 0; i--) {
                    Ctl c = ctls.get(i);
                    float r = c.bounds.width() / 2f * 1.10f;
                    float dx = x - c.bounds.centerX(), dy = y - c.bounds.centerY();
                    if (dx * dx + dy * dy <= r * r) { editCtl = c; break; }
                }
                if (editCtl != null) {
                    // The offset keeps the grab point under the finger, so the control does not
                    // jump its centre to the touch.
                    editPointer = id; editOffX = editCtl.bounds.centerX() - x; editOffY = editCtl.bounds.centerY() - y;
                    vibrateClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger records the start distance and scale; later pinches scale
                // relative to these.
                if (editCtl != null && editPointer != -1 && editPointer2 == -1) { editPointer2 = id; editPinchStart = pinchDist(e); editScaleStart = editCtl.scale; }
                break;
            case MotionEvent.ACTION_MOVE:
                if (editCtl == null || editPointer == -1) break;
                if (editPointer2 != -1) {
                    float d = pinchDist(e);
                    // Scale follows the distance ratio, clamped to 0.5..2: start 200 px at scale 1
                    // and now 300 px gives 1.5.
                    if (editPinchStart > 0 && d > 0) { editCtl.scale = Math.max(0.5f, Math.min(2.0f, editScaleStart * d / editPinchStart)); placeCtl(editCtl); }
                } else {
                    int pi = e.findPointerIndex(editPointer); if (pi < 0) break;
                    // Centres stay within 0..1 across and at least 10% of the height down;
                    // placeCtl then keeps the circle on screen.
                    float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
                    editCtl.x = Math.max(0f, Math.min(1f, (e.getX(pi) + editOffX) / w));
                    editCtl.y = Math.max(0.10f, Math.min(1f, (e.getY(pi) + editOffY) / h));
                    placeCtl(editCtl);
                }
                // The stick's radii come from its bounds, so they are refreshed whenever the stick
                // is moved or resized.
                if (editCtl == cStick) { stickRadius = cStick.bounds.width() / 2f; stickKnobRadius = stickRadius * 0.42f; resetStickVisual(); }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                editPointer = editPointer2 = -1;
                break;
            // When the dragging finger lifts during a pinch, the second finger takes over the drag
            // with a fresh offset, so the control stays put.
            case MotionEvent.ACTION_POINTER_UP:
                if (id == editPointer2) { editPointer2 = -1; break; }
                if (id == editPointer) {
                    editPointer = editPointer2; editPointer2 = -1;
                    int pi = editPointer != -1 ? e.findPointerIndex(editPointer) : -1;
                    if (pi >= 0 && editCtl != null) { editOffX = editCtl.bounds.centerX() - e.getX(pi); editOffY = editCtl.bounds.centerY() - e.getY(pi); }
                }
                break;
        }
        invalidate(); return true;
    }

    /**
     * Returns 0 when either pointer is gone, and the caller then skips the resize.
     */
    private float pinchDist(MotionEvent e) {
        int a = e.findPointerIndex(editPointer), b = e.findPointerIndex(editPointer2);
        if (a < 0 || b < 0) return 0;
        float dx = e.getX(a) - e.getX(b), dy = e.getY(a) - e.getY(b);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Rebuilds the whole state from scratch on each call and calls native code only when something
     * differs from the last send. Edit mode sends nothing, so entering it depends on releaseAll
     * having sent a neutral state.
     */
    private void sendPad() {
        if (editMode) return;
        int b = BTN_NONE; float nlx = lx, nly = ly, nrx = rx, nry = ry, nlt = 0f, nrt = 0f;
        // Every held ACT_HOLD control adds its bits, so several buttons can be sent together.
        for (Ctl c : ctls) if (c.act == ACT_HOLD && c.isDown()) b |= c.bits;
        // The inventory control adds BTN_Y only while a finger is on it; the mode it toggles adds
        // nothing here.
        for (Ctl c : ctls) if (c.act == ACT_INVENTORY && c.isDown()) b |= BTN_Y;
        b |= cDpad.dpadBits;
        // A latched run control and a held OK control send the same button.
        if (cRun.latched) b |= BTN_A;
        if (cAim.latched) nlt = 1f;
        if (cKnife.latched) b |= LB;
        long now = SystemClock.uptimeMillis();
        // Timed fire holds the left trigger, then adds the right at 150 ms: at 100 ms only lt = 1,
        // at 160 ms both are 1. Without a start time, the right trigger alone is sent.
        if (cFire.isDown()) {
            if (fireStart != 0) { nlt = 1f; if (now - fireStart >= FIRE_AIM_DELAY_MS) nrt = 1f; }
            else nrt = 1f;
        }
        // Reload is a 350 ms script. The left trigger is held for the whole window only when aim
        // was not latched, and BTN_A is set from 120 to 250 ms. Once 350 ms have passed,
        // reloadStart is cleared here, which is what lets the tick loop stop.
        if (reloadStart != 0) {
            long t = now - reloadStart;
            if (t < 350) {
                if (reloadHoldsAim) nlt = 1f;
                if (t >= 120 && t < 250) b |= BTN_A;
            } else reloadStart = 0;
        }
        // Exact float comparison works because the candidates are copied from the same fields that
        // were stored.
        if (b == sentButtons && nlx == sentLx && nly == sentLy && nrx == sentRx && nry == sentRy && nlt == sentLt && nrt == sentRt) return;
        sentButtons = b; sentLx = nlx; sentLy = nly; sentRx = nrx; sentRy = nry; sentLt = nlt; sentRt = nrt;
        // The sent values are stored before the call, so a failed native call is not retried until
        // some value changes.
        try { SDLActivity.nativeTouchPad(b, nlx, nly, nrx, nry, nlt, nrt); } catch (Throwable ignored) {}
    }

    private void noteTouch() { try { SDLActivity.nativeTouchNote(); } catch (Throwable ignored) {} }

    /**
     * Coordinates are normalised by the view size, with at least 1 as divisor, before being handed
     * to native code.
     */
    private void pointer(int action, float x, float y) {
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        try { SDLActivity.nativeTouchPointer(action, x / w, y / h); } catch (Throwable ignored) {}
    }

    /**
     * Used on a gameplay/menu switch. It frees gameplay and menu controls only, so always-shown
     * controls such as pause or the D-pad keep their pointers, and the floating stick and any
     * pending or dragged pointer stay untouched.
     */
    private void releaseGameplayOnly() {
        for (Ctl c : ctls) if (c.show == SHOW_GAMEPLAY) c.pointerId = -1;
        for (Ctl c : ctls) if (c.show == SHOW_MENU || c.show == SHOW_MENU_BUTTONS) c.pointerId = -1;
        releaseGameplayLatches();
        reloadStart = 0;
        inventoryMode = false;
        if (lookPointer != -1) lookPointer = -1;
        rx = ry = 0;
        sendPad();
    }

    /**
     * Frees every input. A forwarded drag is closed with an UP at its last position before the
     * pointer roles are cleared.
     */
    private void releaseAll() {
        for (Ctl c : ctls) { c.pointerId = -1; c.dpadBits = 0; }
        releaseGameplayLatches();
        reloadStart = 0;
        if (dragPointer != -1) pointer(PTR_UP, dragLastX, dragLastY);
        pendingPointer = dragPointer = lookPointer = stickPointer = -1;
        lx = ly = rx = ry = 0; resetStickVisual();
        sendPad();
    }

    /**
     * Plays a predefined tick when the device has a vibrator and falls back to view haptic
     * feedback otherwise; exceptions from either are ignored.
     */
    private void vibrateClick() {
        if (!vibration) return;
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            } else performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels with the current display density.
     */
    private float dp(float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
