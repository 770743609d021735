package com.teltevex.necon.setting;

/**
 * One member of the station's group as get_member.php returns it; the id is what del_member.php
 * takes as mid.
 */
public class SettingMember {
    private String mID;
    private String mEmail;
    private String mName;
    private String mPnum;

    public SettingMember(String id, String email, String name, String pnum) {
        mID = id;
        mEmail = email;
        mName = name;
        mPnum = pnum;
    }

    public String getID() {
        return mID;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getPnum() {
        return mPnum;
    }
}
