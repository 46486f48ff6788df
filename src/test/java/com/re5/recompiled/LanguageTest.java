/*
 * Checks that picking English in the launcher's 🌐 dialog recreates the activity with English
 * labels in place of the Portuguese ones. An @After hook restores the Portuguese setting so tests
 * that run later in the same sandbox find the texts they search for.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's 🌐 dialog rebuilds the screen in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @After
    public void backToPortuguese() {
        // L keeps the language in static fields, which outlive this test in the sandbox.
        L.save(RuntimeEnvironment.getApplication(), 1);
    }

    @Test
    public void choosingEnglishRebuildsTheLauncherInEnglish() {
        TestHost.prepare();
        ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity first = c.get();
        View root = first.getWindow().getDecorView();
        // The Portuguese play label is present before the switch, so the later checks do show a
        // change.
        assertNotNull(TestHost.find(root, "JOGAR"));

        TestHost.find(root, "🌐").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        // English is found by its label rather than a fixed position, so the order of languages in
        // the list does not matter; it stays -1 if no item matches.
        int english = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("English".equals(list.getItemAtPosition(i).toString())) english = i;
        }
        shadowOf(list).performItemClick(english);
        // recreate() is posted to the main looper; the controller then holds the new instance.
        shadowOf(Looper.getMainLooper()).idle();

        // A different instance shows the activity was recreated, not just relabelled in place.
        assertNotSame(first, c.get());
        root = c.get().getWindow().getDecorView();
        assertNotNull(TestHost.find(root, "PLAY"));
        assertNotNull(TestHost.find(root, "Game files"));
        // The old Portuguese card title must be gone, not merely joined by the English one.
        assertNull(TestHost.find(root, "Arquivos do jogo"));
    }
}
