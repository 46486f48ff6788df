/*
 * Prepares an installed game with Portuguese labels, taps JOGAR and checks the started intent: it
 * targets GameActivity, carries the game folder as GAME_DIR, and asks to launch on the launcher's
 * display. It then sets up GameActivity with that intent and checks that a LAUNCH_ID extra exists
 * and is copied into SDLActivity.env as RE5_LAUNCH_ID.
 */
package com.re5.recompiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LauncherPlayTest {
    @Test
    public void playStartsTheGameScreenOnTheLaunchersDisplay() throws IOException {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        // The language is written straight to the settings preferences, so JOGAR is found by its
        // Portuguese text.
        app.getSharedPreferences("re5_settings", Context.MODE_PRIVATE).edit()
                .putString("app_lang", "pt").apply();
        File dir = GameStorage.gameDir(app);
        // The data folder plus an empty re5dx9.exe are enough to enable JOGAR.
        new File(dir, "nativePC_MT").mkdirs();
        new File(dir, "re5dx9.exe").createNewFile();

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        TestHost.find(launcher.getWindow().getDecorView(), "JOGAR").performClick();
        // The game is started for a result, so the plain started-activity queue would not hold it.
        ShadowActivity.IntentForResult started =
                shadowOf(launcher).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), intent.getStringExtra("GAME_DIR"));
        assertEquals(launcher.getDisplay().getDisplayId(),
                ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

        Robolectric.buildActivity(GameActivity.class, intent).setup();
        // This is checked only after GameActivity's setup, so the extra may come from either the
        // launcher or the game screen.
        assertNotNull(intent.getStringExtra("LAUNCH_ID"));
        assertEquals(intent.getStringExtra("LAUNCH_ID"), SDLActivity.env.get("RE5_LAUNCH_ID"));
    }
}
