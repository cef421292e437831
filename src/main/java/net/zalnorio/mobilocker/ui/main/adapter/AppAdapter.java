package net.zalnorio.mobilocker.ui.main.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Installed apps with their lock state, locked apps first. After a lock change the order is
 * stale (dirty) until sort() is called.
 */
public class AppAdapter extends BaseAdapter {

    private static final String TAG = "AppAdapter";

    public interface OnEventListener {
        void onLoadComplete();

        void onDirtyStateChanged(boolean dirty);
    }

    private final Activity activity;
    private final OnEventListener listener;
    private List<AppListElement> elements = new ArrayList<>();
    private boolean dirty;

    public AppAdapter(Activity activity, OnEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reads the installed apps in the background; system apps without a launcher entry are only
     * listed when showAllApps is set.
     */
    public void load(final boolean showAllApps) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppListElement> loaded = new ArrayList<>();
                PackageManager pm = activity.getPackageManager();
                for (String packageName : AppHelper.getInstalledPackages(activity)) {
                    if (packageName.equals(activity.getPackageName())) {
                        continue;
                    }
                    try {
                        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                        boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        if (!showAllApps && system && pm.getLaunchIntentForPackage(packageName) == null) {
                            continue;
                        }
                        boolean locked = AppHelper.testAppLocked(activity, packageName)
                                || AppHelper.testServerAppLocked(activity, packageName);
                        loaded.add(new AppListElement(String.valueOf(info.loadLabel(pm)), packageName, locked));
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.log(TAG, e);
                    }
                }
                sortList(loaded);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        elements = loaded;
                        setDirty(false);
                        notifyDataSetChanged();
                        listener.onLoadComplete();
                    }
                });
            }
        }).start();
    }

    /**
     * Locks or unlocks the app of a row: status 2 is locked, 1 unlocked.
     */
    public void setLocked(int position, boolean locked) {
        AppListElement element = elements.get(position);
        element.locked = locked;
        AppHelper.saveAppLocked(activity, element.packageName, locked ? Constants.APP_LOCK_LOCAL_LOCKED : Constants.APP_LOCK_LOCAL_UNLOCKED);
        notifyDataSetChanged();
        setDirty(true);
    }

    public void sort() {
        sortList(elements);
        notifyDataSetChanged();
        setDirty(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    private void setDirty(boolean dirty) {
        if (this.dirty != dirty) {
            this.dirty = dirty;
            listener.onDirtyStateChanged(dirty);
        }
    }

    private static void sortList(List<AppListElement> list) {
        Collections.sort(list, (a, b) -> a.locked != b.locked
                ? (a.locked ? -1 : 1)
                : a.title.compareToIgnoreCase(b.title));
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_checked, parent, false);
        }
        AppListElement element = elements.get(position);
        CheckedTextView text = convertView.findViewById(android.R.id.text1);
        text.setText(element.title);
        text.setChecked(element.locked);
        return convertView;
    }
}
