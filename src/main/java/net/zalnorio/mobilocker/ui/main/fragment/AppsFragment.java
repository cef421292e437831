package net.zalnorio.mobilocker.ui.main.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.ui.main.adapter.AppAdapter;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;
import net.zalnorio.mobilocker.ui.main.dialog.FilterAppsDialogFragment;

/**
 * The installed apps with their lock state; tapping an app locks or unlocks it. Apps locked by
 * the server stay locked.
 */
public class AppsFragment extends Fragment implements AdapterView.OnItemClickListener,
        AppAdapter.OnEventListener {

    private static final String TAG = "AppsFragment";

    private AppAdapter adapter;
    private Toast lockedToast;
    // The activity inflates the apps menu; it is kept here to show the sort item when needed
    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_applist, container, false);

        adapter = new AppAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadApps();

        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.fragment_title_apps);

        return listView;
    }

    private void loadApps() {
        adapter.load(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("SHOW_ALL_APPS", false));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppListElement item = (AppListElement) adapter.getItem(position);
        if (!item.isApp()) {
            return;
        }
        if (AppHelper.testServerAppLocked(getActivity(), item.packageName)) {
            showToastSingle(true, item.title);
            return;
        }
        adapter.setLocked(position, !item.locked);
        showToastSingle(item.locked, item.title);
    }

    private void showToastSingle(boolean locked, String title) {
        if (lockedToast != null) {
            lockedToast.cancel();
        }
        int resId = locked ? R.string.apps_toast_locked_single : R.string.apps_toast_unlocked_single;
        lockedToast = Toast.makeText(getActivity(), getString(resId, title), Toast.LENGTH_SHORT);
        lockedToast.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        onDirtyStateChanged(adapter.isDirty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.apps_menu_sort) {
            adapter.sort();
            return true;
        } else if (menuId == R.id.apps_menu_filter) {
            FilterAppsDialogFragment dialog = FilterAppsDialogFragment.newInstance();
            dialog.setOnDismissListener(d -> {
                if (isAdded()) {
                    loadApps();
                }
            });
            dialog.show(getParentFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadComplete() {
        if (menu != null) {
            onDirtyStateChanged(adapter.isDirty());
        }
    }

    @Override
    public void onDirtyStateChanged(boolean dirty) {
        if (menu != null && menu.findItem(R.id.apps_menu_sort) != null) {
            menu.findItem(R.id.apps_menu_sort).setVisible(dirty);
        }
    }
}
