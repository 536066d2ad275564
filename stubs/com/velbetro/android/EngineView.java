/*
 * Stand-in for the native game engine, which is not rebuilt here. It is a plain view that shows
 * what the engine would be started with (the edition's label, its data folder and the aspect) and
 * the last touch input that it received. It renders no game.
 */
package com.velbetro.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;

final class EngineView extends TextView {
    private final String setup;

    EngineView(Context context, String edition, File data, String aspect) {
        super(context);
        setup = "Engine stand-in\n" + GameContent.label(edition) + "\n" + data + "\nAspect " + aspect;
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(20, 30, 45));
        setPadding(24, 24, 24, 24);
        reset();
    }

    void input(int mask, int steering, boolean steeringTouched) {
        setText(setup + "\nInput mask " + mask + ", steering " + steering
                + (steeringTouched ? ", steering touched" : ""));
    }

    void reset() {
        setText(setup + "\nInput released");
    }
}
