/*
 * Tests copying buttons from the mktPlace tree in the Firebase Realtime Database, sharing a button
 * with a contact, and adding or removing shared buttons, all through MainActivity's edit screen
 * and its upload menu. setUp signs Ann up and seeds mktPlace: a children chain TsAnimals, TsCat,
 * TsKitten and one adult top-level button. A button's parent field holds its parent's key, or "P"
 * at top level. Every click is followed by idle, so posted database callbacks and dialogs run
 * before assertions. LoginTest also uses idle and ref.
 */
package com.prideren.eespeechaac;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.prideren.common.EESButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Download from mktPlace, sharing a button to a contact, and viewing/adding/removing shared buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class SharedButtonsTest {
    /**
     * Ann's uid from setUp; tests that later sign in as Bob still use it as Ann's key.
     */
    String uid;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
        put("mktPlace/child/tsAnimals", "TsAnimals", "P");
        put("mktPlace/child/tsCat", "TsCat", "tsAnimals");
        put("mktPlace/child/tsKitten", "TsKitten", "tsCat");
        put("mktPlace/adult/tsWork", "TsWork", "P");
    }

    @Test
    public void downloadListsTypeTopLevelDescendsAndCopiesSubtree() {
        // Item 0 of the upload menu opens the download screen, which starts on the children type
        // and lists only top-level buttons.
        Activity m = openFromUpload(0);
        List<String> t = titles(m);
        assertTrue(t.contains("TsAnimals"));
        // TsWork is an adult button and TsCat is not top-level, so neither shows.
        assertFalse(t.contains("TsWork") || t.contains("TsCat"));
        m.findViewById(R.id.radio_adults).performClick();
        idle();
        assertTrue(titles(m).contains("TsWork"));
        assertFalse(titles(m).contains("TsAnimals"));
        m.findViewById(R.id.radio_children).performClick();
        idle();
        // Tapping a button that has children descends to them.
        cell(m, "TsAnimals").performClick();
        idle();
        assertEquals("[TsCat]", titles(m).toString());
        // Downloading TsCat copies it and its descendant TsKitten into eesButtons/<uid> under new
        // keys. The copy's root gets parent "P", and TsKitten's parent is rewritten to TsCat's new
        // key.
        cell(m, "TsCat").findViewById(R.id.button_download).performClick();
        idle();
        DataSnapshot mine = read("eesButtons/" + uid);
        assertEquals(2, mine.getChildrenCount());
        String cat = key(mine, "title", "TsCat");
        assertEquals("P", mine.child(cat + "/parent").getValue());
        assertEquals(cat, mine.child(key(mine, "title", "TsKitten") + "/parent").getValue());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pre-defined buttons"));
    }

    @Test
    public void downloadLeafTapStaysBackClimbsHomeResetsBackAtTopLeaves() {
        Activity m = openFromUpload(0);
        // Below the top level a home button appears and the type radio group hides.
        cell(m, "TsAnimals").performClick();
        idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.home).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.radio_button_group).getVisibility());
        cell(m, "TsCat").performClick();
        idle();
        // TsKitten has no children, so tapping it keeps the current level.
        cell(m, "TsKitten").performClick();
        idle();
        assertEquals("[TsKitten]", titles(m).toString());
        // Back climbs one level, from TsCat's children to TsAnimals' children.
        m.findViewById(R.id.back).performClick();
        idle();
        assertEquals("[TsCat]", titles(m).toString());
        m.findViewById(R.id.home).performClick();
        idle();
        assertTrue(titles(m).contains("TsAnimals"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.radio_button_group).getVisibility());
        // Back at the top level leaves the download screen for the edit screen and its upload
        // button.
        m.findViewById(R.id.back).performClick();
        idle();
        assertNull(m.findViewById(R.id.radio_button_group));
        assertNotNull(m.findViewById(R.id.upload));
    }

    @Test
    public void shareListsForContactWhoAddsSubtreeThenRemovesShare() {
        String ann = uid, annMail = mail();
        String bob = Host.signUp("Bob"), bobMail = mail();
        // Bob's signUp left Bob signed in; Ann signs back in with the password that Host.signUp
        // sets.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(annMail, "secret");
        idle();
        // Ann owns Fruit with child Apple, and Bob is an accepted contact. Bob already holds two
        // shares: one naming a missing button and one from a contact with no credentials.
        put("eesButtons/" + ann + "/f", "Fruit", "P");
        ref("eesButtons/" + ann + "/f/picPath").setValue("");
        put("eesButtons/" + ann + "/a", "Apple", "f");
        ref("users/" + ann + "/contacts/" + bob + "/acpt").setValue("Y");
        ref("sharedBtns/" + bob + "/gone").setValue(share("missing", ann));
        // The contact is accepted but has no users/<id>/credentials node; the share list of
        // contacts still shows only Bob.
        ref("users/" + ann + "/contacts/noCredentials/acpt").setValue("Y");
        ref("sharedBtns/" + bob + "/fromNoCredentials").setValue(share("f", "noCredentials"));

        Activity m = edit();
        shareFirstButton(m);
        View row = row(m, R.id.recyclerSharedContacts, 1);
        assertEquals(bobMail, ((TextView) row.findViewById(R.id.contactEmail)).getText().toString());
        // Tapping Bob asks for confirmation. Its positive button writes a share under
        // sharedBtns/<bob> with Fruit's key in btnId and Ann's uid in from.
        row.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DataSnapshot shares = read("sharedBtns/" + bob);
        // Three: the two seeded shares plus the new one.
        assertEquals(3, shares.getChildrenCount());
        assertEquals(ann, shares.child(key(shares, "btnId", "f") + "/from").getValue());

        FirebaseAuth.getInstance().signInWithEmailAndPassword(bobMail, "secret");
        idle();
        // Item 1 of the upload menu is Bob's shared-buttons list. Of his three shares only Fruit's
        // shows; the missing button and the sender without credentials are left out.
        m = openFromUpload(1);
        row = row(m, R.id.recyclerSharedButtons, 1);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.sharedContactName)).getText().toString());
        assertEquals(annMail, ((TextView) row.findViewById(R.id.sharedContactEmail)).getText().toString());
        // Add copies Fruit and Apple into Bob's buttons under new keys, with parents relinked as
        // in a download.
        row.findViewById(R.id.add).performClick();
        idle();
        DataSnapshot mine = read("eesButtons/" + bob);
        assertEquals(2, mine.getChildrenCount());
        assertEquals("P", mine.child(key(mine, "title", "Fruit") + "/parent").getValue());
        assertEquals(key(mine, "title", "Fruit"), mine.child(key(mine, "title", "Apple") + "/parent").getValue());
        // After confirmation, delete removes only this share, so the two unlisted ones remain and
        // the list is empty.
        row.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, read("sharedBtns/" + bob).getChildrenCount());
        row(m, R.id.recyclerSharedButtons, 0);
    }

    @Test
    public void closedShareScreensStopFollowingAndLateCopiesEndQuietly() {
        String ann = uid, annMail = mail();
        String bob = Host.signUp("Bob");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(annMail, "secret");
        idle();
        put("eesButtons/" + ann + "/f", "Fruit", "P");
        put("eesButtons/" + bob + "/b", "Bread", "P");
        // Ann holds one share from Bob that points at his Bread button; they are not contacts yet.
        ref("sharedBtns/" + ann + "/s1").setValue(share("b", bob));

        Activity m = openFromUpload(1);
        RecyclerView shared = m.findViewById(R.id.recyclerSharedButtons);
        // Back is pressed before idling, so the Bread copy finishes after the shared screen has
        // closed.
        row(m, R.id.recyclerSharedButtons, 1).findViewById(R.id.add).performClick();
        m.findViewById(R.id.back).performClick();
        idle();
        m.findViewById(R.id.upload).performClick();
        idle();
        // The TsAnimals download is likewise clicked and left before idling.
        pick(0);
        cell(m, "TsAnimals").findViewById(R.id.button_download).performClick();
        m.findViewById(R.id.back).performClick();
        idle();
        // Both late copies still land in the edit grid.
        List<String> copied = titles(m);
        assertTrue(copied.contains("Bread") && copied.contains("TsAnimals"));

        // The contact list's RecyclerView is kept so it can still be checked after the share
        // screen closes.
        shareFirstButton(m);
        RecyclerView contacts = m.findViewById(R.id.recyclerSharedContacts);
        m.findViewById(R.id.back).performClick();
        idle();
        // A contact and a share written after both screens closed must not reach their adapters:
        // shared stays at 1 and contacts at 0.
        ref("users/" + ann + "/contacts/" + bob + "/acpt").setValue("Y");
        ref("sharedBtns/" + ann + "/s2").setValue(share("b", bob));
        idle();
        assertEquals(1, shared.getAdapter().getItemCount());
        assertEquals(0, contacts.getAdapter().getItemCount());
    }

    /**
     * Runs all work posted to the main looper, including database listener callbacks, fragment
     * transactions and dialogs.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * path may hold several '/'-separated segments, which child accepts.
     */
    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /**
     * Writes an EESButton with the given title and parent key ("P" at top level); its other fields
     * are fixed.
     */
    static void put(String path, String title, String parent) {
        ref(path).setValue(new EESButton("", 1, title, "FF0000", "file:///ts.png", "", "Pic", parent));
    }

    /**
     * A share as stored under sharedBtns/<receiver>: btnId is the sender's button key and from is
     * the sender's uid.
     */
    static Map<String, Object> share(String btnId, String from) {
        Map<String, Object> m = new HashMap<>();
        m.put("btnId", btnId);
        m.put("from", from);
        return m;
    }

    static String mail() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    static DataSnapshot read(String path) {
        return read(ref(path));
    }

    /**
     * The one-element array lets the listener hand back its snapshot, and idle delivers it. The
     * result is null if the read is cancelled or no callback arrived.
     */
    static DataSnapshot read(Query query) {
        final DataSnapshot[] s = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot d) { s[0] = d; }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return s[0];
    }

    /**
     * Returns the key of the first child whose field equals value, or null if none does; value
     * must not be null.
     */
    static String key(DataSnapshot parent, String field, String value) {
        for (DataSnapshot c : parent.getChildren())
            if (value.equals(c.child(field).getValue())) return c.getKey();
        return null;
    }

    /**
     * Builds a new MainActivity, lets its first screen load, then opens the edit screen.
     */
    static Activity edit() {
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        m.findViewById(R.id.edit).performClick();
        idle();
        return m;
    }

    /**
     * Clicks entry item in the latest AlertDialog's list; both the upload menu and a button's menu
     * are such dialogs.
     */
    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        idle();
    }

    /** Taps the edit grid's first button and picks "share" in its menu. */
    static void shareFirstButton(Activity m) {
        GridView g = m.findViewById(R.id.gridview);
        // The grid has no children until measured and laid out, so getChildAt(0) would be null
        // without these steps.
        g.measure(0, 0);
        g.layout(0, 0, 1000, 1200);
        g.performItemClick(g.getChildAt(0), 0, 0);
        idle();
        // Item 3 of a button's menu is share.
        pick(3);
    }

    /**
     * item 0 opens the download screen and item 1 opens the shared-buttons list.
     */
    static Activity openFromUpload(int item) {
        Activity m = edit();
        m.findViewById(R.id.upload).performClick();
        idle();
        pick(item);
        return m;
    }

    /**
     * Builds each cell from the adapter rather than reading laid-out children, so every item is
     * seen without layout.
     */
    static List<String> titles(Activity m) {
        GridView g = m.findViewById(R.id.gridview);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            t.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.text)).getText().toString());
        return t;
    }

    /**
     * Returns a newly built view that is not in the grid; clicks on it still reach the listeners
     * the adapter set.
     */
    static View cell(Activity m, String title) {
        GridView g = m.findViewById(R.id.gridview);
        return g.getAdapter().getView(titles(m).indexOf(title), null, g);
    }

    /** Lays the list out, checks its row count and returns its first row. */
    static View row(Activity m, int id, int count) {
        RecyclerView rv = m.findViewById(id);
        assertEquals(count, rv.getAdapter().getItemCount());
        // Exact sizes give the list real bounds, so its view holders get bound; with a count of 0
        // the result is null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return count == 0 ? null : rv.findViewHolderForAdapterPosition(0).itemView;
    }
}
