package com.bralerix.plugin.keyboard;

import android.content.Context;

import com.ikeyboard.theme.glitter_marble.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The theme's keyboard data, read from res/raw/theme_keyboard.json: the keyboard style, the lowest
 * keyboard level the theme needs, and the bodies of the gravity preview.
 */
public class KeyboardModel {

    public static class BodySpec {
        public int drawableRes;
        public boolean circle;
        public float density;
    }

    private final int style;
    private final int level;
    private final List<BodySpec> bodies = new ArrayList<>();

    private KeyboardModel(Context context, JSONObject json) throws JSONException {
        // getInt throws when a key is missing or not a number, so every field is required.
        style = json.getInt("style");
        level = json.getInt("level");
        JSONArray array = json.getJSONArray("bodies");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            BodySpec spec = new BodySpec();
            // Bodies name their drawables, so the file stays valid when resource ids change.
            spec.drawableRes = context.getResources().getIdentifier(
                    item.getString("drawable"), "drawable", context.getPackageName());
            // drawableRes is 0 when the name matched no drawable, and loading that id later fails.
            spec.circle = item.getBoolean("circle");
            // The JSON double is narrowed to a float.
            spec.density = (float) item.getDouble("density");
            bodies.add(spec);
        }
    }

    public static KeyboardModel load(Context context) {
        // The stream is closed along with the Scanner by the try-with-resources.
        InputStream in = context.getResources().openRawResource(R.raw.theme_keyboard);
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return new KeyboardModel(context, new JSONObject(scanner.useDelimiter("\\A").next()));
        } catch (JSONException e) {
            // The file ships with the app, so a bad one is a build mistake.
            throw new IllegalStateException(e);
        }
    }

    public int getStyle() {
        return style;
    }

    public int getLevel() {
        return level;
    }

    public List<BodySpec> getBodies() {
        // Returns the live list rather than a copy, so callers must not change it.
        return bodies;
    }
}
