/*
 * Keeps app settings in a local SQLite database and serves lookups through in-memory LRU caches.
 * Two tables hold per-app rows, one with status, VPN flag and daily usage limit, the other with
 * status, blocked count and minutes per day; a third table stores timestamps. Callers share one
 * instance from getInstance, and SQLiteOpenHelper creates or upgrades the schema on the first
 * database open. Reads check a cache before querying and store what they load.
 * addOrUpdateServerApp, resetLimitedAndVpnApps and addOrUpdateApp evict the matching caches after
 * their transaction, whatever its outcome. Failed writes are rolled back and only logged, and the
 * id methods then return -1.
 */
package net.zalnorio.mobilocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "MobiLocker";
    private static final String TAG = "DatabaseHelper";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so each bump needs a matching block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Shared by every caller and assigned once, under the class lock in getInstance.
     */
    private static DatabaseHelper instance = null;
    /**
     * LruCache counts entries by default, so each cache holds at most 100 keys before it drops the
     * least recently used one.
     */
    private static final int CACHE_SIZE = 100;
    /**
     * Column names of server_app_details are public, unlike the app_details ones below.
     */
    public static final String KEY_SERVERAPPDETAILS_ID = "id";
    public static final String KEY_SERVERAPPDETAILS_APP = "app";
    public static final String KEY_SERVERAPPDETAILS_STATUS = "status";
    public static final String KEY_SERVERAPPDETAILS_NAME = "name";
    public static final String KEY_SERVERAPPDETAILS_NOTES = "notes";
    public static final String KEY_SERVERAPPDETAILS_MAX_USAGE_TIME = "max_usage_sec_per_day";
    public static final String KEY_SERVERAPPDETAILS_VPN_REQUIRED = "vpn_required";
    private static final String KEY_APPDETAILS_NOTES = "notes";
    private static final String KEY_APPDETAILS_MINUTES_PER_DAY = "minutes_per_day";
    private static final String KEY_APPDETAILS_NAME = "name";
    private static final String KEY_APPDETAILS_STATUS = "status";
    private static final String KEY_APPDETAILS_APP = "app";
    private static final String KEY_APPDETAILS_ID = "id";
    private static final String KEY_APPDETAILS_BLOCKED_COUNT = "blocked_count";
    private static final String TABLE_APPDETAILS = "app_details";
    private static final String TABLE_SERVERAPPDETAILS = "server_app_details";
    private static final String TABLE_USER_PRESENT = "user_present_history";
    private static final String KEY_USER_TIMESTAMP = "timestamp";
    /**
     * Keyed by the name exactly as passed to getServerAppByName, so "Foo" and "foo" are separate
     * entries even when both resolve to the same row.
     */
    private final LruCache<String,ServerApp> serverAppLruCache;
    /**
     * Keyed by the name exactly as passed to getAppByName, with the same case behaviour as the
     * server cache.
     */
    private final LruCache<String,App> clientAppLruCache;
    /**
     * Keyed by SQL text followed by the joined arguments, as built in loadServerApps.
     */
    private final LruCache<String,List<ServerApp>> serverAppSqlLruCache;
    /**
     * Keyed by query text alone, since getAllApps takes no arguments.
     */
    private final LruCache<String,List<App>> clientAppSqlLruCache;

    private DatabaseHelper(Context context)
    {
        // SQLiteOpenHelper does not open the file here; onCreate or onUpgrade runs on the first
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        serverAppLruCache = new LruCache<>(CACHE_SIZE);
        clientAppLruCache = new LruCache<>(CACHE_SIZE);
        serverAppSqlLruCache = new LruCache<>(CACHE_SIZE);
        clientAppSqlLruCache = new LruCache<>(CACHE_SIZE);
    }

    public static synchronized DatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // Holding the application context rather than the caller's keeps the singleton from
            // referencing a short-lived component.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        // Runs on every call, not only when the instance is first built.
        LockerApplication.getInstance().setFdsanLevelToNone();
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQLiteOpenHelper calls this for a new database, and onUpgrade calls it directly for
        // versions below 3.
        createAppDetailsTable(db);
        createServerAppDetailsTable(db);
        createUserPresentTable(db);
    }

    private void createServerAppDetailsTable(SQLiteDatabase db)
    {
        // The app column has no UNIQUE constraint, so one row per app is kept only by the
        // update-then-insert logic in addOrUpdateServerApp.
        String CREATE_SERVERAPPDETAILS_TABLE = "CREATE TABLE " + TABLE_SERVERAPPDETAILS + "(" +
                KEY_SERVERAPPDETAILS_ID + " INTEGER PRIMARY KEY," +
                KEY_SERVERAPPDETAILS_APP + " TEXT NOT NULL," +
                KEY_SERVERAPPDETAILS_STATUS + " INT," +
                KEY_SERVERAPPDETAILS_NAME + " TEXT," +
                KEY_SERVERAPPDETAILS_NOTES + " TEXT," +
                KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + " INT," +
                KEY_SERVERAPPDETAILS_VPN_REQUIRED + " INT)";
        db.execSQL(CREATE_SERVERAPPDETAILS_TABLE);
    }

    private void createAppDetailsTable(SQLiteDatabase db)
    {
        String CREATE_APPDETAILS_TABLE = "CREATE TABLE " + TABLE_APPDETAILS + "(" +
                KEY_APPDETAILS_ID + " INTEGER PRIMARY KEY," +
                KEY_APPDETAILS_APP + " TEXT NOT NULL," +
                KEY_APPDETAILS_STATUS + " INT," +
                KEY_APPDETAILS_NAME + " TEXT," +
                KEY_APPDETAILS_NOTES + " TEXT," +
                KEY_APPDETAILS_BLOCKED_COUNT + " INT," +
                KEY_APPDETAILS_MINUTES_PER_DAY + " INT)";
        db.execSQL(CREATE_APPDETAILS_TABLE);
    }

    private void createUserPresentTable(SQLiteDatabase db)
    {
        // As INTEGER PRIMARY KEY the timestamp is the row id, so a second row with the same
        // timestamp is rejected.
        String CREATE_USER_PRESENT_HISTORY_TABLE = "CREATE TABLE " + TABLE_USER_PRESENT + "(" +
                KEY_USER_TIMESTAMP + " INTEGER PRIMARY KEY)";
        db.execSQL(CREATE_USER_PRESENT_HISTORY_TABLE);
    }

    /**
     * Steps are cumulative, so a database from any old version runs every later block in order. A
     * database from before version 3 goes through onCreate, which already creates the newer
     * columns and tables. The later ALTER TABLE calls then fail and are only logged, and the user
     * present table is not created a second time.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 3)
        {
            // Server rows from before version 3 are dropped rather than migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERAPPDETAILS);
            // This also creates app_details and user_present_history, which versions before 3 did
            // not have.
            onCreate(db);
        }
        else if (oldVersion == 3)
        {
            // A version 3 database keeps its server rows and only gains app_details here.
            createAppDetailsTable(db);
        }

        if (oldVersion < 7)
        {
            // For versions 3 to 6 the usage column is first added by this call.
            addMaxUsageTimeColumn(db);
        }
        // Every version below 10 tries the usage column a second time, and whichever call finds it
        // present fails and is only logged. From version 8, for example, this block yields just
        // the VPN column, and the user present table follows below.
        if (oldVersion < 10)
        {
            addMaxUsageTimeColumn(db);
            addVpnLockedColumn(db);
        }
        // Versions below 3 already got this table from onCreate, hence the lower bound; a database
        // at version 10 runs only this block.
        if (oldVersion >= 3 && oldVersion < 11)
        {
            createUserPresentTable(db);
        }
    }

    private void addMaxUsageTimeColumn(SQLiteDatabase db)
    {
        try
        {
            // Throws when the column already exists, and the catch turns a repeated call into a
            // logged no-op.
            db.execSQL("ALTER TABLE " + TABLE_SERVERAPPDETAILS + " ADD " + KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + " INT");
        }
        catch (Exception e)
        {
            Logger.log(TAG, e);
        }
    }

    private void addVpnLockedColumn(SQLiteDatabase db)
    {
        try
        {
            // Both statements share one try, so when the column already exists the ALTER throws
            // and the UPDATE below is skipped.
            db.execSQL("ALTER TABLE " + TABLE_SERVERAPPDETAILS + " ADD " + KEY_SERVERAPPDETAILS_VPN_REQUIRED + " INT");
            // Existing rows with status 4 start with vpn_required set to 1, and all others stay
            // NULL.
            db.execSQL("UPDATE " + TABLE_SERVERAPPDETAILS + " SET " + KEY_SERVERAPPDETAILS_VPN_REQUIRED + "=1 WHERE " + KEY_SERVERAPPDETAILS_STATUS + "=4");
        }
        catch (Exception e)
        {
            Logger.log(TAG, e);
        }
    }

    /**
     * Empties all three tables in one transaction, so on an exception none of them is cleared. The
     * in-memory caches are not evicted here; cleanCache does that.
     */
    public void clear()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete(TABLE_SERVERAPPDETAILS, null, null);
            db.delete(TABLE_APPDETAILS, null, null);
            db.delete(TABLE_USER_PRESENT, null, null);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add ServerApp to database");
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Drops every entry from all four caches, so the next reads go to the database.
     */
    public void cleanCache()
    {
        cleanClientAppCache();
        cleanServerAppCache();
    }

    private void cleanClientAppCache()
    {
        // Called after each addOrUpdateApp so getAppByName and getAllApps stop returning stale
        // rows.
        clientAppLruCache.evictAll();
        clientAppSqlLruCache.evictAll();
    }
    private void cleanServerAppCache()
    {
        serverAppSqlLruCache.evictAll();
        serverAppLruCache.evictAll();
    }

    /**
     * A timestamp already in the table is not stored again. insert returns -1 on the key conflict
     * instead of throwing, and the transaction still commits.
     */
    public void addUserPresent(long timestamp)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(KEY_USER_TIMESTAMP, timestamp);

            db.insert(TABLE_USER_PRESENT, null, values);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add or update UserPresent");
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Returns every stored timestamp, or an empty list when the table is empty or the query fails.
     * The query has no ORDER BY, so it fixes no order.
     */
    public ArrayList<Long> getUserPresentHistory()
    {
        ArrayList<Long> history = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(String.format("SELECT * FROM %s", TABLE_USER_PRESENT), null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst())
            {
                do
                {
                    history.add(cursor.getLong(cursor.getColumnIndex(KEY_USER_TIMESTAMP)));
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to getUserPresentHistory");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return history;
    }

    /**
     * Deletes only the user present rows and leaves both app tables untouched.
     */
    public void clearUserPresentHistory()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete(TABLE_USER_PRESENT, null, null);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add delete user present history");
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Delegates with removeDefaultUsageTime false, so whatever maxUsageSecPerDay the new ServerApp
     * holds is written on update as well as on insert. requireVpn is not set here and is written
     * only if non-null.
     */
    public void addUpdateServerAppSplit(String app, int status, String name, String notes)
    {
        ServerApp serverApp = new ServerApp();
        serverApp.app = app;
        serverApp.status = status;
        serverApp.name = name;
        serverApp.notes = notes;
        addOrUpdateServerApp(serverApp);
    }

    /**
     * One transaction deletes rows with the limited status, sets the usage limit to 0 where it is
     * positive, then clears vpn_required on every row.
     */
    public void resetLimitedAndVpnApps()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete(TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_STATUS + "=?", new String[]{String.valueOf(Constants.APP_LOCK_SERVER_LIMITED)});
            ContentValues values = new ContentValues();
            values.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, 0);
            // The empty argument array matches the where clause, which has no placeholders.
            db.update(TABLE_SERVERAPPDETAILS, values, KEY_SERVERAPPDETAILS_MAX_USAGE_TIME + ">0", new String[]{});

            ContentValues locked = new ContentValues();
            locked.put(KEY_SERVERAPPDETAILS_VPN_REQUIRED, 0);
            // A null where clause updates every row of the table.
            db.update(TABLE_SERVERAPPDETAILS, locked, null, null);
            db.setTransactionSuccessful();
        }

        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add ServerApp to database");
        }
        finally
        {
            db.endTransaction();
        }
        // Evicts after the transaction whether it committed or rolled back, so later reads reflect
        // the database either way.
        cleanServerAppCache();
    }

    public long addOrUpdateServerApp(ServerApp serverApp)
    {
        // Equivalent to passing removeDefaultUsageTime false, so the usage limit is always
        // written.
        return addOrUpdateServerApp(serverApp, false);
    }

    public long addOrUpdateServerApp(ServerApp serverApp, boolean removeDefaultUsageTime)
    {
        // The database connection is cached so it's not expensive to call getWriteableDatabase() multiple times.
        SQLiteDatabase db = getWritableDatabase();
        // Returned unchanged when the work is rolled back. Fields left null are not put in values,
        // so an update keeps their stored values and an insert leaves them NULL.
        long serverAppId = -1;

        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(KEY_SERVERAPPDETAILS_APP, serverApp.app);
            if (serverApp.name != null)
            {
                values.put(KEY_SERVERAPPDETAILS_NAME, serverApp.name);
            }
            if (serverApp.notes != null)
            {
                values.put(KEY_SERVERAPPDETAILS_NOTES, serverApp.notes);
            }
            if (serverApp.status != null)
            {
                values.put(KEY_SERVERAPPDETAILS_STATUS, serverApp.status);
            }
            if (serverApp.requireVpn != null)
            {
                values.put(KEY_SERVERAPPDETAILS_VPN_REQUIRED, serverApp.requireVpn);
            }
            // when removeDefaultUsageTime is set, an update only writes a positive max usage
            if (!removeDefaultUsageTime || serverApp.maxUsageSecPerDay > 0)
            {
                // With the flag set and maxUsageSecPerDay 0, an update keeps the stored limit,
                // while 120 overwrites it. Without the flag, 0 is written too.
                values.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, serverApp.maxUsageSecPerDay);
            }

            // First try to update the app in case it already exists in the database
            // This assumes app are unique.
            int rows = db.update(TABLE_SERVERAPPDETAILS, values, KEY_SERVERAPPDETAILS_APP + "= ? COLLATE NOCASE", new String[]{serverApp.app});

            // Check if update succeeded
            if (rows == 1)
            {
                // Get the primary key of the app we just updated
                String idSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        KEY_SERVERAPPDETAILS_ID, TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_APP);
                // This lookup compares the app exactly, while the update above matched without
                // case. The transaction commits only if this lookup finds a row; otherwise the
                // update is rolled back and -1 is returned.
                Cursor cursor = db.rawQuery(idSelectQuery, new String[]{String.valueOf(serverApp.app)});
                try
                {
                    if (cursor.moveToFirst())
                    {
                        // getInt narrows the id, and the value is widened back to long on return.
                        serverAppId = cursor.getInt(0);
                        db.setTransactionSuccessful();
                    }
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }
            }
            else
            {
                // Set the max usage time in case we insert and not update
                if (removeDefaultUsageTime)
                {
                    // Reached when the update matched zero rows or more than one. With the flag
                    // set, the limit left out above is added back, so a new row gets the given
                    // value, 0 included.
                    values.put(KEY_SERVERAPPDETAILS_MAX_USAGE_TIME, serverApp.maxUsageSecPerDay);
                }

                // If no serverApp with this app exists, insert it
                serverAppId = db.insertOrThrow(TABLE_SERVERAPPDETAILS, null, values);
                // insertOrThrow throws on a failed insert, such as a null app against the NOT NULL
                // column, so this commit is skipped and the method returns -1.
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add or update ServerApp");
        }
        finally
        {
            db.endTransaction();
        }
        // Runs whether or not the transaction committed.
        cleanServerAppCache();

        return serverAppId;
    }

    public long addOrUpdateApp(App app)
    {
        // The database connection is cached so it's not expensive to call getWriteableDatabase() multiple times.
        SQLiteDatabase db = getWritableDatabase();

        // Status, blocked_count and minutes_per_day are written only when positive, so this method
        // cannot reset them to 0. The match on app below is case sensitive, unlike the server
        // variant.
        long appId = -1;

        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put(KEY_APPDETAILS_APP, app.app);
            if (app.name != null)
            {
                values.put(KEY_APPDETAILS_NAME, app.name);
            }
            if (app.notes != null)
            {
                values.put(KEY_APPDETAILS_NOTES, app.notes);
            }
            if (app.status > 0)
            {
                values.put(KEY_APPDETAILS_STATUS, app.status);
            }
            if (app.blocked_count > 0)
            {
                values.put(KEY_APPDETAILS_BLOCKED_COUNT, app.blocked_count);
            }
            if (app.minutes_per_day > 0)
            {
                values.put(KEY_APPDETAILS_MINUTES_PER_DAY, app.minutes_per_day);
            }

            // First try to update the app in case it already exists in the database
            // This assumes app are unique.
            int rows = db.update(TABLE_APPDETAILS, values, KEY_APPDETAILS_APP + "= ?", new String[]{app.app});

            // Check if update succeeded
            if (rows == 1)
            {
                // Get the primary key of the app we just updated
                String idSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        KEY_APPDETAILS_ID, TABLE_APPDETAILS, KEY_APPDETAILS_APP);
                Cursor cursor = db.rawQuery(idSelectQuery, new String[]{String.valueOf(app.app)});
                try
                {
                    if (cursor.moveToFirst())
                    {
                        appId = cursor.getInt(0);
                        // Commits only when the id is found; a missing row leaves the update
                        // rolled back and appId at -1.
                        db.setTransactionSuccessful();
                    }
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                }
            }
            else
            {
                // If no app with this name exists, insert it
                appId = db.insertOrThrow(TABLE_APPDETAILS, null, values);
                // Inserted when no row or several rows matched. A null app makes insertOrThrow
                // throw, and the method returns -1.
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Logger.log(TAG, "Error while trying to add or update app");
        }
        finally
        {
            db.endTransaction();
        }
        // Evicts both client caches even after a rollback.
        cleanClientAppCache();
        return appId;
    }

    public App getAppByName(String appName)
    {
        // A null appName makes the cache lookup throw before any query runs.
        App appCache = clientAppLruCache.get(appName);
        if (appCache != null)
        {
            return appCache;
        }

        App app = new App();
        String APPS_SELECT_QUERY = String.format("SELECT * FROM %s WHERE %s = ? OR %s = ? LIMIT 1", TABLE_APPDETAILS, KEY_APPDETAILS_APP, KEY_APPDETAILS_APP);

        SQLiteDatabase db = getWritableDatabase();
        // Matches the stored app either exactly or in lower case, so "Com.Foo" finds a row stored
        // as "Com.Foo" or "com.foo".
        Cursor cursor = db.rawQuery(APPS_SELECT_QUERY, new String[]{String.valueOf(appName), appName.toLowerCase()});
        try
        {
            if (cursor.getCount() < 1)
            {
                // Closed early to return null, and the finally sees it closed and skips a second
                // close. Misses are not cached, so each lookup of an unknown name queries again.
                cursor.close();
                return null;
            }
            cursor.moveToFirst();

            app.app = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_APP));
            app.name = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NAME));
            app.notes = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NOTES));
            app.status = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_STATUS));
            app.blocked_count = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_BLOCKED_COUNT));
            app.minutes_per_day = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_MINUTES_PER_DAY));

        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // The same App object goes into the cache and back to the caller, so later changes to it
        // show up in cached reads until eviction.
        clientAppLruCache.put(appName, app);
        return app;
    }

    public ServerApp getServerAppByName(String appName)
    {
        ServerApp cachedServerApp = serverAppLruCache.get(appName);
        if (cachedServerApp != null)
        {
            return cachedServerApp;
        }

        ServerApp serverApp;
        String serverAppByNameQuery = String.format("SELECT * FROM %s WHERE %s = ? OR %s = ? LIMIT 1", TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_APP, KEY_SERVERAPPDETAILS_APP);

        SQLiteDatabase db = getWritableDatabase();
        // Same exact-or-lower-case match as getAppByName; unlike it, there is no catch here, so
        // query errors reach the caller.
        Cursor cursor = db.rawQuery(serverAppByNameQuery, new String[]{String.valueOf(appName), String.valueOf(appName.toLowerCase())});
        try
        {
            if (cursor.getCount() < 1)
            {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();

            // Column mapping for server rows lives in ServerApp.fromCursor, while App rows are
            // mapped inline in this class.
            serverApp = ServerApp.fromCursor(cursor);

            // put only in case exists server app
            serverAppLruCache.put(appName, serverApp);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return serverApp;
    }

    public List<ServerApp> getServerAppsByStatus(int status)
    {
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SERVERAPPDETAILS, KEY_SERVERAPPDETAILS_STATUS);
        // A repeated status is served from the list cache until a server write or cleanCache
        // evicts it.
        return loadServerApps(query, new String[]{String.valueOf(status)});
    }

    private List<ServerApp> loadServerApps(final String query, String[] where)
    {
        // The cache key combines the query with its arguments
        String keySuffix = String.join(",", where);
        // For status 2 the key is the query text immediately followed by "2".
        String key = query + keySuffix;

        List<ServerApp> cachedList = serverAppSqlLruCache.get(key);
        if (cachedList != null)
        {
            return cachedList;
        }

        List<ServerApp> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = where == null ? db.rawQuery(query, null) : db.rawQuery(query, where);
            if (cursor.moveToFirst())
            {
                do
                {
                    ServerApp serverApp = ServerApp.fromCursor(cursor);
                    servers.add(serverApp);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // After a failure the rows read so far are still cached and returned, as an empty or
            // partial list.
            Logger.log(TAG, "Error while trying to get serverapps from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // Empty results are cached too, unlike misses in getServerAppByName.
        serverAppSqlLruCache.put(key, servers);
        return servers;
    }

    public List<App> getAllApps()
    {
        String APPS_SELECT_QUERY = String.format("SELECT * FROM %s", TABLE_APPDETAILS);

        List<App> cachedList = clientAppSqlLruCache.get(APPS_SELECT_QUERY);
        if (cachedList != null)
        {
            return cachedList;
        }

        List<App> apps_list = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(APPS_SELECT_QUERY, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    App app = new App();
                    app.app = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_APP));
                    app.name = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NAME));
                    app.notes = cursor.getString(cursor.getColumnIndex(KEY_APPDETAILS_NOTES));
                    app.status = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_STATUS));
                    app.blocked_count = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_BLOCKED_COUNT));
                    app.minutes_per_day = cursor.getInt(cursor.getColumnIndex(KEY_APPDETAILS_MINUTES_PER_DAY));
                    apps_list.add(app);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // As with server lists, a failure still caches and returns whatever rows were read.
            Logger.log(TAG, "Error while trying to get apps from database");
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // The cached list is the one returned, so a caller that changes it changes later
        // getAllApps results until addOrUpdateApp or cleanCache evicts it.
        clientAppSqlLruCache.put(APPS_SELECT_QUERY, apps_list);
        return apps_list;
    }
}
