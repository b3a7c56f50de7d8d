/*
 * Robolectric tests of EditDetailActivity and LoadButtonActivity. setUp stores one Vid button,
 * Eat, under eesButtons/<uid> and keeps its node. The tests then save title, colour and picture
 * edits, check that malformed colours are refused, and pick a button for a chat message. The save
 * overloads fill in the title and colour fields and press save. grid, tap and val are shared
 * helpers that idle first, so the database work finishes before each check.
 */
package com.prideren.eespeechaac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.*;
import com.prideren.common.EESButton;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static com.prideren.eespeechaac.SharedButtonsTest.idle;
import static com.prideren.eespeechaac.SharedButtonsTest.ref;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class EditDetailTest {
    String uid;
    DatabaseReference node;
    /**
     * A Vid button whose first argument, file:/v.mp4, is later expected to appear as the message's
     * contentPath.
     */
    EESButton btn = new EESButton("file:/v.mp4", 1, "Eat", "00FF00", "", "", "Vid", "P");

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
        node = ref("eesButtons/" + uid).push();
        node.setValue(btn);
        // id is set after setValue, so the stored record keeps an empty id while this in-memory
        // copy, sent as the btn extra, carries the push key.
        btn.id = node.getKey();
    }

    @Test
    public void editFromGridSavesTitleAndColourThatTheGridShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Edit mode, then tapping the cell and picking item 0 of the action list, is expected to
        // start EditDetailActivity.
        main.findViewById(R.id.edit).performClick();
        tap(main, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        // " #0000ff " is expected to be stored as "0000ff" with the spaces and hash removed, and
        // the cell then shows it as the opaque colour 0xFF0000FF.
        EditDetailActivity edit = save(shadowOf(main).getNextStartedActivity(), "Drink", " #0000ff ");
        assertTrue(edit.isFinishing());
        assertEquals("0000ff", val(node.child("color")));
        View cell = grid(main).getChildAt(0);
        assertEquals("Drink", title(cell));
        assertEquals(0xFF0000FF, ((ColorDrawable) cell.getBackground()).getColor());
    }

    @Test
    public void savedPictureEndsAsTheStoredFileUrl() throws Exception {
        // A real 4x4 PNG gives the picture flow an image file that can actually be decoded.
        File png = File.createTempFile("pic", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditDetailActivity edit = Robolectric.buildActivity(EditDetailActivity.class, intent()).setup().get();
        edit.findViewById(R.id.btnPicture).performClick();
        // Answers the picker request as if the user chose the PNG, handing its file URI back as
        // the result data.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        save(edit, "Eat", "00FF00");
        assertTrue(edit.isFinishing());
        String pic = (String) val(node.child("picPath"));
        // The stored picPath should be a file: URL under eesIcons/<uid>/<id>/pic that names a real
        // file.
        assertTrue(pic, pic.startsWith("file:") && pic.contains("eesIcons/" + uid + "/" + btn.id + "/pic"));
        assertTrue(new File(Uri.parse(pic).getPath()).isFile());
    }

    @Test
    public void malformedColourIsRefusedAndNothingWritten() {
        // Each value is refused: GGHHII and red contain non-hex letters, 12345 has five digits,
        // and # leaves nothing after the hash. Resetting the toasts each round makes the latest
        // toast belong to that attempt.
        for (String colour : new String[] {"GGHHII", "12345", "#", "red"}) {
            ShadowToast.reset();
            assertFalse(save(intent(), "Drink", colour).isFinishing());
            assertEquals("Please enter a colour as hex, e.g. ECF0F1", ShadowToast.getTextOfLatestToast());
        }
        // The stored title and colour are unchanged, so none of the refused saves wrote anything.
        assertEquals("Eat", val(node.child("title")));
        assertEquals("00FF00", val(node.child("color")));
    }

    @Test
    public void leafPickedForChatIsWrittenAsMessage() {
        // The conversation's location is the uid itself, so the message is expected under
        // conversations/<uid>.
        ref("users/" + uid + "/conversations/bob/location").setValue(uid);
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class, new Intent()
                .putExtra("chatId", uid).putExtra("toUserId", "bob").putExtra("fromUserId", uid)).setup().get();
        chat.findViewById(R.id.btnLoad).performClick();
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        // LoadButtonActivity is built from the request that btnLoad started, and its result is
        // handed back to the chat by receiveResult.
        LoadButtonActivity load = Robolectric.buildActivity(LoadButtonActivity.class, request).setup().get();
        tap(load, 0);
        assertTrue(load.isFinishing());
        shadowOf(chat).receiveResult(request, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        idle();
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) val(ref("conversations/" + uid))).values().iterator().next();
        assertEquals("Eat", message.get("title"));
        assertEquals("Vid", message.get("type"));
        assertEquals("file:/v.mp4", message.get("contentPath"));
    }

    @Test
    public void buttonWithSubButtonsOpensThemAndTheirLeafIsPicked() {
        // Food sits at the top with order 0 and Apple is its child. The first tap should open
        // Food's children in place, and the second should return Apple as the selectedBtn extra.
        DatabaseReference food = ref("eesButtons/" + uid).push();
        food.setValue(new EESButton("", 0, "Food", "FF0000", "", "", "Pic", "P"));
        ref("eesButtons/" + uid).push().setValue(new EESButton("", 1, "Apple", "00FF00", "", "", "Pic", food.getKey()));
        LoadButtonActivity load = Robolectric.buildActivity(LoadButtonActivity.class).setup().get();
        tap(load, 0);
        assertEquals("Apple", title(grid(load).getChildAt(0)));
        tap(load, 0);
        assertEquals("Apple", shadowOf(load).getResultIntent().<EESButton>getParcelableExtra("selectedBtn").title);
    }

    private Intent intent() {
        return new Intent().putExtra("btn", btn);
    }

    /**
     * Builds a fresh EditDetailActivity from the intent and then saves through the overload below.
     */
    private static EditDetailActivity save(Intent intent, String title, String colour) {
        return save(Robolectric.buildActivity(EditDetailActivity.class, intent).setup().get(), title, colour);
    }

    /**
     * Fills in the title and colour, presses save and idles, returning the activity so callers can
     * check isFinishing.
     */
    private static EditDetailActivity save(EditDetailActivity edit, String title, String colour) {
        ((EditText) edit.findViewById(R.id.editTitle)).setText(title);
        ((EditText) edit.findViewById(R.id.editColor)).setText(colour);
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        return edit;
    }

    private static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.text)).getText().toString();
    }

    static GridView grid(Activity activity) {
        idle();
        GridView grid = activity.findViewById(R.id.gridview);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1200);
        return grid;
    }

    /**
     * The item id passed is always 0; only the position selects the cell.
     */
    static void tap(Activity activity, int position) {
        GridView grid = grid(activity);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    /**
     * Reads the node once through SharedButtonsTest.read and returns its raw value, which is null
     * when the node is absent.
     */
    static Object val(DatabaseReference ref) {
        return SharedButtonsTest.read(ref).getValue();
    }
}
