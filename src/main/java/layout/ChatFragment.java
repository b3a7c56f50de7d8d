/*
 * Shows the signed-in user's conversations in a ListView and offers a menu to start a new chat or
 * add contacts. onCreateView clears the list, attaches a fresh EESChatAdapter and calls
 * addFirebaseListener, which listens to users/<uid>/conversations. Each added child triggers two
 * one-shot reads, the other user's credentials and then the newest message of that conversation.
 * Only after both reads is an EESChatConversation appended and the adapter refreshed. Tapping a
 * row starts ChatMessageActivity with the conversation key and both user ids.
 */
package layout;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prideren.common.EESChatAdapter;
import com.prideren.common.EESChatConversation;
import com.prideren.common.EESChatMessage;
import com.prideren.common.EESUser;
import com.prideren.eespeechaac.ChatMessageActivity;
import com.prideren.eespeechaac.ContactsActivity;
import com.prideren.eespeechaac.NewChatActivity;
import com.prideren.eespeechaac.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {
    private FirebaseAuth auth;
    /**
     * Shared by the listener callbacks and the item click handler; a ListView position is an index
     * into this list.
     */
    List<EESChatConversation> chatConversations;
    EESChatAdapter chatAdapter;
    ListView chatView;
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    String TAG = "Chat Fragment";
    /**
     * Stored with conversationListener so onDestroyView can detach exactly what
     * addFirebaseListener attached.
     */
    private DatabaseReference conversationRef;
    private ChildEventListener conversationListener;

    /**
     * Takes no arguments; everything shown is derived from the signed-in user.
     */
    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lives as long as the fragment; onCreateView empties it each time a new view is built.
        chatConversations = new ArrayList<>();
        auth = FirebaseAuth.getInstance();
    }

    @Override
    public void onDestroyView() {
        // The next view attaches its own listener; only one feeds the list.
        if (conversationRef != null) {
            conversationRef.removeEventListener(conversationListener);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        chatView = view.findViewById(R.id.listview);
        // create/instantiate chat adapter
        chatConversations.clear();
        chatAdapter = new EESChatAdapter(getContext(), chatConversations);
        chatView.invalidateViews();
        chatView.setAdapter(chatAdapter);
        // Runs after setAdapter, because every completed row calls notifyDataSetChanged on
        // chatAdapter.
        addFirebaseListener();

        // Add Button view
        ImageButton addBtnView = view.findViewById(R.id.add);
        addBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popup dialog to ask for new chat or adding contacts
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                alertBuilder.setTitle("Select Actions");
                // The item order must match the switch below: index 0 opens NewChatActivity and
                // index 1 opens ContactsActivity.
                CharSequence[] items = {"New Chat?", "Add Contacts"};
                alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    // A field of the listener, reassigned on every choice before use.
                    Intent intent;
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // New Chat
                            case 0:
                                Log.d(TAG, "New Chat Btn Clicked");
                                intent = new Intent(getActivity(), NewChatActivity.class);
                                startActivity(intent);
                                break;
                            // Add Contact
                            case 1:
                                Log.d(TAG, "Add Contacts Clicked");
                                intent = new Intent(getActivity(), ContactsActivity.class);
                                startActivity(intent);
                                break;
                        }

                    }
                });
                alertBuilder.create().show();

            }
        });

        return view;
    }

    private void addFirebaseListener() {
        FirebaseUser currentUser = auth.getCurrentUser();
        // With nobody signed in, no listener is attached and the list stays empty.
        if (currentUser != null) {
            final String fromUserId = currentUser.getUid();
            // Each child key is the other user's id, and its "location" value is the conversation
            // key under the top-level conversations node.
            conversationRef = database.getReference().child("users").child(fromUserId).child("conversations");
            conversationListener = conversationRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    Log.d(TAG, "onChildAdded:" + dataSnapshot.getValue());

                    // Read before the asynchronous reads so the inner callbacks can use it; each
                    // entry is expected to hold a location string for the lookup below.
                    final String location = (String) dataSnapshot.child("location").getValue();
                    // Get toUserProfile
                    final String toUserId = dataSnapshot.getKey();
                    database.getReference().child("users").child(toUserId).child("credentials").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Profile data comes from users/<toUserId>/credentials, not from the
                            // conversation entry.
                            EESUser chatUser = dataSnapshot.getValue(EESUser.class);
                            // A user with no credentials (a deleted account) is left out.
                            if (chatUser == null) {
                                return;
                            }
                            // The conversation is built only after its user is known, so every
                            // listed row has a non-null user.
                            final EESChatConversation chatConversation = new EESChatConversation();
                            chatConversation.user = chatUser;
                            chatConversation.conversationId = location;
                            chatConversation.fromUserId = fromUserId;
                            chatConversation.toUserId = toUserId;
                            // orderByKey().limitToLast(1) returns at most the one child with the
                            // greatest key, so the loop below runs zero or one times.
                            database.getReference().child("conversations").child(location)
                                    .orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for(DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                        EESChatMessage chatMessage = messageSnapshot.getValue(EESChatMessage.class);
                                        // An empty conversation leaves lastMessage unset, but the
                                        // conversation is still listed.
                                        chatConversation.lastMessage = chatMessage;
                                    }
                                    // Rows are appended in the order the reads complete, not in
                                    // database order.
                                    chatConversations.add(chatConversation);
                                    chatAdapter.notifyDataSetChanged();
                                    // add list view click listener
                                    // item click listener(Message)
                                    chatView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // i is the ListView position, which matches the index
                                            // in chatConversations.
                                            EESChatConversation conversation = chatConversations.get(i);
                                            Log.d("Item Clicked: ", conversation.conversationId);
                                            Intent intent = new Intent(getActivity(), ChatMessageActivity.class);
                                            intent.putExtra("chatId", conversation.conversationId);
                                            // Only the other user's picture link is passed, under
                                            // the key toUserProfile.
                                            intent.putExtra("toUserProfile", conversation.user.profilePicLink);
                                            intent.putExtra("toUserId", conversation.toUserId);
                                            intent.putExtra("fromUserId", conversation.fromUserId);
                                            // All four extras are strings taken from the stored
                                            // conversation.
                                            startActivity(intent);
                                        }
                                    });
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

                // Changes, removals and moves of conversations are not reflected until the view is
                // rebuilt.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The only callback that reports a failure; the nested one-shot reads ignore
                    // theirs.
                    Log.w(TAG, "postComments:onCancelled", databaseError.toException());
                }
            });
        }
    }
}
