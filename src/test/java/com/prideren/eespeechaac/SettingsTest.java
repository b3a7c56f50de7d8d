/*
 * Tests the settings screen that MainActivity's More button shows. It covers the language and
 * voice spinners fed by HostTextToSpeech's two voices, the column and row spinners that the button
 * grid saves and uses, logout, and the buy button. setUp prepares the Host environment, signs Ann
 * up, builds MainActivity and opens More. click performs a click and then idles the main looper,
 * so posted work such as the engine's init runs.
 */
package com.prideren.eespeechaac;

import android.content.Context;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class SettingsTest {
    MainActivity main;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
        Host.signUp("Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.btnMore);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    Spinner spinner(int id) {
        return main.findViewById(id);
    }

    @Test
    public void voicesFollowLanguageAndGridUsesSavedColumns() {
        Spinner voices = spinner(R.id.voice_spinner);
        // The screen starts on the English locale, whose only voice is the first one Host
        // registered.
        assertEquals("English (United States)", spinner(R.id.language_spinner).getSelectedItem().toString());
        assertEquals(1, voices.getCount());
        assertEquals("en-us-x-sfg-local", voices.getItemAtPosition(0).toString());
        // Position 1 is the French locale; idling lets the voice spinner refill. Its voice shows
        // as female_1-local, the part of the registered name after '#'.
        spinner(R.id.language_spinner).setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, voices.getCount());
        assertEquals("female_1-local", voices.getItemAtPosition(0).toString());
        // Positions 4 and 5 hold "5" and "6", as checked after reopening. Leaving for Buttons
        // saves them, and the grid then draws 5 columns.
        spinner(R.id.column_spinner).setSelection(4);
        spinner(R.id.row_spinner).setSelection(5);
        click(R.id.btnButtons);
        assertEquals(5, ((GridView) main.findViewById(R.id.gridview)).getNumColumns());
        // Reopening More restores every saved choice, language and voice included.
        click(R.id.btnMore);
        assertEquals("5", spinner(R.id.column_spinner).getSelectedItem());
        assertEquals("6", spinner(R.id.row_spinner).getSelectedItem());
        assertEquals("French (France)", spinner(R.id.language_spinner).getSelectedItem().toString());
        assertEquals("female_1-local", spinner(R.id.voice_spinner).getSelectedItem().toString());
    }

    @Test
    public void languageSavedUnderAnotherNameFallsBackToTheFirstWithItsVoices() {
        click(R.id.btnButtons);
        // While the settings screen is closed, this stores a language name that matches no spinner
        // entry, so reopening must fall back to entry 0 and its voice.
        main.getSharedPreferences("EES", Context.MODE_PRIVATE).edit().putString("savedLanguage", "Englisch (Vereinigte Staaten)").commit();
        click(R.id.btnMore);
        assertEquals("English (United States)", spinner(R.id.language_spinner).getSelectedItem().toString());
        assertEquals("en-us-x-sfg-local", spinner(R.id.voice_spinner).getSelectedItem().toString());
    }

    @Test
    public void leavingBeforeTheEngineStartsStillSavesTheGrid() {
        // These steps run only the fragment transactions and not the posted engine start, so More
        // is left before HostTextToSpeech delivers onInit.
        click(R.id.btnButtons);
        main.findViewById(R.id.btnMore).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        spinner(R.id.column_spinner).setSelection(4);
        main.findViewById(R.id.btnButtons).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The idle comes only after leaving; the column choice must still have reached the grid.
        shadowOf(getMainLooper()).idle();
        assertEquals(5, ((GridView) main.findViewById(R.id.gridview)).getNumColumns());
    }

    @Test
    public void logOutOpensLogin() {
        // Logout signs the user out, starts LoginActivity and finishes MainActivity.
        click(R.id.logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void buyOpensSubscriptions() {
        // The buy button starts SubscriptionsActivity.
        click(R.id.buy_btn);
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
