/*
 * Robolectric tests of edit mode on the button grid. Each test signs up a user, seeds buttons
 * under eesButtons/<uid> through the field mine, and enters edit mode with openEdit. It then taps
 * cells and picks actions from the "Select Actions" dialog with pick. addedParent taps the add
 * button and finds the new record by its default title, "EES Button", to learn the level it was
 * written under. The delete test also uploads stored pictures with picture, so it can check that
 * deleting a button removes those files.
 */
package com.prideren.eespeechaac;

import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.prideren.common.EESButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;

import layout.ButtonEditFragment;
import layout.ButtonEditSubFragment;

import static android.os.Looper.getMainLooper;
import static com.prideren.eespeechaac.ButtonsTest.shown;
import static com.prideren.eespeechaac.ButtonsTest.tap;
import static com.prideren.eespeechaac.ButtonsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class EditButtonsTest {
    String uid;
    /**
     * Points at eesButtons/<uid>, the node every test seeds and reads back.
     */
    DatabaseReference mine;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
        mine = FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid);
    }

    @Test
    public void editOpensEditScreenWhoseAddWritesUnderTop() {
        MainActivity main = openEdit();
        assertEquals(ButtonEditFragment.class, shown(main).getClass());
        // In top-level edit mode a new button should be stored with parent "P" and then appear
        // first in the grid.
        assertEquals("P", addedParent(main));
        assertEquals("EES Button", title(main, 0));
    }

    @Test
    public void editSubButtonsOpensSubLevelInEditModeWhoseAddWritesUnderIt() {
        // Tapping A and picking action 1 should open A's sub-level in edit mode, where a new
        // button is stored with A's key as its parent.
        DatabaseReference a = mine.push();
        a.setValue(button("A", 1, "", "P"));
        MainActivity main = openEdit();
        tap(main, 0);
        pick(1);
        assertEquals(ButtonEditSubFragment.class, shown(main).getClass());
        assertEquals(a.getKey(), addedParent(main));
        assertEquals("EES Button", title(main, 0));
    }

    @Test
    public void returningToEditGridShowsEachAddedButtonOnce() {
        mine.push().setValue(button("A", 1, "", "P"));
        MainActivity main = openEdit();
        tap(main, 0);
        pick(1);
        shown(main).getView().findViewById(R.id.back).performClick();
        shadowOf(getMainLooper()).idle();
        addedParent(main);
        assertEquals(read().getChildrenCount(), ButtonsTest.grid(main).getAdapter().getCount());
    }

    @Test
    public void deleteRemovesButtonWithSubtreeAndStoredPictures() {
        // A is the parent of B and B the parent of C, while D stands alone at the top. A and C
        // carry uploaded pictures.
        DatabaseReference a = mine.push(), b = mine.push(), c = mine.push(), d = mine.push();
        String picA = picture(a), picC = picture(c);
        a.setValue(button("A", 1, picA, "P"));
        b.setValue(button("B", 1, "", a.getKey()));
        c.setValue(button("C", 1, picC, b.getKey()));
        d.setValue(button("D", 2, "", "P"));
        MainActivity main = openEdit();
        tap(main, 0);
        // Action 2 should be delete; the positive button of the confirm dialog then carries it
        // out.
        pick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        DataSnapshot all = read();
        // Only D should survive, which means B and C went with A's subtree, and both pictures
        // should be gone from storage.
        assertEquals(1, all.getChildrenCount());
        assertTrue(all.child(d.getKey()).exists());
        assertFalse(new File(URI.create(picA)).exists());
        assertFalse(new File(URI.create(picC)).exists());
        assertEquals("D", title(main, 0));
    }

    /**
     * The picture path goes in the fifth constructor argument and the parent key in the eighth;
     * "P" means top level.
     */
    static EESButton button(String title, long order, String picPath, String parent) {
        return new EESButton("", order, title, "FF0000", picPath, "", "Pic", parent);
    }

    /**
     * Clearing the started activities leaves getNextStartedActivity to report only what the test
     * itself triggers afterwards.
     */
    MainActivity openEdit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        shown(main).getView().findViewById(R.id.edit).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Picks an item of the "Select Actions" list. */
    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the add button and returns the parent stored with the new button. */
    String addedParent(MainActivity main) {
        // Idling lets the write land so the loop below finds the new record.
        shown(main).getView().findViewById(R.id.fabAdd).performClick();
        shadowOf(getMainLooper()).idle();
        // The record is found by its default title, so the result is null if none was written. If
        // more than one exists, the first match is returned.
        for (DataSnapshot s : read().getChildren()) {
            if ("EES Button".equals(s.child("title").getValue())) {
                return (String) s.child("parent").getValue();
            }
        }
        return null;
    }

    /**
     * Uploads three bytes to eesIcons/<uid>/<key>/pic and returns the download URL. The assertion
     * requires that URL to be a file URI whose file exists, which is what the delete test later
     * checks has gone.
     */
    String picture(DatabaseReference button) {
        StorageReference pic = FirebaseStorage.getInstance().getReference()
                .child("eesIcons").child(uid).child(button.getKey()).child("pic");
        pic.putBytes(new byte[]{1, 2, 3});
        shadowOf(getMainLooper()).idle();
        Task<Uri> url = pic.getDownloadUrl();
        shadowOf(getMainLooper()).idle();
        assertTrue(new File(URI.create(url.getResult().toString())).exists());
        return url.getResult().toString();
    }

    DataSnapshot read() {
        return SharedButtonsTest.read(mine);
    }
}
