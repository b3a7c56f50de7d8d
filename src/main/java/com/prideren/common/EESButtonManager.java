/*
 * Stores buttons as flat sibling nodes, each naming its parent's key. Children are found by
 * querying parent equal to that key. UploadButton either pushes a new node or uploads media for an
 * existing one and writes each download link back. DeleteButton and the two copy methods walk the
 * tree through repeated asynchronous queries, one level per query, so their writes and callbacks
 * finish in no fixed order. Copies read the marketplace list or another user's tree and get fresh
 * keys under the current user.
 */
package com.prideren.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Static Firebase operations on the signed-in user's button tree eesButtons/<uid> and on files
 * under eesIcons/<uid>/<button key>. Every call does nothing without a signed-in user. The
 * copy listeners are skipped when null (their screen has closed); the others are invoked without a
 * null check, so each must be assigned before its matching call.
 */
public class EESButtonManager {

    /**
     * Fetched once, but getCurrentUser is read on every call, so a sign-in or sign-out between
     * calls is seen.
     */
    private static FirebaseAuth auth = FirebaseAuth.getInstance();
    private final static FirebaseDatabase database = FirebaseDatabase.getInstance();
    private final static FirebaseStorage storage = FirebaseStorage.getInstance();

    /**
     * Fired once after a new button is pushed, and only on success; a failed write reports
     * nothing.
     */
    public static IAddedCompleteListener addedCompleteListener;
    public static IAddedCompleteListener addedSharedCompleteListener;
    public static IAddedCompleteListener copiedCompleteListener;
    /**
     * Fired after each media link is written back, so a button with two media files triggers it
     * twice.
     */
    public static IUnloadCompleteListener unloadCompleteListener;

    public static void UploadButton(final EESButton btn)
    {
        final FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            if(btn.id == null || btn.id.equals("")) {
                // push creates a new unique key, and setValue writes the whole object under it.
                database.getReference().child("eesButtons").child(user.getUid()).push().setValue(btn).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        addedCompleteListener.addCompletedEvent();
                    }
                });
            }
            else {
                // The picture, voice and video steps are independent: each runs only when its
                // local data is set, and several can run at once. Each writes the full map after
                // its own upload finishes. Because they share btn, a later write also carries
                // links that an earlier step has already stored.
                if (btn.bitmap != null) {
                    final StorageReference storageRef = storage.getReference().child("eesIcons").child(user.getUid()).child(btn.id).child("pic");

                    Bitmap bitmap = btn.bitmap;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole bitmap is encoded at full quality into memory before the upload
                    // starts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();


                    UploadTask uploadTask = storageRef.putBytes(data);
                    // Rethrowing the upload's failure skips the download-URL request, and the
                    // completion listener sees an unsuccessful task, so nothing is written.
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return storageRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                Uri downloadUri = task.getResult();

                                // Unlike the audio and video steps, a new picture leaves type
                                // unchanged.
                                btn.picPath = downloadUri.toString();

                                // updateChildren writes only the mapped keys and leaves any other
                                // children of the node in place.
                                database.getReference().child("eesButtons").child(user.getUid()).child(btn.id).updateChildren(btn.toMap(), new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Log.d("ButtonManager", "Upload Successful");
                                            unloadCompleteListener.uploadCompletedEvent();
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
                if (btn.audioTempLocalPath != null) {
                    final StorageReference storageVoiceRef = storage.getReference().child("eesIcons").child(user.getUid()).child(btn.id).child("voice");
                    StorageMetadata metadata = new StorageMetadata.Builder()
                            .setContentType("audio/aac")
                            .build();

                    // Setting the content type explicitly stores the clip as audio/aac.
                    UploadTask uploadTaskAud = storageVoiceRef.putFile(Uri.fromFile(new File(btn.audioTempLocalPath)), metadata);
                    uploadTaskAud.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return storageVoiceRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                Uri downloadUri = task.getResult();

                                btn.audPath = downloadUri.toString();
                                // With both a voice clip and a video, type ends as whichever
                                // update finishes last.
                                btn.type = EESButtonType.audio;
                                database.getReference().child("eesButtons").child(user.getUid()).child(btn.id).updateChildren(btn.toMap(), new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Log.d("ButtonManager", "Upload Successful");
                                            unloadCompleteListener.uploadCompletedEvent();
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
                if (btn.videoTempLocalPath != null) {
                    final StorageReference storageVideoRef = storage.getReference().child("eesIcons").child(user.getUid()).child(btn.id).child("video");

                    // No metadata is passed, so the video's content type is left to the storage
                    // service.
                    UploadTask uploadTaskVid = storageVideoRef.putFile(Uri.fromFile(new File(btn.videoTempLocalPath)));
                    uploadTaskVid.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return storageVideoRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                Uri downloadUri = task.getResult();

                                btn.vidPath = downloadUri.toString();
                                btn.type = EESButtonType.video;
                                database.getReference().child("eesButtons").child(user.getUid()).child(btn.id).updateChildren(btn.toMap(), new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Log.d("ButtonManager", "Upload Successful");
                                            unloadCompleteListener.uploadCompletedEvent();
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Removes a button, its owned files and all of its descendants. The first query only decides
     * whether to recurse; both branches read, clean up and remove the node the same way.
     */
    public static void DeleteButton(final String btnKey)
    {
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final String userId = user.getUid();
           database.getReference().child("eesButtons").child(userId).orderByChild("parent").equalTo(btnKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getChildrenCount() > 0){
                        database.getReference().child("eesButtons").child(userId).child(btnKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The node is read before removal so that its media paths are
                                // known for DeleteButtonFiles.
                                EESButton btn = dataSnapshot.getValue(EESButton.class);
                                DeleteButtonFiles(btn, userId, btnKey);

                                // The removal is issued without waiting for the file deletes.
                                database.getReference().child("eesButtons").child(userId).child(btnKey).removeValue();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // Each child runs its own query, so the walk reaches any depth. Example: A
                        // has child B, which has child C. DeleteButton(A) calls DeleteButton(B),
                        // which then calls DeleteButton(C).
                        for(DataSnapshot chldSnapshot:dataSnapshot.getChildren()) {
                            DeleteButton(chldSnapshot.getKey());
                        }
                    }
                    else {
                        //delete original node
                        Log.d("BtnKey: ",btnKey);

                        database.getReference().child("eesButtons").child(userId).child(btnKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                EESButton btn = dataSnapshot.getValue(EESButton.class);
                                DeleteButtonFiles(btn, userId, btnKey);

                                database.getReference().child("eesButtons").child(userId).child(btnKey).removeValue();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Only files stored under this user's folder are deleted. For a copied or shared button whose
     * paths point elsewhere, the source files are left alone.
     */
    private static void DeleteButtonFiles(EESButton btn, String userId, String btnKey) {
        // The picture, voice and video files are deleted independently, each only when its own
        // path passes the check.
        if(btn.picPath != null && !btn.picPath.equals("") && btn.picPath.contains(userId)) {
            storage.getReference().child("eesIcons").child(userId).child(btnKey).child("pic").delete();
        }
        if (btn.audPath != null && btn.audPath.contains(userId)) {
            storage.getReference().child("eesIcons").child(userId).child(btnKey).child("voice").delete();
        }
        if (btn.vidPath != null && btn.vidPath.contains(userId)) {
            storage.getReference().child("eesIcons").child(userId).child(btnKey).child("video").delete();
        }
    }

    /**
     * The key becomes id because the stored values do not contain it. The snapshot must hold a
     * value, or btn is null.
     */
    public static EESButton SnapshotToEESButton(DataSnapshot snapshot) {
        EESButton btn = snapshot.getValue(EESButton.class);
        btn.id = snapshot.getKey();
        return  btn;
    }

    /**
     * Copies a marketplace button and, recursively, its descendants from mktPlace/<buttonType>
     * into the user's tree. Each copy is placed under parentKey, and its children are placed under
     * the copy's new key.
     */
    public static void CopyDownloadButton(final EESButton fromDownloadBtn, String parentKey, final String buttonType) {
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            // A source without an id is skipped, because its children could not be queried.
            if(fromDownloadBtn.id != null && !fromDownloadBtn.id.equals("")) {
                final EESButton toBtn = new EESButton();
                toBtn.copyButton(fromDownloadBtn);

                // getKey on a push reference only generates the key locally. The key is known
                // before the write, so the children can point to it.
                final String btnKey = database.getReference().child("eesButtons").child(user.getUid()).push().getKey();
                toBtn.parent = parentKey;
                // Order 99 sorts the copy after siblings with lower order values.
                toBtn.order = 99;

                // The children are looked up only after this copy has been written, so each child
                // is written after its parent node exists.
                database.getReference().child("eesButtons").child(user.getUid()).child(btnKey).setValue(toBtn).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            database.getReference().child("mktPlace").child(buttonType).orderByChild("parent").equalTo(fromDownloadBtn.id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The listener fires once per leaf copied, not once per tree.
                                    // Example: a source with two childless children gives no call
                                    // at the root and one call per child, two in all.
                                    if(dataSnapshot.getChildrenCount() > 0) {
                                        for (DataSnapshot snapshot : dataSnapshot.getChildren())
                                            CopyDownloadButton(SnapshotToEESButton(snapshot), btnKey, buttonType);
                                    }
                                    else{
                                        if (copiedCompleteListener != null) {
                                            copiedCompleteListener.addCompletedEvent();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    });
            }
        }
    }

    /**
     * Same walk as CopyDownloadButton, but it reads fromUserId's tree under eesButtons. There is
     * no id check, so fromBtn.id should be set for its children to be found.
     */
    public static void AddSharedButton(final EESButton fromBtn, final String fromUserId, String parentKey) {
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final EESButton toBtn = new EESButton();
            toBtn.copyButton(fromBtn);

            // The key is reserved locally before the write, as in CopyDownloadButton, so the
            // children can point to it.
            final String btnKey = database.getReference().child("eesButtons").child(user.getUid()).push().getKey();
            toBtn.parent = parentKey;
            toBtn.order = 99;

            database.getReference().child("eesButtons").child(user.getUid()).child(btnKey).setValue(toBtn).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    database.getReference().child("eesButtons").child(fromUserId).orderByChild("parent").equalTo(fromBtn.id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getChildrenCount() > 0) {
                                for (DataSnapshot snapshot : dataSnapshot.getChildren())
                                    AddSharedButton(SnapshotToEESButton(snapshot), fromUserId, btnKey);
                            }
                            else{
                                if (addedSharedCompleteListener != null) {
                                    addedSharedCompleteListener.addCompletedEvent();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
        }
    }

    public static void DeleteSharedButton(final String fromBtnId) {
        final FirebaseUser user = auth.getCurrentUser();
        if(user != null)
        {
            // Removes only the entry under sharedBtns; buttons already copied into the user's
            // eesButtons tree stay.
            database.getReference().child("sharedBtns").child(user.getUid()).child(fromBtnId).removeValue();
        }
    }
}
