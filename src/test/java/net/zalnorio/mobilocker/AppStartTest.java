package net.zalnorio.mobilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalnorio.mobilocker.db.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher would: the Application from the manifest, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof LockerApplication);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder shown = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), shown);
        System.out.println("Screen " + launcher.getSimpleName() + ":" + shown);

        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.email_login).isShown());
        assertTrue(activity.findViewById(R.id.login).isShown());
    }

    @Test
    public void aDatabaseFromAnOldVersionIsUpgraded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // the app's start reads the database while it holds the helper
        synchronized (db) {
            db.close();
            context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
            // the app's second version kept only the server's rules
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
            old.execSQL("CREATE TABLE server_app_details(id INTEGER PRIMARY KEY, app TEXT NOT NULL, status INT)");
            old.setVersion(2);
            old.close();
        }

        assertNull(db.getServerAppByName("com.example.any"));
        assertEquals(11, db.getReadableDatabase().getVersion());
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
