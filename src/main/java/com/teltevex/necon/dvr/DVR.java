package com.teltevex.necon.dvr;

/**
 * One registered DVR (get_dvr.php). The type is the server's model_id string; the viewers get the
 * fields through the intent extras named by the keys below.
 */
public class DVR {
    // intent extra keys
    public static final String TYPE = "DVR_TYPE";
    public static final String NAME = "DVR_NAME";
    public static final String ADDRESS = "DVR_ADDRESS";
    public static final String PORT = "DVR_PORT";
    public static final String USER = "DVR_USER";
    public static final String PASSWORD = "DVR_PASSWORD";

    // model_id values; they must stay numeric (Integer.parseInt)
    public static final String TYPE_HIKVISION = "0";
    public static final String TYPE_SKYREX = "1";
    public static final String TYPE_BLUVIS = "2";
    public static final String TYPE_JWC = "3";
    public static final String TYPE_COMMAX = "4";

    private String mID;
    private String mType;
    private String mName;
    private String mAddress;
    private String mPort;
    private String mUser;
    private String mPassword;

    /**
     * The id and port are set afterwards through their setters.
     */
    public DVR(String type, String name, String address, String user, String password) {
        mType = type;
        mName = name;
        mAddress = address;
        mUser = user;
        mPassword = password;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }
}
