package net.zalnorio.mobilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The sign-in screens against the stand-in server, from the login screen's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("last toast: " + toast() + " requests: " + StandIn.call("GET", "stub/requests", null), done.call());
    }

    /** Idles the main looper first: a click right after another is otherwise debounced. */
    static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void registerLoginAndReset() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login);
        assertEquals(text(R.string.email_is_empty), toast());

        click(login, R.id.registerbtn);
        RegisterActivity register = next(login, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.fname)).setText("Ann");
        ((EditText) register.findViewById(R.id.lname)).setText("Lee");
        ((EditText) register.findViewById(R.id.uname)).setText("annlee");
        ((EditText) register.findViewById(R.id.email)).setText("ann@example.org");
        ((EditText) register.findViewById(R.id.pword)).setText("secret12");
        click(register, R.id.register);
        await(() -> text(R.string.registration_success).equals(toast()));

        login = next(register, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email_login)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.pword_login)).setText("wrong");
        ((CheckBox) login.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        click(login, R.id.login);
        await(() -> text(R.string.incorrect_username_password).equals(toast()));

        click(login, R.id.passres);
        PasswordResetActivity reset = next(login, PasswordResetActivity.class);
        ((EditText) reset.findViewById(R.id.forpas)).setText("nobody@example.org");
        click(reset, R.id.respass);
        await(() -> text(R.string.incorrect_email).equals(toast()));
        ((EditText) reset.findViewById(R.id.forpas)).setText("ann@example.org");
        click(reset, R.id.respass);
        await(() -> text(R.string.reset_password_success).equals(toast()));

        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email_login)).setText("ann@example.org");
        ((EditText) signIn.findViewById(R.id.pword_login)).setText("secret12");
        ((CheckBox) signIn.findViewById(R.id.privacy_policy_checkbox)).setChecked(true);
        click(signIn, R.id.login);
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(signIn).getString("idgenerated", null));
    }
}
