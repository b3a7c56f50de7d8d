/*
 * Tests SubscriptionsActivity against the StandInBillingService that Host.setUp returns, and the
 * premium gate on editing a fifth button. open builds the activity, idles so the store list loads,
 * and lays the list out so rows exist. row reads one text from a laid-out row, and flag reads the
 * purchase boolean the app keeps under the SKU in the "EES" preferences. editFifth writes five
 * buttons, opens the edit grid, taps the fifth cell and picks its menu's first item, so a test
 * then sees either EditDetailActivity started or a dialog.
 */
package com.prideren.eespeechaac;

import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StandInBillingService;
import com.google.firebase.database.FirebaseDatabase;
import com.prideren.common.EESButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class SubscriptionsTest {
    /**
     * Kept so a test can record a purchase before opening the screen.
     */
    StandInBillingService store;
    String uid;

    @Before
    public void setUp() {
        store = Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
    }

    RecyclerView open() {
        SubscriptionsActivity a = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerSubscriptions);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    String row(RecyclerView rv, int i, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }

    boolean flag(String sku) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EES", 0).getBoolean(sku, false);
    }

    @Test
    public void listsBothUnpurchasedAndRefusedPurchaseRecordsNothing() {
        RecyclerView rv = open();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("$1.99", row(rv, 0, R.id.subscriptionPrice));
        assertEquals("$19.99", row(rv, 1, R.id.subscriptionPrice));
        assertEquals("Not purchased", row(rv, 0, R.id.subscriptionStatus));
        assertEquals("Not purchased", row(rv, 1, R.id.subscriptionStatus));
        // Tapping the monthly row starts a purchase that is refused. The status stays, and the
        // flag is stored as false rather than left unset.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Not purchased", row(rv, 0, R.id.subscriptionStatus));
        assertFalse(flag(Host.MONTHLY));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("EES", 0).contains(Host.MONTHLY));
    }

    @Test
    public void recordedPurchaseShowsAndUnlocksFifthButton() {
        // Recorded before opening, so the screen's query finds it and sets the monthly flag.
        store.recordPurchase(Host.MONTHLY);
        RecyclerView rv = open();
        assertEquals("Purchased", row(rv, 0, R.id.subscriptionStatus));
        assertEquals("Not purchased", row(rv, 1, R.id.subscriptionStatus));
        assertTrue(flag(Host.MONTHLY));
        // With the flag set, the fifth button's first menu item opens EditDetailActivity.
        MainActivity main = editFifth();
        assertEquals(EditDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fifthButtonWithoutSubscriptionShowsPremiumMessage() {
        // Without a subscription no activity starts, and a dialog shows the premium message.
        MainActivity main = editFifth();
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Premium Membership allows you to create the unlimited buttons", message.getText().toString());
    }

    @Test
    public void lapsedPurchaseCountsForItsTermOnly() {
        // Purchase dates are stored under SKU + "Date". A monthly one 40 days old no longer
        // counts; an annual one 100 days old still does.
        long day = 86400000L, now = System.currentTimeMillis();
        android.content.SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EES", 0).edit();
        prefs.putLong(Host.MONTHLY + "Date", now - 40 * day).commit();
        assertNull(shadowOf(editFifth()).getNextStartedActivity());
        prefs.putLong(Host.ANNUALLY + "Date", now - 100 * day).commit();
        assertNotNull(shadowOf(editFifth()).getNextStartedActivity());
    }

    @Test
    public void noStoreLeavesListEmpty() {
        // With the billing bind refused there is no store to query, so the list gets no rows.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals(0, open().getAdapter().getItemCount());
    }

    MainActivity editFifth() {
        // Writes orders 1 to 5 under new push keys, all top level with parent "P".
        for (int i = 1; i <= 5; i++) {
            FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid).push()
                    .setValue(new EESButton("", i, "B" + i, "FF0000", "", "", "Pic", "P"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Clears the starts recorded during MainActivity's setup, so only the edit step's start is
        // read.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridview);
        // Measuring and laying out creates the grid's children; getChildAt(4) is then the fifth
        // cell.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1200);
        grid.performItemClick(grid.getChildAt(4), 4, 0);
        // Idling shows the cell's menu dialog; its item 0 then leads to the edit screen or to the
        // premium dialog.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        return main;
    }
}
