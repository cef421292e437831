package net.zalnorio.mobilocker.ui.main.dialog.adapter;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;

/**
 * The apps the server blocks (status 2 or 3), by their labels, for the unblock request.
 */
public class BlockedAppAdapter extends ArrayAdapter<AppListElement> {

    public BlockedAppAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1);
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        for (int status : new int[]{Constants.APP_LOCK_SERVER_DISABLED, Constants.APP_LOCK_SERVER_LOCK_ONLY}) {
            for (ServerApp serverApp : db.getServerAppsByStatus(status)) {
                ApplicationInfo info = Apps.getApplicationInfo(serverApp.app, activity);
                String title = info == null ? serverApp.app : info.loadLabel(activity.getPackageManager()).toString();
                add(new AppListElement(title, serverApp.app, true));
            }
        }
    }

    /** Every listed app is locked by the server. */
    public boolean areAllAppsLocked() {
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).locked) {
                return false;
            }
        }
        return true;
    }

    public void sort() {
        sort((a, b) -> a.title.compareToIgnoreCase(b.title));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).title);
        return view;
    }
}
