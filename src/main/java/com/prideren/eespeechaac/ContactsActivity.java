/*
 * Shows the signed-in user's contacts and lets them find another user by exact email and add them.
 * On creation it wires the back button and search field, then listens on the user's contacts node.
 * Each new contact is filled in by two single reads, first its credentials and then its
 * conversation location, before it is appended to the shared contacts list and the adapter is
 * refreshed. Changes to a contact's acpt value are copied onto the matching list entry, and accept
 * or deny taps on a row pass Y or N to EESUserManager.
 */
package com.prideren.eespeechaac;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatContact;
import com.prideren.common.EESUser;
import com.prideren.common.EESUserManager;
import com.prideren.common.IRecyclerViewItemListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactsActivity extends AppCompatActivity
        implements View.OnClickListener, IRecyclerViewItemListener,SearchView.OnQueryTextListener{

    private Button btnBack;
    SearchView contactSearchView;

    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();

    private RecyclerView contactRecyclerView;
    private ContactAdapter contactAdapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Set in addFirebaseListener and read by later callbacks to build paths under users/{userId}.
     */
    String userId;

    /**
     * Holds the rows in the order the adapter shows them, so onItemClick's position indexes
     * straight into it; an entry is appended only after both of its reads finish.
     */
    private List<EESChatContact> contacts;
    /**
     * The query and listener are kept together so onDestroy detaches the same listener from the
     * same query it was added to.
     */
    private Query contactsQuery;
    private ChildEventListener contactsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Must exist before addFirebaseListener hands it to the adapter and the database
        // callbacks.
        contacts = new ArrayList<>();

        addButtonListener();
        addFirebaseListener();

    }

    @Override
    protected void onDestroy() {
        // The listener would keep this finished screen and its list alive.
        if (contactsQuery != null) {
            contactsQuery.removeEventListener(contactsListener);
        }
        super.onDestroy();
    }

    private void addButtonListener()
    {
        btnBack=findViewById(R.id.back);
        btnBack.setOnClickListener(this);

        contactSearchView=findViewById(R.id.searchContact);
        contactSearchView.setOnClickListener(this);
        contactSearchView.setOnQueryTextListener(this);
        // Keeps the search field from taking focus, and so from opening the keyboard, when the
        // screen opens.
        contactSearchView.setFocusable(false);
        contactSearchView.clearFocus();

    }

    private void addFirebaseListener()
    {
        // Assumes a user is signed in when the screen is created.
        userId=auth.getCurrentUser().getUid();

        linearLayoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        contactRecyclerView = findViewById(R.id.recyclerContacts);
        contactRecyclerView.setLayoutManager(linearLayoutManager);

        contactAdapter = new ContactAdapter(this, contacts, this);

        // Path users/{userId}/contacts, whose child keys are the contacts' user ids.
        contactsQuery = database.getReference().child("users").child(userId).child("contacts");
        // addChildEventListener returns the listener it was given, so this is the instance removed
        // in onDestroy; onChildAdded fires once per existing contact and again for each one added
        // later.
        contactsListener = contactsQuery
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        // Children with no value are skipped and never listed.
                        if (dataSnapshot.getValue() != null) {
                            final EESChatContact chatContact = dataSnapshot.getValue(EESChatContact.class);
                            final String contactUserId=dataSnapshot.getKey();

                            // Load the contact's credentials, then its conversation location, before listing it
                            database.getReference().child("users").child(contactUserId)
                                    .child("credentials").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot credSnap) {
                                    EESUser contactUser=credSnap.getValue(EESUser.class);
                                    // A contact with no credentials (a deleted account) is left out.
                                    if (contactUser == null) {
                                        return;
                                    }
                                    // The credentials node does not carry the id, so the snapshot
                                    // key is copied in; onChildChanged and onItemClick match and
                                    // act on this id.
                                    contactUser.userId=contactUserId;

                                    chatContact.contactUser=contactUser;

                                    // Reads users/{userId}/conversations/{contactUserId}, the
                                    // current user's own record of the chat with this contact.
                                    database.getReference().child("users").child(userId).child("conversations")
                                            .child(contactUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            // With no conversation record, conversationId is left
                                            // as it was and the contact is still listed.
                                            if (dataSnapshot.exists())
                                            {
                                                String conversationId=(String) dataSnapshot.child("location").getValue();
                                                chatContact.conversationId =conversationId;
                                            }

                                            // Entries are appended in the order their reads
                                            // complete, which need not match the order the
                                            // children arrived.
                                            contacts.add(chatContact);
                                            contactAdapter.notifyDataSetChanged();
                                            // Scrolls to the newest row, e.g. with 4 contacts to
                                            // index 3.
                                            linearLayoutManager.scrollToPosition(contacts.size()-1);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                }

                                @Override
                                public void onCancelled(DatabaseError credError) {

                                }
                            });
                        }

                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        if (dataSnapshot.getValue() != null) {

                            final String contactUserId=dataSnapshot.getKey();
                            // A missing acpt child reads as null and is copied onto the entry as
                            // null.
                            String acpt = (String) dataSnapshot.child("acpt").getValue();
                            // Every listed entry whose contact user id equals the changed key is
                            // updated, not just the first.
                            for (EESChatContact chatContact : contacts) {
                                if (chatContact.contactUser.userId.equals(contactUserId))
                                {
                                    chatContact.acpt = acpt;
                                }

                                contactAdapter.notifyDataSetChanged();
                            }
                        }
                    }


                    // Removed and moved children leave the shown list as it is.
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        contactRecyclerView.setAdapter(contactAdapter);
    }

    @Override
    public void onClick(View view) {
        // Both checks run on every click; the two ids are separate, so at most one branch acts.
        if (view.getId()==R.id.back)
        {

            this.finish();
        }

        if (view.getId()==R.id.searchContact)
        {
            // Clicking the field only logs its current query text; searching happens in
            // onQueryTextSubmit.
            Log.d("Contact Activity", "signInWithEmail:onComplete:" + contactSearchView.getQuery());

        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.d("View ID :", String.valueOf(view.getId()));
        // The row position is used directly as an index into contacts.
        final EESChatContact chatContact = contacts.get(position);

        if (view.getId()==R.id.deny) {
            // Sends N for deny and Y for accept; nothing local changes here, and the row's acpt
            // value changes only when onChildChanged delivers the new value.
            EESUserManager.UpdateAcceptStatus(chatContact.contactUser.userId,"N");
        }
        if (view.getId()==R.id.accept) {
            EESUserManager.UpdateAcceptStatus(chatContact.contactUser.userId,"Y");
        }

    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        Log.d("Contact Activity", "signInWithEmail:onComplete:" + query);

        // Finds users whose credentials/email equals the submitted text exactly; each match is a
        // whole user node, so credentials is read from it below.
        database.getReference().child("users").orderByChild("/credentials/email").equalTo(query).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {

                    // Only the first matching user is offered
                    Iterator<DataSnapshot> users = dataSnapshot.getChildren().iterator();
                    if (users.hasNext()) {
                        DataSnapshot user = users.next();
                        final EESUser contactUser = user.child("credentials").getValue(EESUser.class);
                        // The user node's key is the id later passed to AddNewContact.
                        contactUser.userId=user.getKey();
                        AlertDialog.Builder builder=new AlertDialog.Builder(ContactsActivity.this);
                        builder.setTitle("User Found");
                        builder.setMessage(contactUser.email);

                        View dialogView= LayoutInflater.from(ContactsActivity.this).inflate(R.layout.dialog_contact,null);
                        ImageView dialog_image=dialogView.findViewById(R.id.dialog_imageview);
                        // Loads the profile picture scaled to 300 by 300, showing the launcher
                        // icon while it loads and if it fails.
                        Picasso.with(ContactsActivity.this)
                                .load(contactUser.profilePicLink)
                                .placeholder(R.mipmap.ic_launcher)
                                .resize(300, 300)
                                .error(R.mipmap.ic_launcher)
                                .into(dialog_image);


                        builder.setView(dialogView);

                        builder.setPositiveButton("Add to Contact", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Adds the found user by id only when the positive button is
                                // pressed.
                                EESUserManager.AddNewContact(contactUser.userId);
                            }
                        });
                        // Cancel only closes the dialog.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        AlertDialog dialog= builder.create();
                        dialog.show();
                    }
                }
                else{
                    // Shown when no user has that exact email.
                    final AlertDialog.Builder builder=new AlertDialog.Builder(ContactsActivity.this);
                    builder.setTitle("User was not Found! ");
                    builder.setMessage("Please verify the email address, and try again!");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });


                    AlertDialog dialog= builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Runs right after the query is started, before any result arrives, so focus is cleared
        // even if nothing is found.
        contactSearchView.clearFocus();
        // True tells the SearchView the submit was handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves text changes to the SearchView's default handling; typing alone starts no
        // search.
        return false;
    }
}
