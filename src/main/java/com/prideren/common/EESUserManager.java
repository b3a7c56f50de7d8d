/*
 * Writes contact relationships between the signed-in user and another user in the Firebase
 * Realtime Database. Both writing methods act only when a user is signed in. Each takes that
 * user's uid and writes to two mirrored paths: users/<me>/contacts/<them> and
 * users/<them>/contacts/<me>.
 */
package com.prideren.common;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;

public class EESUserManager {

    /**
     * Shared Firebase singletons, fetched when the class is first loaded.
     */
    private static FirebaseAuth auth = FirebaseAuth.getInstance();
    private static final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private static final FirebaseStorage storage = FirebaseStorage.getInstance();

    public static EESUser GetUserById(String id) {
        DatabaseReference creds = database.getReference().child("users").child(id).child("credentials");
        // Attach a listener to read the data at the user's credentials reference
        creds.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return null;
    }

    public static void
    AddNewContact(final String contactId) {
       // With no signed-in user, nothing is written and no error is reported.
       FirebaseUser user = auth.getCurrentUser();
       if(user != null) {
           final String userId = user.getUid();

           // updateChildren merges only acpt and init, so any other children of the contact entry
           // stay in place.
           HashMap<String, Object> details = new HashMap<>();
           details.put("acpt", "P");
           details.put("init", "Y");
           database.getReference().child("users")
                   .child(userId).child("contacts").child(contactId)
                   .updateChildren(details, new DatabaseReference.CompletionListener() {
                       @Override
                       public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                           // The other user's mirror entry is written only after this side
                           // succeeds. Example: if u1 adds u2, users/u1/contacts/u2 gets acpt P
                           // and init Y, and users/u2/contacts/u1 gets acpt A and init N.
                           // ContactAdapter shows these as Pending and as Accept/Deny.
                           if (databaseError == null) {
                               HashMap<String, Object> contactDetails = new HashMap<>();
                               contactDetails.put("acpt", "A");
                               contactDetails.put("init", "N");

                               database.getReference().child("users")
                                       .child(contactId).child("contacts").child(userId)
                                       .updateChildren(contactDetails);


                           }
                       }
                   });
       }
    }

    public static void UpdateAcceptStatus(final String contactId, final String acceptStatus)
    {
        FirebaseUser user = auth.getCurrentUser();
        if(user != null) {
            final String
                    userId = user.getUid();
            // Both sides get the same acpt value through two independent writes, with no ordering
            // or completion check between them; init is left untouched.
            database.getReference().child("users").child(userId).child("contacts").child(contactId).child("acpt").setValue(acceptStatus);
            database.getReference().child("users").child(contactId).child("contacts").child(userId).child("acpt").setValue(acceptStatus);
            }
    }
}
