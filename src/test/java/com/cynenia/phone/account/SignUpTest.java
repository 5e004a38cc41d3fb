/*
 * Walks the sign-up flow against the test backend: from the login screen, through phone
 * verification and number choice, to the account form. It checks both what the backend recorded
 * and what the screens show. startSignUp, validate, chooseNumber and fill must run in that order.
 * chooseNumber hands each finished screen's result back to the form controller that startSignUp
 * stored in the shared create field. Each step waits on a condition because the backend answers
 * asynchronously.
 */
package com.cynenia.phone.account;

import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.ui.AddCyneniaActivity;
import com.cynenia.phone.ui.CreateAccountActivity;
import com.cynenia.phone.ui.GetPrivatePhoneNumberActivity;
import com.cynenia.phone.ui.LoginActivity;
import com.cynenia.phone.ui.MainActivity;
import com.cynenia.phone.ui.SplashScreenActivity;
import com.cynenia.stub.server.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AccountTestBase {

    /**
     * Controller of the account form, kept across screens so chooseNumber can deliver the results
     * of the screens opened from it. It is set only by startSignUp.
     */
    private ActivityController<CreateAccountActivity> create;

    /** From the login screen's "no account" to the own-number screen. */
    private GetPrivatePhoneNumberActivity startSignUp(String phoneNumber) {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ActivityController<MainActivity> home = nextScreen(MainActivity.class);
        LoginActivity login = next(LoginActivity.class);
        home.pause(); // behind the login screen
        login.findViewById(R.id.create_account_button).performClick();
        create = nextScreen(CreateAccountActivity.class);
        GetPrivatePhoneNumberActivity phone = nextScreen(GetPrivatePhoneNumberActivity.class).get();
        text(phone, R.id.phone_number_edit).setText(phoneNumber);
        phone.findViewById(R.id.request_confirmation_code).performClick();
        // Waits until the backend holds a code for the number and the first code field is showing,
        // so validate never types into a hidden field.
        await("code sent", () -> backend.verificationCode(phoneNumber) != null && phone.findViewById(R.id.validation_code_1).isShown());
        return phone;
    }

    private void validate(GetPrivatePhoneNumberActivity phone, String code) {
        text(phone, R.id.validation_code_1).setText(code);
        phone.findViewById(R.id.validate_button).performClick();
    }

    /** Back on the form after the own number and a generated number. */
    private CreateAccountActivity chooseNumber(GetPrivatePhoneNumberActivity phone) {
        // The number screen finishes itself after a correct code, and only then is its result
        // handed back to the form.
        await("validated", phone::isFinishing);
        returnTo(create, phone);
        AddCyneniaActivity generate = nextScreen(AddCyneniaActivity.class).get();
        // The generated number is picked by state, area code and number. The first test checks
        // that the backend gives it no owner until the account exists.
        pickNumber(generate, "NY", "212", "+12125550102");
        await("number chosen", generate::isFinishing);
        returnTo(create, generate);
        return create.get();
    }

    private static void fill(CreateAccountActivity form, String user, String email) {
        text(form, R.id.username_edit).setText(user);
        text(form, R.id.email_edit).setText(email);
        // The same password goes into both fields, so only the user name and the email can make
        // the form refuse.
        text(form, R.id.password_edit).setText("carol123");
        text(form, R.id.repeat_password_edit).setText("carol123");
        form.findViewById(R.id.create_account_button).performClick();
    }

    @Test
    public void signUpVerifiesPhoneByCallPicksNumberCreatesAccountAndLogsIn() {
        // A code is sent, none arrives, the server calls and reads it out.
        GetPrivatePhoneNumberActivity phone = startSignUp("2125550199");
        phone.findViewById(R.id.no_code_button).performClick();
        host.waitFor(() -> false, 50);
        assertEquals("2125550199", text(phone, R.id.number_text).getText().toString());
        phone.findViewById(R.id.code_by_phone_button).performClick();
        await("call", () -> last(backend).channel.equals("call") && phone.findViewById(R.id.validation_code_1).isShown());
        // The newest outbox entry is the call that reads the code out. Removing every non-digit
        // leaves just the code to type.
        validate(phone, last(backend).text.replaceAll("\\D", ""));
        CreateAccountActivity form = chooseNumber(phone);
        assertTrue(backend.isPhoneValidated("+12125550199"));
        assertNull("generate mode allocates nothing", backend.owner("+12125550102"));

        // An empty email is refused on the form itself: the field shows the email error and the
        // backend never receives an account.
        fill(form, "carol", "");
        assertEquals(app.getString(R.string.ca_err_email), text(form, R.id.email_edit).getError().toString());
        assertNull(backend.account("carol"));

        fill(form, "carol", "carol-ann@example.com");
        next(MainActivity.class);
        assertTrue(form.isFinishing());
        await("Ready", () -> Softphone.getAccountManager().isInState(CyneniaAccountManager.State.Ready));
        // Once Ready, the backend account carries the email, the US country code, the chosen
        // number and a live session.
        assertEquals("carol-ann@example.com", backend.account("carol").email);
        assertEquals("US", backend.account("carol").iso31661);
        assertEquals("carol", backend.owner("+12125550102").username);
        assertTrue(backend.hasSession("carol"));
    }

    @Test
    public void wrongCodeAndTakenNameShowTheServerMessageAndKeepTheScreen() {
        GetPrivatePhoneNumberActivity phone = startSignUp("2125550199");
        String code = backend.verificationCode("2125550199");
        // Always a wrong code: 1111 if the real code is 0000, otherwise 0000.
        validate(phone, code.equals("0000") ? "1111" : "0000");
        await("refusal", () -> "The verification code is not correct".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(phone.isFinishing());
        validate(phone, code);
        CreateAccountActivity form = chooseNumber(phone);

        fill(form, "alice", "carol@example.com");
        await("refusal", () -> "The user name alice is already taken".equals(ShadowToast.getTextOfLatestToast()));
        // A taken name keeps the account manager in NoAccount and leaves the form open for another
        // try.
        assertTrue(Softphone.getAccountManager().isInState(CyneniaAccountManager.State.NoAccount));
        assertFalse(form.isFinishing());
    }

    /**
     * Reads under the backend's lock, the same lock these tests hold when changing backend data.
     * If nothing was sent yet, get(-1) throws.
     */
    private static Backend.Outgoing last(Backend backend) {
        synchronized (backend) {
            return backend.outbox.get(backend.outbox.size() - 1);
        }
    }
}
