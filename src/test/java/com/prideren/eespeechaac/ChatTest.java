/*
 * Robolectric tests of the contact and chat screens. Users are created with Host.signUp, and the
 * one signed up last is the current user. Accounts are switched with signIn. Each test either
 * drives the screens the way a user would or seeds raw nodes under users/<uid>/contacts,
 * users/<uid>/conversations and conversations/<location>. The screens are reached by tapping the
 * chat tab in MainActivity and then an item of the add dialog; the intent that dialog starts
 * builds the next activity. Results are checked both in the rendered rows and by reading the
 * database back with val. The tests cover invitations, shared conversations, entries pointing at
 * users with no record, listeners on closed screens and recycled rows.
 */
package com.prideren.eespeechaac;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.prideren.eespeechaac.SharedButtonsTest.idle;
import static com.prideren.eespeechaac.SharedButtonsTest.read;
import static com.prideren.eespeechaac.SharedButtonsTest.ref;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class ChatTest {

    @Before
    public void setUp() {
        // Only Host.setUp is shared; each test signs up its own users in the order its assertions
        // depend on.
        Host.setUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchAddsContactOnBothSidesAndAcceptTurnsBothAccepted() {
        // mail() is read right after Bob's sign-up because it returns the current user's address;
        // Ann signs up last and so is the one driving the screens.
        String bob = Host.signUp("Bob"), bobMail = mail();
        String ann = Host.signUp("Ann");
        // Item 1 of the add dialog is expected to start ContactsActivity.
        ContactsActivity annList = open(chat(), 1, ContactsActivity.class);
        SearchView search = annList.findViewById(R.id.searchContact);
        // The extra leading x makes the query match no user, which should give the verify message;
        // the exact address should instead show a confirm dialog whose message is that address.
        search.setQuery("x" + bobMail, true);
        idle();
        assertEquals("Please verify the email address, and try again!", message());
        search.setQuery(bobMail, true);
        idle();
        assertEquals(bobMail, message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the invite, the inviting side is expected to hold acpt P and init Y, and the
        // invited side acpt A and init N.
        String annSide = "users/" + ann + "/contacts/" + bob, bobSide = "users/" + bob + "/contacts/" + ann;
        assertEquals("P", val(annSide + "/acpt"));
        assertEquals("Y", val(annSide + "/init"));
        assertEquals("A", val(bobSide + "/acpt"));
        assertEquals("N", val(bobSide + "/init"));
        assertEquals("Pending", text(row(annList, R.id.recyclerContacts), R.id.accept));

        // Switches the current user to Bob before his own contact list is opened.
        signIn(bobMail);
        ContactsActivity bobList = open(chat(), 1, ContactsActivity.class);
        View row = row(bobList, R.id.recyclerContacts);
        assertEquals("Ann", text(row, R.id.contactName));
        assertEquals("Accept", text(row, R.id.accept));
        assertEquals(View.VISIBLE, row.findViewById(R.id.deny).getVisibility());
        // Accepting should set acpt to Y on both sides. Ann's list, built earlier and still open,
        // is expected to show Accepted as well, which checks that it keeps following the database.
        row.findViewById(R.id.accept).performClick();
        idle();
        assertEquals("Y", val(annSide + "/acpt"));
        assertEquals("Y", val(bobSide + "/acpt"));
        assertEquals("Accepted", text(row(bobList, R.id.recyclerContacts), R.id.accept));
        assertEquals("Accepted", text(row(annList, R.id.recyclerContacts), R.id.accept));
    }

    @Test
    public void acceptedContactOpensSharedConversationWhoseTextIsListedLastAndSpoken() {
        // Cid is only pending (P) for Ann while Bob is accepted on both sides, so the new-chat
        // picker should list exactly one contact, Bob.
        String cid = Host.signUp("Cid");
        String bob = Host.signUp("Bob"), bobMail = mail();
        String ann = Host.signUp("Ann");
        ref("users/" + ann + "/contacts/" + bob + "/acpt").setValue("Y");
        ref("users/" + bob + "/contacts/" + ann + "/acpt").setValue("Y");
        ref("users/" + ann + "/contacts/" + cid + "/acpt").setValue("P");
        NewChatActivity picker = open(chat(), 0, NewChatActivity.class);
        View row = row(picker, R.id.recyclerContacts);
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) picker.findViewById(R.id.recyclerContacts))
                .getAdapter().getItemCount());
        assertEquals("Bob", text(row, R.id.contactName));
        // Picking Bob should create one conversation location, store it under both users, and pass
        // it on as the chatId extra.
        row.performClick();
        idle();
        String loc = (String) val("users/" + ann + "/conversations/" + bob + "/location");
        assertNotNull(loc);
        assertEquals(loc, val("users/" + bob + "/conversations/" + ann + "/location"));
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(loc, intent.getStringExtra("chatId"));

        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class, intent).setup().get();
        EditText edit = chat.findViewById(R.id.editWriteMessage);
        // Sending with an empty text field is expected to write nothing, so the conversation node
        // stays absent.
        chat.findViewById(R.id.btnSend).performClick();
        idle();
        assertNull(val("conversations/" + loc));
        for (String text : new String[] {"Hi", "Bye"}) {
            edit.setText(text);
            chat.findViewById(R.id.btnSend).performClick();
            idle();
        }
        Map<?, ?> messages = (Map<?, ?>) val("conversations/" + loc);
        assertEquals(2, messages.size());
        Map<?, ?> first = (Map<?, ?>) messages.values().iterator().next();
        assertEquals("Hi", first.get("title"));
        assertEquals("Txt", first.get("type"));
        assertEquals(ann, first.get("fromID"));
        assertEquals(bob, first.get("toID"));
        row = row(chat, R.id.recyclerChat);
        assertEquals("Hi", text(row, R.id.chatMessage));
        // Tapping a message row is expected to speak its text.
        row.performClick();
        idle();
        assertEquals("Hi", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // As Bob, the chat list should show Ann as the name and the last message, Bye, as its
        // preview.
        signIn(bobMail);
        MainActivity main = chat();
        ListView list = main.findViewById(R.id.listview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1200);
        assertEquals("Ann", text(list.getChildAt(0), R.id.firstLine));
        assertEquals("Bye", text(list.getChildAt(0), R.id.secondLine));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(loc, shadowOf(main).getNextStartedActivity().getStringExtra("chatId"));
        // Picking Ann again from Bob's side should reuse the same location, leaving Bob with
        // exactly one conversation.
        picker = open(main, 0, NewChatActivity.class);
        row(picker, R.id.recyclerContacts).performClick();
        idle();
        assertEquals(loc, shadowOf(picker).getNextStartedActivity().getStringExtra("chatId"));
        assertEquals(1, ((Map<?, ?>) val("users/" + bob + "/conversations")).size());
    }

    @Test
    public void contactsAndChatsOfAUserWithoutCredentialsAreLeftOut() {
        String ann = Host.signUp("Ann");
        ref("users/" + ann + "/contacts/gone/acpt").setValue("Y");
        ref("users/" + ann + "/conversations/gone/location").setValue("c1");
        MainActivity main = chat();
        assertEquals(0, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(0, count(open(main, 1, ContactsActivity.class), R.id.recyclerContacts));
        assertEquals(0, count(open(main, 0, NewChatActivity.class), R.id.recyclerContacts));
    }

    @Test
    public void closedChatScreensStopFollowingTheDatabase() {
        String bob = Host.signUp("Bob");
        String ann = Host.signUp("Ann");
        MainActivity main = chat();
        ListView list = main.findViewById(R.id.listview);
        Intent intent = new Intent().putExtra("chatId", "c1").putExtra("fromUserId", ann).putExtra("toUserId", bob);
        // All three screens are created and then destroyed before any data exists.
        ActivityController<?>[] screens = {Robolectric.buildActivity(ContactsActivity.class).setup(),
                Robolectric.buildActivity(NewChatActivity.class).setup(),
                Robolectric.buildActivity(ChatMessageActivity.class, intent).setup()};
        main.findViewById(R.id.btnMore).performClick();
        for (ActivityController<?> screen : screens) {
            // Pausing, stopping and destroying each screen drives its full lifecycle. Data written
            // afterwards must reach none of their adapters, so any listener still attached would
            // make the counts below non-zero.
            screen.pause().stop().destroy();
        }
        idle();
        ref("users/" + ann + "/contacts/" + bob + "/acpt").setValue("Y");
        ref("users/" + ann + "/conversations/" + bob + "/location").setValue("c1");
        ref("conversations/c1/m1/title").setValue("Hi");
        ref("conversations/c1/m1/fromID").setValue(bob);
        idle();
        assertEquals(0, list.getAdapter().getCount());
        for (ActivityController<?> screen : screens) {
            int id = screen.get() instanceof ChatMessageActivity ? R.id.recyclerChat : R.id.recyclerContacts;
            assertEquals(0, count((Activity) screen.get(), id));
        }
    }

    @Test
    public void recycledChatRowKeepsNoMessageOrPictureOfItsLastUser() {
        String bob = Host.signUp("Bob");
        String cid = Host.signUp("Cid");
        String ann = Host.signUp("Ann");
        ref("users/" + bob + "/credentials/profilePicLink").setValue("file:///bob.png");
        ref("users/" + ann + "/conversations/" + bob + "/location").setValue("c1");
        ref("users/" + ann + "/conversations/" + cid + "/location").setValue("c2");
        ref("conversations/c1/m1/title").setValue("Hi");
        ListView list = chat().findViewById(R.id.listview);
        // The two conversations may come out in either order, so this finds the position that
        // holds Bob.
        int first = text(list.getAdapter().getView(0, null, list), R.id.firstLine).equals("Bob") ? 0 : 1;
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("Hi", text(row, R.id.secondLine));
        // Passing Bob's row as the convertView reuses it for Cid.
        row = list.getAdapter().getView(1 - first, row, list);
        // Running the looper for a second lets any loads still pending from Bob's binding land, so
        // a stale message or picture would show up here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Cid", text(row, R.id.firstLine));
        // Cid has no messages, so the preview should be empty and the picture should fall back to
        // ic_action_profile.
        assertEquals("", text(row, R.id.secondLine));
        assertEquals(R.drawable.ic_action_profile,
                shadowOf(((ImageView) row.findViewById(R.id.personImg)).getDrawable()).getCreatedFromResId());
    }

    private static int count(Activity activity, int id) {
        return ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    /**
     * Builds MainActivity and switches to its chat tab through btnChat.
     */
    private static MainActivity chat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnChat).performClick();
        idle();
        return main;
    }

    /**
     * Opens the add dialog and picks the given item, then checks which class the started intent
     * targets. The activity is built from that same intent so that its extras carry over.
     */
    private static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
        main.findViewById(R.id.add).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Exact measure specs give the RecyclerView a fixed size, so layout creates the holder for
     * position 0. On an empty list findViewHolderForAdapterPosition returns null and the itemView
     * access throws.
     */
    private static View row(Activity activity, int id) {
        View list = activity.findViewById(id);
        list.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return ((androidx.recyclerview.widget.RecyclerView) list).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The AlertDialog shows its message in the view with id android.R.id.message.
     */
    private static String message() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String mail() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    /**
     * Signs in with the password the tests share, then idles so the auth change reaches the
     * activities built afterwards.
     */
    private static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        idle();
    }

    /**
     * getValue returns a Map for a node with children, the raw value for a leaf, and null when the
     * path is absent.
     */
    private static Object val(String path) {
        return read(path).getValue();
    }
}
