/*
 * Immutable value for one visited phone: id, name, page URL and picture URL are set once in the
 * constructor, and only the id has a getter.
 */
package com.welnoria.android.data;

/**
 * A phone in the visited-phone history, stored as JSON.
 */
public class PhoneSearchEntry {
    private final int phoneID;
    private final String phoneName;
    private final String phoneURL;
    private final String picUrl;

    public PhoneSearchEntry(int phoneID, String phoneName, String phoneURL, String picUrl) {
        this.phoneID = phoneID;
        this.phoneName = phoneName;
        this.phoneURL = phoneURL;
        this.picUrl = picUrl;
    }

    public int getPhoneID() {
        return phoneID;
    }
}
