package com.prideren.common;

import com.google.firebase.database.DataSnapshot;

import java.util.Map;

public class EESChatManager {

    public static EESChatConversation SnapshotToEESChatConversation(DataSnapshot dataSnapshot) {
        EESChatConversation chatConversation;
        chatConversation = dataSnapshot.getValue(EESChatConversation.class);
        dataSnapshot.getKey();
        Map values = (Map) dataSnapshot.getValue();

        return chatConversation;
    }
}
