/*
 * Plain data holder for a two-party conversation, with both user ids and its latest message.
 */
package com.prideren.common;

public class EESChatConversation {
    public EESUser user;
    public String conversationId;
    public String toUserId;
    public String fromUserId;
    public EESChatMessage lastMessage;


}
