package net.zalnorio.mobilocker.helper.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import net.zalnorio.mobilocker.AppState;
import net.zalnorio.mobilocker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.zip.ZipInputStream;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;

/** LogMailingUtil zips the log Logger wrote (with the app's data) and offers it to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class LogMailingTest {

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    /**
     * Logger's file handler is made once per process, in the cache directory of the app then running;
     * Robolectric starts each test's app with a new directory in one JVM: it is made afresh here.
     */
    private static void restartLogger() throws Exception {
        java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof FileLogHandlerConfiguration) {
                root.removeHandler(handler);
                handler.close();
            }
        }
        Constructor<Logger> logger = Logger.class.getDeclaredConstructor();
        logger.setAccessible(true);
        logger.newInstance();
    }

    @Test
    public void logsAreZippedAndAttachedToAMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        restartLogger();
        Logger.log("LogMailingTest", "a line for the developer");

        // Sent from a screen, which starts the mail app's chooser
        LogMailingUtil.sendLogsToDeveloper(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(app.getString(R.string.gathering_logs), ShadowToast.getTextOfLatestToast());

        Intent chooser = null;
        for (int i = 0; i < 200 && (chooser = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(25);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        StringBuilder logs = new StringBuilder();
        try (InputStream in = app.getContentResolver().openInputStream(attachments.get(0));
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".log")) logs.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(logs.toString(), logs.toString().contains("LogMailingTest: a line for the developer"));
    }
}
