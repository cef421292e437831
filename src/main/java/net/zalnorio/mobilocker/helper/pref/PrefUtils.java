package net.zalnorio.mobilocker.helper.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;

import net.zalnorio.mobilocker.LockerApplication;

/**
 * Reads and writes the app's preference store. Keys and defaults are resource ids
 * (R.string.pref_key_*, R.bool.pref_def_*). Writes go to one editor per instance and are
 * stored by apply().
 */
public class PrefUtils {

    public static final String PREFS_NAME = "net.zalnorio.mobilocker.locker.prefs.default";

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefUtils() {
        this(LockerApplication.getInstance());
    }

    public PrefUtils(Context context) {
        this.context = context;
        this.prefs = prefs(context);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns a recovery code: '#' and eight digits; the user enters the digits (OverlayView). */
    public static String generateRecoveryCode(Context context) {
        return "#" + (10000000 + new SecureRandom().nextInt(90000000));
    }

    private String key(int keyRes) {
        return context.getString(keyRes);
    }

    public boolean getBoolean(int keyRes, int defRes) {
        return prefs.getBoolean(key(keyRes), context.getResources().getBoolean(defRes));
    }

    /** Returns null when the value is not set. */
    public String getString(int keyRes) {
        return prefs.getString(key(keyRes), null);
    }

    public String getString(int keyRes, int defRes) {
        return prefs.getString(key(keyRes), context.getString(defRes));
    }

    public String getString(int keyRes, String def) {
        return prefs.getString(key(keyRes), def);
    }

    /** Reads an int stored as an int or as a numeric string; the default is an R.integer id. */
    public int parseInt(int keyRes, int defRes) {
        int def = context.getResources().getInteger(defRes);
        Object value = prefs.getAll().get(key(keyRes));
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean isCurrentPasswordEmpty() {
        return TextUtils.isEmpty(getString(net.zalnorio.mobilocker.R.string.pref_key_password, ""))
                && TextUtils.isEmpty(getString(net.zalnorio.mobilocker.R.string.pref_key_pattern, ""));
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public PrefUtils put(int keyRes, String value) {
        editor().putString(key(keyRes), value);
        return this;
    }

    public PrefUtils put(int keyRes, boolean value) {
        editor().putBoolean(key(keyRes), value);
        return this;
    }

    /** Stores the string resource valueRes under keyRes. */
    public PrefUtils putString(int keyRes, int valueRes) {
        return put(keyRes, context.getString(valueRes));
    }

    public PrefUtils remove(int keyRes) {
        editor().remove(key(keyRes));
        return this;
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
