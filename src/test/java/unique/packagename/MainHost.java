/*
 * Drives the app end to end under Robolectric against the stub server, printing each reached
 * activity's visible texts and any new alert dialog. The run starts with a fresh Main, then opens
 * the authenticator's sign-up intent and signs in with fixed credentials. It confirms the number
 * step's two dialogs, then starts Main again and waits for its automatic-number error text. SHOWN
 * is shared by show and press, so each dialog is printed once and press never picks one it already
 * handled.
 */
package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * The app's host for trying it by hand (README): Main under Robolectric against the stub server,
 * taken through sign-in, the number step and Main's automatic number as a new user would, printing
 * what each screen shows. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainHost {

    /**
     * Dialogs already printed or pressed; membership here, not the shown-dialog list, is what
     * marks a dialog as seen.
     */
    private static final Set<Dialog> SHOWN = new HashSet<>();

    @Test
    public void run() throws Exception {
        StubServer server = TestSupport.startStub();
        Application app = RuntimeEnvironment.getApplication();
        String type = app.getString(R.string.account_type);
        // Registers the app's account type with the shadow AccountManager so Main can ask for an
        // account of that type.
        shadowOf(AccountManager.get(app)).addAuthenticator(type);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        show(main);
        // Calls the app's Authenticator as the account framework would, with null response and
        // options, and takes the activity intent it returns under KEY_INTENT.
        Intent signUp = new Authenticator(app).addAccount(null, type, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        System.out.println("Main asked for an account of type " + type + "; the authenticator opens " + signUp.getComponent().getShortClassName());
        final SignUpActivity signUpActivity = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        show(signUpActivity);
        ((EditText) signUpActivity.findViewById(R.id.signup_user_name)).setText("alice");
        ((EditText) signUpActivity.findViewById(R.id.signup_password)).setText("secret");
        signUpActivity.findViewById(R.id.signup_sign_in).performClick();
        // Sign-in completes asynchronously; the wait ends once the order button exists and is
        // enabled and the area spinner holds at least one entry, i.e. the number step is ready.
        TestSupport.waitFor(() -> signUpActivity.findViewById(R.id.order) != null && signUpActivity.findViewById(R.id.order).isEnabled()
                && ((AdapterView<?>) signUpActivity.findViewById(R.id.area_spinner)).getCount() > 0);
        show(signUpActivity);
        signUpActivity.findViewById(R.id.order).performClick();
        // Ordering brings two dialogs in turn; the second press finds a different dialog because
        // the first is already in SHOWN.
        press();
        press();

        // The user leaves the number step and starts the app again: Main now assigns a number itself.
        final Main again = Robolectric.buildActivity(Main.class).setup().get();
        // Main attempts the number on its own after start, so the host only waits, within
        // TestSupport's 10 s limit, for the loading text to equal this error string.
        final String error = app.getString(R.string.assign_automatically_did_number_error);
        TestSupport.waitFor(() -> error.equals(((TextView) again.findViewById(R.id.text_loading)).getText().toString()));
        show(again);
        System.out.println("alice has no funds on the stub's billing, so no number is bought and Main stays on the splash.");
        server.stop();
    }

    /** Prints the new dialog that shows and presses its OK. */
    private static void press() throws Exception {
        // Polls while running the main looper, so a dialog posted by a pending task can appear;
        // fails after 10 s if none does.
        TestSupport.waitFor(() -> showing() != null);
        AlertDialog dialog = showing();
        SHOWN.add(dialog);
        System.out.println("  [dialog] " + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the last matching dialog in the shown list, or null. ProgressDialog extends
     * AlertDialog, so it is excluded explicitly.
     */
    private static AlertDialog showing() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !SHOWN.contains(dialog) && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // SHOWN.add is true only the first time, so a dialog still open at a later show is not
            // printed again; every showing dialog, progress ones too, gets recorded.
            if (dialog.isShowing() && SHOWN.add(dialog) && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                System.out.println("  [dialog] " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }

    /**
     * Walks the view tree depth first and skips hidden views with their children. An adapter view
     * is summarised by its item count and selected row, not its children. A text view prints its
     * text or, when empty, its hint in parentheses.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            System.out.println("  [a choice of " + ((AdapterView<?>) view).getCount() + "]");
            if (((AdapterView<?>) view).getSelectedView() != null) {
                print(((AdapterView<?>) view).getSelectedView());
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            // An empty text view without a hint gives "(null)" through string concatenation and is
            // left out.
            if (!"(null)".equals(shown)) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
