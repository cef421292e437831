package net.zalnorio.mobilocker.service.prefs;

import android.content.Context;

import java.io.Serializable;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Lock screen settings handed to OverlayView, read from the stored lock settings. Serializable so
 * LockOverlayService can pass it as EXTRA_PREFERENCES. Settings without a stored key keep their
 * plain defaults (no animation, default background, unspecified orientation).
 */
public class LockPreferences implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 1 = password lock, 2 = pattern lock. */
    public int type = 1;
    public String password;
    public String pattern;
    public int patternSize = 3;
    public boolean patternStealth;
    public boolean patternErrorStealth;
    public int patternCircleResId;
    public boolean vibration;
    public boolean passwordSwitchButtons;
    public String orientation;
    public String background;
    public String message;
    public boolean showAds;
    public boolean allowTimeLimitBypass;
    public int showAnimationResId;
    public int showAnimationMillis;
    public int hideAnimationResId;
    public int hideAnimationMillis;

    public LockPreferences(Context context) {
        PrefUtils prefs = new PrefUtils(context);
        String lockType = prefs.getString(R.string.pref_key_lock_type);
        if (context.getString(R.string.pref_val_lock_type_pattern).equals(lockType)) {
            type = 2;
        }
        password = prefs.getString(R.string.pref_key_password);
        pattern = prefs.getString(R.string.pref_key_pattern);
        // Stored as a string by OverlayView when a pattern is saved
        try {
            String size = prefs.getString(R.string.pref_key_pattern_size);
            if (size != null) {
                patternSize = Integer.parseInt(size);
            }
        } catch (NumberFormatException e) {
            // keep the default size
        }
        background = context.getString(R.string.pref_val_bg_default);
    }
}
