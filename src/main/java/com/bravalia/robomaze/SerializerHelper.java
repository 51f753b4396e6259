/*
 * Static helpers over one private preferences file, named by the PrefKeys.RoboMaze constant's
 * name. Each save opens its own editor and commits one key.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravalia.robomaze.util.PrefKeys;

/**
 * Reads and writes single values in the game's "RoboMaze" shared preferences.
 */
public class SerializerHelper {

    private static SharedPreferences getPrefs(Context con) {
        return con.getSharedPreferences(PrefKeys.RoboMaze.name(), Context.MODE_PRIVATE);
    }

    public static boolean getBooleanData(Context con, String key, boolean defValue) {
        return getPrefs(con).getBoolean(key, defValue);
    }

    public static int getIntData(Context con, String key, int defValue) {
        return getPrefs(con).getInt(key, defValue);
    }

    public static void saveData(Context con, String key, Boolean value) {
        SharedPreferences.Editor prefEditor = getPrefs(con).edit();
        // Unboxing a null value throws NullPointerException before anything is written, and the
        // Integer overload behaves the same way.
        prefEditor.putBoolean(key, value);
        // commit writes synchronously, and its success result is ignored.
        prefEditor.commit();
    }

    public static void saveData(Context con, String key, Integer value) {
        SharedPreferences.Editor prefEditor = getPrefs(con).edit();
        prefEditor.putInt(key, value);
        prefEditor.commit();
    }
}
