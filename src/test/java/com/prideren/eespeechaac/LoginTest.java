/*
 * Tests LoginActivity's sign-up and sign-in and MainActivity's screen switching, using the Host
 * environment from setUp. submit builds a new LoginActivity, fills email, password and name,
 * clicks a button and idles the main looper. fails and opensMain then check the toast, the next
 * started activity, whether the login screen is finishing, and the Firebase user. idle and ref are
 * shared helpers from SharedButtonsTest.
 */
package com.prideren.eespeechaac;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.UUID;

import layout.*;

import static org.junit.Assert.*;
import static com.prideren.eespeechaac.EditDetailTest.*;
import static com.prideren.eespeechaac.SharedButtonsTest.idle;
import static com.prideren.eespeechaac.SharedButtonsTest.ref;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class LoginTest {
    final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpStoresCredentialsAndOpensMain() {
        auth.signOut();
        String email = UUID.randomUUID() + "@mail.example";
        LoginActivity login = submit(email, "secret", "Ann", R.id.btnSignUp);
        // Sign-up writes the given email and name under users/<uid>/credentials in the database.
        Map<?, ?> credentials = (Map<?, ?>) val(ref("users/" + auth.getCurrentUser().getUid() + "/credentials"));
        assertEquals(email, credentials.get("email"));
        assertEquals("Ann", credentials.get("name"));
        opensMain(login);
    }

    @Test
    public void errorsShowMessageAndOpenNothingUntilRightPassword() {
        Host.signUp("Ann");
        String email = auth.getCurrentUser().getEmail();
        auth.signOut();
        // Each failure must start nothing and leave no user signed in; the right password is only
        // tried after all of them.
        fails(email, "wrong", "", R.id.btnSignIn, "Sign in failed");
        fails(email, "", "", R.id.btnSignIn, "Please enter your email and password");
        // Prefixing "x" gives an unknown address used with a correct password.
        fails("x" + email, "secret", "", R.id.btnSignIn, "Sign in failed");
        // A name of a single space counts as no name for sign-up.
        fails(email, "secret", " ", R.id.btnSignUp, "Please enter your name, email and password");
        // The address already belongs to Ann's account, so sign-up fails even with a new name.
        fails(email, "secret", "Bob", R.id.btnSignUp, "Sign up failed");
        // Sign-in ignores the empty name field and opens MainActivity.
        opensMain(submit(email, "secret", "", R.id.btnSignIn));
    }

    @Test
    public void signedInUserGoesStraightToMain() {
        Host.signUp("Ann");
        opensMain(login());
    }

    @Test
    public void mainButtonsShowTheThreeScreens() {
        Host.signUp("Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ButtonFragment.class, shown(main, 0));
        shown(main, R.id.edit);
        assertEquals(ChatFragment.class, shown(main, R.id.btnChat));
        // Going from edit to chat swaps the fragment without adding a back stack entry.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(ButtonFragment.class, shown(main, R.id.btnButtons));
        assertEquals(MoreFragment.class, shown(main, R.id.btnMore));
    }

    /**
     * A button of 0 clicks nothing, so the call just reads the fragment now in frame_layout.
     */
    private static Class<?> shown(MainActivity main, int button) {
        if (button != 0) main.findViewById(button).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getClass();
    }

    private static LoginActivity login() {
        // Clearing recorded starts stops an earlier submit's MainActivity start in the same test
        // from being read as this one's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static LoginActivity submit(String email, String password, String name, int button) {
        LoginActivity login = login();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editName)).setText(name);
        login.findViewById(button).performClick();
        idle();
        return login;
    }

    private void fails(String email, String password, String name, int button, String message) {
        LoginActivity login = submit(email, password, name, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(auth.getCurrentUser());
    }

    private static void opensMain(Activity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the login screen closed itself after starting MainActivity.
        assertTrue(login.isFinishing());
    }
}
