/*
 * Lists the signed-in user's accepted contacts from Firebase Realtime Database and opens a chat
 * with the one tapped. onCreate creates the contact list that NewChatAdapter also holds, wires the
 * back button, then starts a query on the user's contacts. For each contact the query returns, two
 * more one-time reads fetch the contact's credentials and any existing conversation, and only then
 * is the contact appended and the list refreshed. onItemClick creates a conversation id when none
 * exists, records it for both users, and hands off to ChatMessageActivity. onDestroy detaches the
 * query listener.
 */
package com.prideren.eespeechaac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatContact;
import com.prideren.common.EESUser;
import com.prideren.common.IRecyclerViewItemListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the back button and, through NewChatAdapter and
 * NewChatViewHolder, for taps on contact rows.
 */
public class NewChatActivity extends AppCompatActivity  implements View.OnClickListener, IRecyclerViewItemListener {

    /**
     * The same list object is passed to NewChatAdapter, so appending here and calling
     * notifyDataSetChanged is enough to update the screen. Rows appear in the order their nested
     * reads finish, which need not match query order.
     */
    private List<EESChatContact> acceptedChatContacts;
    private NewChatAdapter newChatAdapter;
    private LinearLayoutManager linearLayoutManager;

    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Set only when a user is signed in; otherwise it stays null and no adapter or query is
     * created.
     */
    String userId;
    private Query contactsQuery;
    /**
     * Kept together with contactsQuery so onDestroy can detach this exact listener.
     */
    private ChildEventListener contactsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        // Has to exist before addFirebaseListener, because the adapter built there keeps a
        // reference to this list.
        acceptedChatContacts = new ArrayList<>();

        addButtonListener();
        addFirebaseListener();
    }

    @Override
    protected void onDestroy() {
        // The listener would keep this finished screen and its list alive.
        if (contactsQuery != null) {
            // contactsQuery is still null if nobody was signed in, which is why it is checked
            // first.
            contactsQuery.removeEventListener(contactsListener);
        }
        super.onDestroy();
    }

    private void addButtonListener(){
        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    private void addFirebaseListener(){
        FirebaseUser currentUser = auth.getCurrentUser();
        // With no signed-in user the recycler view never gets an adapter and the screen stays
        // empty.
        if(currentUser != null) {
            userId = currentUser.getUid();


            linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            RecyclerView recyclerView = findViewById(R.id.recyclerContacts);
            recyclerView.setLayoutManager(linearLayoutManager);

            newChatAdapter = new NewChatAdapter(this, acceptedChatContacts, this);
            // Only children under users/<uid>/contacts whose acpt value is the string "Y" are
            // delivered. Each child's key is the contact's user id.
            contactsQuery = database.getReference().child("users").child(userId).child("contacts").orderByChild("acpt").equalTo("Y");
            contactsListener = contactsQuery.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    if (dataSnapshot.getValue() != null) {
                        final EESChatContact chatContact = dataSnapshot.getValue(EESChatContact.class);
                        final String contactUserId = dataSnapshot.getKey();

                        // Second step: reads the contact's profile once from
                        // users/<contactId>/credentials.
                        database.getReference().child("users").child(contactUserId).child("credentials").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot credentialsSnapshot) {
                                EESUser user = credentialsSnapshot.getValue(EESUser.class);
                                // A contact with no credentials (a deleted account) is left out.
                                if (user == null) {
                                    return;
                                }
                                // The id is taken from the contact's key and copied onto the user
                                // object, because onItemClick and the chat intent read it from
                                // contactUser.
                                user.userId = contactUserId;
                                chatContact.contactUser = user;

                                // Third step: reads this user's conversation entry for the
                                // contact. Its location child holds the conversation id.
                                database.getReference().child("users").child(userId).child("conversations").child(contactUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot conversationSnapshot) {
                                        if (conversationSnapshot.exists()) {
                                            // With no entry, conversationId keeps its deserialized
                                            // value. onItemClick treats null as meaning no
                                            // conversation exists yet.
                                            chatContact.conversationId = (String) conversationSnapshot.child("location").getValue();
                                        }

                                        acceptedChatContacts.add(chatContact);
                                        newChatAdapter.notifyDataSetChanged();
                                        // Keeps the newest row in view; for example, once a third
                                        // contact is added it scrolls to position 2.
                                        linearLayoutManager.scrollToPosition(acceptedChatContacts.size() - 1);
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }

                // Edits, removals and moves are ignored, so the list only grows while the screen
                // is open.
                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            recyclerView.setAdapter(newChatAdapter);
        }

    }

    public void onClick(View v){
        // The back button is the only view that registers this activity as its click listener.
        if(v.getId() == R.id.back){
            finish();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // position comes from the tapped holder's getAdapterPosition and indexes the same list the
        // adapter displays.
        EESChatContact chatContact = acceptedChatContacts.get(position);

        if(chatContact.conversationId == null){
            DatabaseReference conversationReference = database.getReference().child("conversations");
            // push().getKey() only generates a unique, time-ordered key on the client. Nothing is
            // written under conversations here.
            String conversationId = conversationReference.push().getKey();
            chatContact.conversationId = conversationId;

            Map<String, Object> postValues = new HashMap<>();
            postValues.put("location", conversationId);
            database.getReference().child("users").child(chatContact.contactUser.userId).child("conversations").child(userId).updateChildren(postValues);
            database.getReference().child("users").child(userId).child("conversations").child(chatContact.contactUser.userId).updateChildren(postValues);

        }

        // These extras are the conversation and both participants. finish() then removes this
        // screen, so going back from the chat skips it.
        Intent intent = new Intent(NewChatActivity.this, ChatMessageActivity.class);
        intent.putExtra("chatId", chatContact.conversationId);
        intent.putExtra("toUserProfile", chatContact.contactUser.profilePicLink);
        intent.putExtra("toUserId", chatContact.contactUser.userId);
        intent.putExtra("fromUserId", userId);

        startActivity(intent);
        finish();
    }
}
