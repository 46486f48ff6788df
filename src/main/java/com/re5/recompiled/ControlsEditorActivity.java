/*
 * Full-screen landscape editor that shows TouchControlsView in edit mode over a cropped background
 * image. Stored options are loaded into the view first. The view's options button opens the
 * ControlsOptions dialog and re-applies the stored preferences after a save. Closing the editor
 * finishes the activity, with a toast only when the view reports save as true; the activity itself
 * writes nothing.
 */
package com.re5.recompiled;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

public class ControlsEditorActivity extends Activity {
    private TouchControlsView touch;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        L.init(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        FrameLayout root = new FrameLayout(this);
        
        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.re5_hero);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(bg, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Editor de controles por cima do fundo
        touch = new TouchControlsView(this);
        // Must come before setControlsEnabled(true): the stored "touch_enabled" may be false, and
        // the next line overrides it so the editor always shows the controls.
        ControlsOptions.apply(this, touch);
        touch.setControlsEnabled(true);
        touch.setEditMode(true);
        touch.setEditorListener(new TouchControlsView.EditorListener() {
            @Override public void onEditorOptions() {
                // Re-applying on save lets new opacity, scale and the other options show
                // immediately in the open editor.
                ControlsOptions.show(ControlsEditorActivity.this, () ->
                    ControlsOptions.apply(ControlsEditorActivity.this, touch));
            }
            @Override public void onEditorClose(boolean save) {
                if (save) Toast.makeText(ControlsEditorActivity.this,
                    L.t("Layout salvo"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        root.addView(touch, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The bars can come back after the window loses focus (for example while the options
        // dialog is open), so onWindowFocusChanged calls this again whenever focus returns.
        immersive();
    }

    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) immersive();
    }

    private void immersive() {
        // API 30 and above uses WindowInsetsController. Older versions fall back to the deprecated
        // system UI flags, whose sticky immersive flag keeps swiped-in bars transient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
