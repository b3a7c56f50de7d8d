/*
 * Plain data holder that links a shared button to the user who shared it.
 */
package com.prideren.common;

public class EESSharedButton {
    public String id;
    public String from;
    public String btnId;
    public EESUser sharedFromUser;
    public EESButton sharedButton;

}
