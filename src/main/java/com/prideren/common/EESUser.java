/*
 * Plain data holder for a user's profile fields as they are stored in the database.
 */
package com.prideren.common;

public class EESUser {
    public String email;
    public String isVip;
    public String name;
    public String profilePicLink;
    public String userId;

}
