package net.zalnorio.mobilocker.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;

/**
 * The settings screen of the navigation drawer: a plain view.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_title_settings);
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
}
