package net.zalnorio.mobilocker.db.model;

import android.database.Cursor;

import net.zalnorio.mobilocker.db.DatabaseHelper;

/**
 * A row of the server_app_details table: the rule the server gave an app (status 2 or 3 = locked).
 * Columns left NULL read as null, so DatabaseHelper only writes the fields that are set.
 */
public class ServerApp {
    public String app;
    public Integer status;
    public String name;
    public String notes;
    public int maxUsageSecPerDay;
    public Boolean requireVpn;

    public static ServerApp fromCursor(Cursor cursor) {
        ServerApp serverApp = new ServerApp();
        serverApp.app = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_APP));
        int statusIndex = cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_STATUS);
        serverApp.status = cursor.isNull(statusIndex) ? null : cursor.getInt(statusIndex);
        serverApp.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NAME));
        serverApp.notes = cursor.getString(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_NOTES));
        serverApp.maxUsageSecPerDay = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_MAX_USAGE_TIME));
        serverApp.requireVpn = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.KEY_SERVERAPPDETAILS_VPN_REQUIRED)) == 1;
        return serverApp;
    }
}
