package com.re5.recompiled;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Diálogo de progresso das trocas de arquivos dos mods: o título, uma barra até 1000 e uma
 * linha com o arquivo atual. Pode ser chamado de qualquer thread: tudo roda na thread da tela.
 */
final class ModProgressDialog {
    private final Activity activity;
    private AlertDialog dialog;
    private ProgressBar bar;
    private TextView detail;

    ModProgressDialog(Activity a, String title) {
        activity = a;
        a.runOnUiThread(() -> {
            int pad = dp(20);
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, dp(12), pad, dp(8));
            bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            col.addView(bar);
            detail = new TextView(a);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            detail.setTextColor(0xFF9BA1A8);
            detail.setSingleLine(true);
            col.addView(detail);
            dialog = new AlertDialog.Builder(a,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(title)
                    .setView(col)
                    .setCancelable(false)
                    .create();
            dialog.show();
        });
    }

    /** Título, progresso (0..1000; negativo = sem total conhecido) e o arquivo atual. */
    void update(String title, int permille, String detailText) {
        activity.runOnUiThread(() -> {
            dialog.setTitle(title);
            if (permille < 0) {
                bar.setIndeterminate(true);
            } else {
                bar.setIndeterminate(false);
                bar.setProgress(permille);
            }
            detail.setText(detailText);
        });
    }

    /** A barra sem total: anda sem parar até o próximo update com progresso. */
    void indeterminate() {
        activity.runOnUiThread(() -> bar.setIndeterminate(true));
    }

    void dismiss() {
        activity.runOnUiThread(() -> {
            // The activity may already be gone; a dialog no longer showing has nothing to close.
            if (dialog.isShowing()) dialog.dismiss();
        });
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, activity.getResources().getDisplayMetrics()));
    }
}
