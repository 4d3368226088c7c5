/*
 * A singleton built at class load returns the same Gson from every getGson call, and nothing
 * replaces it later.
 */
package com.bralerix.plugin.manager;

import com.google.gson.Gson;

/**
 * One Gson shared by the app.
 */
public class GsonProvider {
    private static final GsonProvider instance = new GsonProvider();

    private final Gson gson = new Gson();

    public static GsonProvider getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
