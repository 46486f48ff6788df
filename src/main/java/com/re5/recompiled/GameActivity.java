package com.re5.recompiled;

import org.libsdl.app.SDLActivity;

// SKELETON: replaced by the real class (issue 5).
public class GameActivity extends SDLActivity {
}
