package com.re5.recompiled;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherStatusTest {
    @Test
    public void startsWithNoGameInstalled() {
        TestHost.prepare();
        LauncherActivity a = Robolectric.setupActivity(LauncherActivity.class);
        View root = a.getWindow().getDecorView();
        assertFalse(TestHost.find(root, "JOGAR").isEnabled());
        assertNotNull(TestHost.find(root, "Não instalados"));
    }
}
