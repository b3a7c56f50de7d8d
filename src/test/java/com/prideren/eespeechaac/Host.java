/*
 * Prepares each Robolectric test's environment. setUp registers two subscriptions with a
 * StandInBillingService and makes the shadow application hand that object to any bind with the
 * billing BIND intent for the store's package. It also registers an English and a French voice
 * with HostTextToSpeech. signUp fills LoginActivity's sign-up form to get a new, signed-in
 * Firebase user. Tests call setUp in @Before before signUp or building any activity, so the
 * billing bind and the voice list are ready when screens start.
 */
package com.prideren.eespeechaac;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import org.robolectric.Robolectric;

import com.android.vending.billing.StandInBillingService;

import java.util.Locale;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start example and the tests: binds the billing stand-in for the store's
 * intent and gives the text-to-speech shadow its voices.
 */
public class Host {
    /**
     * Subscription SKUs; tests use them to record purchases on the returned service and as keys in
     * the "EES" shared preferences.
     */
    public static final String MONTHLY = "com.prideren.eespeechaac.monthly";
    public static final String ANNUALLY = "com.prideren.eespeechaac.annually";

    public static StandInBillingService setUp(Application application) {
        StandInBillingService store = new StandInBillingService()
                .addSubscription(MONTHLY, "Monthly", "$1.99", "Monthly membership")
                .addSubscription(ANNUALLY, "Annual", "$19.99", "Annual membership");
        // Robolectric routes a bind to the store only for an intent matching this one in both
        // action and package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        // Two voices in different locales give the language spinner two entries; SettingsTest
        // checks the voice shown for each.
        HostTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, null));
        HostTextToSpeech.addVoice(new Voice("fr-fr-x-vlf#female_1-local", Locale.FRANCE, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, null));
        return store;
    }

    /** Signs up a new user with a unique email through LoginActivity, which signs it in; returns its uid. */
    public static String signUp(String name) {
        // Signing out first makes LoginActivity show its form instead of going straight to
        // MainActivity.
        FirebaseAuth.getInstance().signOut();
        // A random UUID email makes each call's account new, so sign-up never meets an address
        // already taken.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText(UUID.randomUUID() + "@mail.example");
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        ((EditText) login.findViewById(R.id.editName)).setText(name);
        login.findViewById(R.id.btnSignUp).performClick();
        // Sign-up finishes in posted main-thread work; without idling, getCurrentUser below would
        // still be null and the call would throw.
        shadowOf(getMainLooper()).idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
