/*
 * Contact entry: the other user, a conversation id, and the acceptance codes acpt and init.
 */
package com.prideren.common;

public class EESChatContact {
    public EESUser contactUser;
    public String conversationId;
    public String acpt;
    public String init;
}
