package com.velbetro.android;

import android.content.SharedPreferences;

import org.json.JSONObject;

/** The game-controller bindings, held in the "controller" preferences. */
final class ControllerBindings {
    private ControllerBindings() {}

    /** Every stored binding, by its preference key, as JSON. */
    static JSONObject serialize(SharedPreferences preferences) {
        return new JSONObject(preferences.getAll());
    }
}
