/*
 * Reads and writes single typed values in one private SharedPreferences file named "Compass",
 * which it opens again on every call. Each getter takes the value to return when the key is
 * absent. Each setter commits its one change with apply, which updates the in-memory value at once
 * and writes to disk asynchronously.
 */
package com.quanolia.compass.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static void putBoolean(Context ctx, String key, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning the default, and the same holds for every getter here.
     */
    public static boolean getBoolean(Context ctx, String key, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, value);
    }

    public static void putInt(Context ctx, String key, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context ctx, String key, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        return prefs.getInt(key, value);
    }

    public static void putLong(Context ctx, String key, long value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context ctx, String key, long value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        return prefs.getLong(key, value);
    }

    /**
     * A float keeps only about seven significant digits, so a double narrowed to be stored here
     * comes back rounded.
     */
    public static void putFloat(Context ctx, String key, float value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context ctx, String key, float value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        return prefs.getFloat(key, value);
    }

    public static void putString(Context ctx, String key, String value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value is skipped instead of being stored, so the key keeps what it held before
        // and apply commits an empty edit.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static String getString(Context ctx, String key, String value) {
        SharedPreferences prefs = ctx.getSharedPreferences("Compass", Context.MODE_PRIVATE);
        // Null can be passed as the default, and then a missing key yields null.
        return prefs.getString(key, value);
    }

}
