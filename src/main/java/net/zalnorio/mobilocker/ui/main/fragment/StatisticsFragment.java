package net.zalnorio.mobilocker.ui.main.fragment;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.usage.UsageStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The statistics screen of the navigation drawer: each app's foreground time today, most used first,
 * with the daily limit of an app the server limits.
 */
public class StatisticsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.fragment_title_statistics);
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        List<Map.Entry<String, Long>> used = new ArrayList<>(UsageStats.foregroundSecondsToday(Constants.usm).entrySet());
        Collections.sort(used, (a, b) -> Long.compare(b.getValue(), a.getValue()));
        ArrayAdapter<String> rows = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        for (Map.Entry<String, Long> app : used) {
            ApplicationInfo info = Apps.getApplicationInfo(app.getKey(), getActivity());
            String title = info == null ? app.getKey() : info.loadLabel(getActivity().getPackageManager()).toString();
            String time = DateUtils.formatElapsedTime(app.getValue());
            ServerApp serverApp = db.getServerAppByName(app.getKey());
            rows.add(serverApp != null && serverApp.status != null && serverApp.status == Constants.APP_LOCK_SERVER_LIMITED
                    ? getString(R.string.statistics_row_limited, title, time, DateUtils.formatElapsedTime(serverApp.maxUsageSecPerDay))
                    : getString(R.string.statistics_row, title, time));
        }
        ListView list = view.findViewById(R.id.statistics_list);
        list.setEmptyView(view.findViewById(R.id.statistics_none));
        list.setAdapter(rows);
        return view;
    }
}
