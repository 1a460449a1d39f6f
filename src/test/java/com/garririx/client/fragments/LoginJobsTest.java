/*
 * Exercises LoginActivity's three jobs, logging in, signing up and resetting a password, entered
 * either from SplashActivity's sign-in choice or by building LoginActivity directly, with a
 * start-mode extra for sign-up. Accounts are seeded straight through the test server's signUp with
 * the same "secret-" password pattern the login test types. Successful paths are checked through
 * the HomeActivity intent, the cached login data and the screens finishing. Validation paths are
 * checked through the text_login_error view, which assertError expects to be visible and to hold
 * the exact resource string. Outcomes that need a server round trip are waited for; checks the
 * screen makes on its own are asserted right after the click.
 */
package com.garririx.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.HomeActivity;
import com.garririx.client.activities.LoginActivity;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (log in), 3 (sign up) and 4 (reset password) on LoginActivity, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    // ---- job 2: log in

    @Test
    public void logInFromTheSignInChoiceOpensHome() {
        // The account must exist on the server before the login screen sends its request.
        account("loginjobs-in");
        SplashActivity splash = signInChoice();
        splash.findViewById(R.id.button_login).performClick();
        // The splash's login button starts LoginActivity, whose intent is then used to build it by
        // hand.
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        text(login, R.id.editxt_username).setText("loginjobs-in");
        EditText password = text(login, R.id.editxt_password);
        password.setText("secret-loginjobs-in");
        // The GO action on the password field submits the form; no button is clicked.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);

        // peek leaves the intent in place, so it can still be consumed on the next line.
        TestHost.waitFor("HomeActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Logging in opens home on tab 0; the -1 default makes a missing extra fail.
        assertEquals(0, home.getIntExtra(HomeActivity.KEY_STARTING_TAB, -1));
        assertEquals("loginjobs-in", Login.getCachedLoginData().optString("username"));
        assertTrue(login.isFinishing());
        // The login screen's result is handed back to the splash by hand, and the splash must then
        // finish too.
        shadowOf(splash).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void logInWithAnEmptyFieldAsksForBoth() {
        LoginActivity login = loginScreen(new Intent());
        text(login, R.id.editxt_username).setText("loginjobs-empty");

        // The missing password is caught on the device, so the error is checked right away without
        // waiting.
        login.findViewById(R.id.button_affirmative).performClick();

        assertError(login, R.string.please_enter_a_username_and_password);
    }

    @Test
    public void logInWithAWrongPasswordSaysSo() {
        account("loginjobs-wrong");
        LoginActivity login = loginScreen(new Intent());
        text(login, R.id.editxt_username).setText("loginjobs-wrong");
        text(login, R.id.editxt_password).setText("not-the-password");

        login.findViewById(R.id.button_affirmative).performClick();

        TextView error = text(login, R.id.text_login_error);
        // A wrong password is only known after the server replies, so the error view is polled
        // until it shows.
        TestHost.waitFor("login error", () -> error.getVisibility() == View.VISIBLE);
        assertError(login, R.string.your_username_or_password_is_incorrect);
    }

    // ---- job 3: sign up

    @Test
    public void signUpCreatesTheUserAndOpensHome() {
        SplashActivity splash = signInChoice();
        splash.findViewById(R.id.button_sign_up).performClick();
        // The splash's sign-up button starts the login screen in sign-up mode, which the test
        // takes from the started intent.
        LoginActivity login = loginScreen(shadowOf(splash).getNextStartedActivity());

        text(login, R.id.editxt_email).setText("loginjobs-new@example.com");
        text(login, R.id.editxt_username).setText("loginjobs-new");
        text(login, R.id.editxt_password).setText("new-password");
        text(login, R.id.editxt_password_confirm).setText("new-password");
        login.findViewById(R.id.button_affirmative).performClick();
        // Before sending, the app asks the user to confirm the email address, which is formatted
        // into the dialog's message.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.is_this_email_address_correct, "loginjobs-new@example.com"),
                shadowOf(confirm).getMessage().toString());
        // Only the positive button sends the sign-up.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("HomeActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("loginjobs-new", Login.getUsername());
        // the profile the app looked up on the server after signing up
        assertEquals("loginjobs-new", Login.getCachedLoginData().optString("username"));
        // optInt gives 0 for a missing id, so a positive id shows the cached profile came from the
        // server.
        assertTrue(Login.getCachedLoginData().optInt("id") > 0);
    }

    @Test
    public void signUpWithAnEmptyFieldAsksForAll() {
        // Sign-up mode is requested through the extra directly, without the splash.
        LoginActivity login = loginScreen(new Intent().putExtra(LoginActivity.KEY_START_MODE, LoginActivity.MODE_SIGN_UP));
        text(login, R.id.editxt_username).setText("loginjobs-noemail");
        text(login, R.id.editxt_password).setText("new-password");
        text(login, R.id.editxt_password_confirm).setText("new-password");

        login.findViewById(R.id.button_affirmative).performClick();

        // The email field is left empty, so local validation stops the sign-up.
        assertError(login, R.string.please_enter_an_email_username_password);
    }

    @Test
    public void signUpWithPasswordsThatDifferSaysSo() {
        LoginActivity login = loginScreen(new Intent().putExtra(LoginActivity.KEY_START_MODE, LoginActivity.MODE_SIGN_UP));
        text(login, R.id.editxt_email).setText("loginjobs-differ@example.com");
        text(login, R.id.editxt_username).setText("loginjobs-differ");
        text(login, R.id.editxt_password).setText("new-password");
        text(login, R.id.editxt_password_confirm).setText("other-password");

        login.findViewById(R.id.button_affirmative).performClick();

        // The mismatch is found locally, so no request is made and nothing is awaited.
        assertError(login, R.string.passwords_do_not_match);
    }

    // ---- job 4: reset password

    @Test
    public void resetPasswordSendsTheEmailToTheServer() {
        account("loginjobs-reset");
        LoginActivity login = resetScreen();
        text(login, R.id.editxt_email).setText("loginjobs-reset@example.com");

        // The server prints to the same System.out, so output is captured for the check below and
        // restored in finally even if the wait fails.
        PrintStream console = System.out;
        ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
        System.setOut(new PrintStream(serverOutput, true));
        try {
            login.findViewById(R.id.button_affirmative).performClick();
            // The screen finishes once the reset request succeeds.
            TestHost.waitFor("screen closed", login::isFinishing);
        } finally {
            System.setOut(console);
        }

        assertEquals(login.getString(R.string.password_reset_email_sent), ShadowToast.getTextOfLatestToast());
        // the server found the account by that address and made its reset link
        assertTrue(serverOutput.toString().contains("Password reset for loginjobs-reset:"));
    }

    @Test
    public void resetPasswordWithAnInvalidAddressSaysSo() {
        LoginActivity login = resetScreen();
        text(login, R.id.editxt_email).setText("not-an-address");

        login.findViewById(R.id.button_affirmative).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A malformed address is reported in a dialog, not in the error text view.
        assertEquals(login.getString(R.string.invalid_email_address), shadowOf(dialog).getMessage().toString());
        // The form stays open so the address can be corrected.
        assertFalse(login.isFinishing());
    }

    // ---- helpers

    private static void account(String username) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", username + "@example.com");
        form.put("username", username);
        form.put("password", "secret-" + username);
        // Creates the user directly on the server, bypassing the app's own sign-up screen.
        TestHost.server().signUp(form);
    }

    /** The launcher screen with no saved user, once the server has answered. */
    private static SplashActivity signInChoice() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login options only become visible once the splash has found no saved user.
        TestHost.waitFor("sign-in choice", () -> splash.findViewById(R.id.ll_login_options).getVisibility() == View.VISIBLE);
        return splash;
    }

    private static LoginActivity loginScreen(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The login screen's forgot-password button opens the reset form. */
    private static LoginActivity resetScreen() {
        LoginActivity login = loginScreen(new Intent());
        login.findViewById(R.id.iv_forgot_password).performClick();
        // Running the main looper's pending work lets the switch to the reset form finish before
        // the test fills the field.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * The generic return lets callers take an EditText or a TextView without a cast.
     */
    private static <T extends TextView> T text(LoginActivity login, int id) {
        return login.findViewById(id);
    }

    private static void assertError(LoginActivity login, int message) {
        TextView error = text(login, R.id.text_login_error);
        // The error view must be visible; its text is compared with the string resolved from the
        // resource id.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(message), error.getText().toString());
    }
}
