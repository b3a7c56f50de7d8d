/*
 * Chat message as stored in Firebase; type decides how the message is shown or played back.
 */
package com.prideren.common;

public class EESChatMessage {
    public String fromID;
    public String toID;
    public String title;
    public String type;
    public String picPath;
    public String contentPath;
    public boolean isRead;
    public int timestamp;
}
