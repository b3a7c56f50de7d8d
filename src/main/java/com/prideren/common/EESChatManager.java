/*
 * Maps a Realtime Database snapshot to EESChatConversation by matching public field names to child
 * keys.
 */
package com.prideren.common;

import com.google.firebase.database.DataSnapshot;

public class EESChatManager {

    public static EESChatConversation SnapshotToEESChatConversation(DataSnapshot dataSnapshot) {
        return dataSnapshot.getValue(EESChatConversation.class);
    }
}
