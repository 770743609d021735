package com.teltevex.necon.tvschedule;

/**
 * One broadcast channel from get_broadcast_list.php. It is a map key with identity equality, so
 * each parsed channel is its own key. isLike is the favourite flag "0"/"1".
 */
public class TvChannel {
    private String mChannelID;
    private String mChannelNumber;
    private String mName;
    private String mIsLike;
    private String mImageURL;

    public String getChannelID() {
        return mChannelID;
    }

    public void setChannelID(String channelID) {
        mChannelID = channelID;
    }

    public String getChannelNumber() {
        return mChannelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        mChannelNumber = channelNumber;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIsLike() {
        return mIsLike;
    }

    public void setIsLike(String isLike) {
        mIsLike = isLike;
    }

    /**
     * The channel logo URL, already URL-decoded.
     */
    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }
}
