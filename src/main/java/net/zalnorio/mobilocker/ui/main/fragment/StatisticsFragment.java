package net.zalnorio.mobilocker.ui.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;

/**
 * The statistics screen of the navigation drawer: a plain view.
 */
public class StatisticsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_title_statistics);
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }
}
