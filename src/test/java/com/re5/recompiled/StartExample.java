package com.re5.recompiled;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the app's LauncherActivity in its host, Robolectric. It does the host's part (the
 * unrar stand-in as libunrar.so in nativeLibraryDir; the logcat stand-in is on PATH through
 * pom.xml), starts the launcher and saves its screen to target/launcher.png.
 * Run: mvn -q -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestHost.prepare();
        TestHost.installUnrar();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        TestHost.waitFor(() -> true);
        View screen = launcher.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher started; screen saved to target/launcher.png");
    }
}
