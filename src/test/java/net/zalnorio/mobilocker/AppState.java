package net.zalnorio.mobilocker;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.google.firebase.FirebaseApp;

import net.zalnorio.mobilocker.db.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Robolectric starts the app afresh for each test in one JVM, where a process would start anew:
 * the singletons the app's start creates (WorkManager's constraint trackers too) are cleared after each test.
 */
public final class AppState {

    public static void reset() throws Exception {
        clear(WorkManagerImpl.class, "sDefaultInstance");
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
        FirebaseApp.clearInstancesForTest();
        clear(DatabaseHelper.class, "instance");
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }
}
