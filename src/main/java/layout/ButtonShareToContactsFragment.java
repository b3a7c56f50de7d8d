/*
 * Lists the signed-in user's contacts from the Realtime Database and lets the user share one
 * button with a chosen contact. newInstance puts the button id in the fragment arguments, and
 * onCreate reads it back and creates the list. onCreateView wires the back button and calls
 * addFirebaseListener, which attaches a child listener to users/<uid>/contacts. For each contact
 * it reads the contact's credentials and then the shared conversation entry, and only then appends
 * the contact to the list the adapter shows. Tapping a row opens a confirmation dialog, and OK
 * pushes a {btnId, from} record under sharedBtns/<contactId>.
 */
package layout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatContact;
import com.prideren.common.EESUser;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtonShareToContactsFragment extends Fragment implements IRecyclerViewItemListener {
    /**
     * Argument key that newInstance writes and onCreate reads; both must use the same string.
     */
    private static final String SHARED_BTN_ID = "sharedBtnId";
    /**
     * Rows the adapter shows, in the order their two nested reads finish rather than database
     * order; onItemClick indexes it directly by adapter position.
     */
    private List<EESChatContact> shareToContacts;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView shareToContactRecyclerView;
    private ShareContactAdapter shareToContactAdapter;
    /**
     * Id of the button being shared; it stays null if the fragment was built without arguments.
     */
    protected String sharedBtnId;
    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Kept together with contactsListener so onDestroyView can detach the exact listener from the
     * exact query.
     */
    private Query contactsQuery;
    private ChildEventListener contactsListener;

    /**
     * Passes the button id through the arguments Bundle, which Android restores when it recreates
     * the fragment.
     */
    public static ButtonShareToContactsFragment newInstance(String btnId) {
        ButtonShareToContactsFragment fragment = new ButtonShareToContactsFragment();
        Bundle args = new Bundle();
        args.putString(SHARED_BTN_ID, btnId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null only when the fragment was constructed without newInstance.
        if (getArguments() != null) {
            sharedBtnId = getArguments().getString(SHARED_BTN_ID);
        }
        // Created once per fragment instance, not per view, so the adapter built in
        // addFirebaseListener wraps this same list.
        shareToContacts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_button_share_to_contacts, container, false);
        shareToContactRecyclerView = view.findViewById(R.id.recyclerSharedContacts);
        // show back button on Toolbar
        ImageButton imageButton = view.findViewById(R.id.back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Must run after shareToContactRecyclerView is found, because it sets that view's layout
        // manager and adapter.
        addFirebaseListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener would keep this closed screen and its list alive.
        if (contactsQuery != null) {
            contactsQuery.removeEventListener(contactsListener);
        }
        super.onDestroyView();
    }

    private void addFirebaseListener() {
        // Requires a signed-in user, because getUid is called on the result of getCurrentUser
        // without a null check.
        final String userId = auth.getCurrentUser().getUid();
        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        shareToContactRecyclerView.setLayoutManager(linearLayoutManager);
        shareToContactAdapter = new ShareContactAdapter(getContext(), shareToContacts, this);
        // Each child key under users/<uid>/contacts is a contact's user id, and its value maps to
        // EESChatContact.
        contactsQuery = database.getReference().child("users").child(userId).child("contacts");
        // addChildEventListener returns the listener it was given, which is stored for removal;
        // onChildAdded fires once for every existing contact and then for each new one.
        contactsListener = contactsQuery.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // Children with no value are skipped entirely.
                if(dataSnapshot.getValue() != null) {
                    final EESChatContact chatContact = dataSnapshot.getValue(EESChatContact.class);
                    // The key serves both follow-up reads: the contact's credentials and this
                    // user's conversation with them.
                    final String contactUserId = dataSnapshot.getKey();
                    // One-shot read; the contact is listed only after this read and the
                    // conversation read both succeed.
                    database.getReference().child("users").child(contactUserId).child("credentials").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            EESUser chatUser = dataSnapshot.getValue(EESUser.class);
                            // A contact with no credentials (a deleted account) is left out.
                            if (chatUser == null) {
                                return;
                            }
                            // Set from the database key so that onItemClick writes to sharedBtns
                            // under this contact's id.
                            chatUser.userId = contactUserId;
                            chatContact.contactUser = chatUser;
                            // get conversationId of the two contacts
                            database.getReference().child("users").child(userId).child("conversations").child(contactUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // With no conversation entry, conversationId stays unset, but
                                    // the contact is still listed.
                                    if(dataSnapshot.exists()) {
                                        String location = (String) dataSnapshot.child("location").getValue();
                                        chatContact.conversationId = location;
                                    }
                                    // Appending and then refreshing the whole adapter happens in
                                    // the callback, which Firebase delivers on the main thread.
                                    shareToContacts.add(chatContact);
                                    shareToContactAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }

            }

            // Edits, removals and moves of contacts are not reflected in the list once it is
            // shown.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            // A cancelled or denied listen is ignored silently, so the list simply stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });

        // Order relative to the listener does not matter, because every row arrives later through
        // asynchronous callbacks.
        shareToContactRecyclerView.setAdapter(shareToContactAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.d("ButtonId :", sharedBtnId);
        Log.d("Contact Position :", String.valueOf(position));
        // The adapter position indexes shareToContacts directly, so the adapter must keep wrapping
        // this same list.
        final EESChatContact contact = shareToContacts.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // contactUser is always set here, because a contact is added to the list only after its
        // credentials were attached.
        builder.setTitle("Do you want to share " + contact.contactUser.email + " with this page?");
        builder.setMessage("All the pages/buttons will be shared to this contact?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The current user is read again at click time rather than reusing the id captured
                // in addFirebaseListener.
                String userId = auth.getCurrentUser().getUid();
                Map<String, Object> map = new HashMap<>();
                map.put("btnId", sharedBtnId);
                map.put("from", userId);
                // push() makes a new unique key, so sharing twice creates two records, e.g.
                // sharedBtns/<contactId>/<pushKey> = {btnId: <sharedBtnId>, from: <uid>}.
                database.getReference().child("sharedBtns").child(contact.contactUser.userId).push().setValue(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // Only success is reported; a failed write shows no message.
                        Toast.makeText(getActivity(), "Button shared successfully!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });


        // The dialog has only an OK button, so the user cancels by dismissing it.
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
