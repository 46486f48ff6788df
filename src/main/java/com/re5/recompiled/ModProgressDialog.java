package com.re5.recompiled;

import android.app.Activity;

// SKELETON: replaced by the real class (issue 6).
final class ModProgressDialog {
    ModProgressDialog(Activity a, String title) {}
    void update(String title, int permille, String detail) {}
    void indeterminate() {}
    void dismiss() {}
}
