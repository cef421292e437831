package net.zalnorio.mobilocker.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The settings screen of the navigation drawer: whether the status notification shows, and its icon.
 * NotificationHelper.showNotification reads both.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_title_settings);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        bind(view.findViewById(R.id.show_notification), R.string.pref_key_show_notification, R.bool.pref_def_show_notification);
        bind(view.findViewById(R.id.hide_notification_icon), R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon);
        return view;
    }

    /** Shows the stored value and stores what the user picks. */
    private void bind(SwitchCompat setting, int keyRes, int defRes) {
        PrefUtils prefs = new PrefUtils(getActivity());
        setting.setChecked(prefs.getBoolean(keyRes, defRes));
        setting.setOnCheckedChangeListener((button, checked) -> prefs.put(keyRes, checked).apply());
    }
}
