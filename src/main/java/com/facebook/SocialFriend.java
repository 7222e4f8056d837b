/*
 * Holds one contact's details in public mutable fields with no methods or checks, so callers read
 * and set each value directly.
 */
package com.facebook;

public class SocialFriend {

    public String phonenumber;

    public String name;

    public String firstName;

    public String lastName;

    public String email;

    public String facebookID;

    public String gender;

    public String avatar;

    /**
     * Boxed Boolean, so this flag and the others below start as null rather than false, while
     * twitterID starts at zero.
     */
    public Boolean knownfacebookfriend;

    public Boolean isInvited;

    public long twitterID;

    public String twittername;

    public Boolean isFriend;
}
